package com.ixvitro.tvapp.Activities;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.ixvitro.tvapp.Data.Model.Program;

/**
 * Plays a downloaded program offline, through LocalStreamingService.
 */
public class OfflinePlayActivity extends AppCompatActivity {

    /**
     * Passed to NextProgramRecAdapter for the list of other downloads.
     */
    public interface IMethodCaller {
        void onNextItemClicked(int position);
    }

    public static Intent newInstance(Activity activity, Program program, int position) {
        Intent intent = new Intent(activity, OfflinePlayActivity.class);
        intent.putExtra("program_info", program);
        intent.putExtra("position", position);
        return intent;
    }
}
