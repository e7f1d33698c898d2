/*
 * Plays one downloaded program from the local streaming server and lists the other finished
 * downloads beneath it. playProgram handles both the program from the intent and a tapped list
 * item, and it sets currentProgram, which saveCurrentPosition keys on. The playback position is
 * written to the database before switching programs, when the service broadcasts
 * NOTIFICATION_ON_TASK_REMOVED, and in onDestroy. onDestroy then stops LocalStreamingService.
 */
package com.ixvitro.tvapp.Activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.widget.TextView;

import com.ixvitro.tvapp.Adapters.NextProgramRecAdapter;
import com.ixvitro.tvapp.Constants.Constant;
import com.ixvitro.tvapp.DB.DBHelper;
import com.ixvitro.tvapp.Data.Model.Program;
import com.ixvitro.tvapp.R;
import com.ixvitro.tvapp.Service.LocalStreamingService;
import com.ixvitro.tvapp.utils.LOG;

import java.util.ArrayList;

import tcking.github.com.giraffeplayer.GiraffePlayer;

/**
 * Plays a downloaded program offline, through LocalStreamingService, which its callers start
 * before opening this screen. The position is kept in the downloads table.
 */
public class OfflinePlayActivity extends AppCompatActivity {

    /**
     * Passed to NextProgramRecAdapter for the list of other downloads.
     */
    public interface IMethodCaller {
        void onNextItemClicked(int position);
    }

    private String TAG = "OfflinePlayActivity";
    private GiraffePlayer giraffePlayer;
    private Program currentProgram;
    private DBHelper dbHelper;
    private ArrayList<Program> otherPrograms = new ArrayList<>();
    private NextProgramRecAdapter mOtherProAdapter;

    /**
     * Saves the position when LocalStreamingService broadcasts that its task was removed; it is
     * registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver localBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LOG.i(TAG, "localBroadcastReceiver onReceive() action:" + intent.getAction());
            saveCurrentPosition();
        }
    };

    /**
     * onCreate reads the program back with getSerializableExtra under the same "program_info" key,
     * so the key must match.
     */
    public static Intent newInstance(Activity activity, Program program, int position) {
        Intent intent = new Intent(activity, OfflinePlayActivity.class);
        intent.putExtra("program_info", program);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.i(TAG, "onCreate()");
        setContentView(R.layout.activity_offline_play);

        LocalBroadcastManager.getInstance(this).registerReceiver(localBroadcastReceiver,
                new IntentFilter(LocalStreamingService.NOTIFICATION_ON_TASK_REMOVED));

        dbHelper = new DBHelper(getApplicationContext());
        giraffePlayer = new GiraffePlayer(this);

        RecyclerView otherProRecView = (RecyclerView) findViewById(R.id.recview_next_program);
        otherProRecView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
        mOtherProAdapter = new NextProgramRecAdapter(otherPrograms, true, this, true);
        // The old program's position is saved and the player stopped before playProgram replaces
        // currentProgram; in the other order, the new program's row would get the old position.
        mOtherProAdapter.setItemClickListener(new IMethodCaller() {
            @Override
            public void onNextItemClicked(int position) {
                LOG.i(TAG, "onNextItemClicked() position:" + position);
                saveCurrentPosition();
                giraffePlayer.stop();
                // The position indexes otherPrograms, the same list the adapter was built with.
                playProgram(otherPrograms.get(position));
            }
        });
        otherProRecView.setAdapter(mOtherProAdapter);

        playProgram((Program) getIntent().getSerializableExtra("program_info"));
    }

    private void playProgram(Program program) {
        currentProgram = program;
        ((TextView) findViewById(R.id.txt_main_title)).setText(program.title);

        // The other downloaded programs; rows still downloading (state 0) are left out.
        otherPrograms.clear();
        // The match is by gtvid, so the program now playing is never offered as a next item.
        for (Program p : dbHelper.getPrograms(TAG)) {
            if (p.program_state == 1 && !p.gtvid.equals(program.gtvid)) otherPrograms.add(p);
        }
        // Notifying after the refill keeps the list in step with the program just chosen.
        mOtherProAdapter.notifyDataSetChanged();

        // The local server serves the playlist by its one-segment name and decrypts the ranges it lists.
        String url = "http://127.0.0.1:" + Constant.LOCAL_STREAMING_PORT + "/" + program.gtvid + ".m3u8";
        LOG.i(TAG, "playProgram() url:" + url);
        giraffePlayer.setStreamingType(GiraffePlayer.STREAMING_TYPE_VOD);
        giraffePlayer.setSubtitle(null);
        // Resumes from the position stored for this gtvid, set before play starts.
        giraffePlayer.setTime(dbHelper.getCurrentPosition(program.gtvid));
        giraffePlayer.play(url);
    }

    private void saveCurrentPosition() {
        // The row is keyed by the playing program's gtvid, and the position is stored as text.
        dbHelper.updateCurrentPosition(currentProgram.gtvid, String.valueOf(giraffePlayer.getCurrentPosition()));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        giraffePlayer.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // The player handles back first; the transition set after super replaces the exit
        // animation with a slide back to the right.
        giraffePlayer.onBackPressed();
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    @Override
    protected void onDestroy() {
        LOG.i(TAG, "onDestroy()");
        // Saved before the player is destroyed, while getCurrentPosition still reads the live
        // player.
        saveCurrentPosition();
        giraffePlayer.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localBroadcastReceiver);
        // Stops the local server together with this screen.
        stopService(new Intent(this, LocalStreamingService.class));
        super.onDestroy();
    }
}
