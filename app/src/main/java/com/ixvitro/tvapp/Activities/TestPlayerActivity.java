/*
 * Receives a Program in the "program_info" extra, renews the session, and asks the server whether
 * that program is recorded before preparing playback. onCreate reads the program and calls
 * getGtvSession. On success the session is saved to "PreferInfo" and to ApiConstant.GTV_SESSION,
 * then checkAndPlayRecordedPrograms sends the check request, and a result of 1 leads to playVideo.
 * A session failure shows a dialog offering offline mode, reconnection through SplashActivity, or
 * a help link. A failed check marks the connection as failed and moves to AppConfigActivity.
 */
package com.ixvitro.tvapp.Activities;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvitro.tvapp.Api.common.ApiConstant;
import com.ixvitro.tvapp.Api.common.ApiEventHandler;
import com.ixvitro.tvapp.Api.common.ApiManager;
import com.ixvitro.tvapp.Api.common.ApiResult;
import com.ixvitro.tvapp.Constants.Constant;
import com.ixvitro.tvapp.Data.Model.Program;
import com.ixvitro.tvapp.Data.Results.CheckResult;
import com.ixvitro.tvapp.Data.Results.GtvSessionResult;
import com.ixvitro.tvapp.R;

public class TestPlayerActivity extends AppCompatActivity {

    private Program program;
    private Context mContext;

    /**
     * Stores the program under "program_info". onCreate reads it back with getSerializableExtra
     * under the same key, so the two key strings must match.
     */
    public static Intent newInstance(Activity activity, Program program) {
        Intent intent =  new Intent(activity, TestPlayerActivity.class);
        intent.putExtra("program_info", program);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_player);

        program = (Program) getIntent().getSerializableExtra("program_info");
        mContext = this.getApplicationContext();

        // Playback depends on this chain: session first, then the record check, then playVideo.
        // Each step runs only from the previous step's success callback.
        getGtvSession();
    }

    private void getGtvSession() {
        ApiManager.getIxvitroApi().getGtvSession(ApiConstant.GID, ApiConstant.PWD, new ApiEventHandler() {
            @Override
            public void onSuccess(ApiResult result) {
                GtvSessionResult json = (GtvSessionResult) result.data.get("gtvsession");

                SharedPreferences prefs = getSharedPreferences("PreferInfo", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(getString(R.string.sf_key_gtvsession), json.gtvsession);
                // commit writes the session synchronously, and the static field below is set
                // before the record check starts.
                editor.commit();

                ApiConstant.GTV_SESSION = json.gtvsession;
                // Passes the field read in onCreate. The check uses the parameter, while its
                // success path plays the field, and both refer to the same object here.
                checkAndPlayRecordedPrograms(program);
            }

            @Override
            public void onFailure(int errorCode, String message) {
                showFailureDialog();
            }
        });
    }

    private void showFailureDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.layout_connect_failure, null);

        final Button btnReconnect = (Button)dialogView.findViewById(R.id.btn_reconnect);
        final Button btnOffline = (Button)dialogView.findViewById(R.id.btn_offline);
        final TextView txtSessionDesc = (TextView)dialogView.findViewById(R.id.txt_login_error);
        final TextView txtHelp = (TextView)dialogView.findViewById(R.id.txt_login_fail_help);

        txtSessionDesc.setText("(" + getString(R.string.msg_login_failure) + ")");

        Log.i("TestPlayerActivity", "--== MSG_LOGIN_FAILURE 03 ==--");

        dialog.setTitle(R.string.error_configuration);
        dialog.setView(dialogView);

        // The dialog is created before the listener so the listener can capture alertDialog and
        // dismiss it.
        final AlertDialog alertDialog = dialog.create();

        // One listener serves all three views and branches on the clicked view's id. An id it does
        // not list does nothing.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                switch (v.getId()) {
                    case R.id.btn_offline:
                        // Offline sets connect type 4, closes the dialog, finishes this screen
                        // and opens MainActivity.
                        ApiConstant.CURRENT_CONNECT_TYPE = ApiConstant.CONNECT_TYPE_OFFLINE;
                        alertDialog.dismiss();
                        TestPlayerActivity.this.finish();
                        intent = new Intent(getApplicationContext(), MainActivity.class);
                        startActivity(intent);
                        break;
                    case R.id.btn_reconnect:
                        // Reconnect starts SplashActivity with the forward slide and dismisses the
                        // dialog, but this activity is not finished.
                        intent = new Intent(getApplicationContext(), SplashActivity.class);
                        Bundle optionsBundle = ActivityOptions.makeCustomAnimation(
                                getApplicationContext(), R.anim.slide_in_from_right, R.anim.slide_out_to_left)
                                .toBundle();
                        startActivity(intent, optionsBundle);
                        alertDialog.dismiss();
                        break;
                    // The help link opens its URL with ACTION_VIEW and leaves the dialog showing.
                    case R.id.txt_login_fail_help:
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Constant.URL_LOGIN_FAIL_HELP));
                        startActivity(intent);
                        break;
                }

            }
        };

        btnReconnect.setOnClickListener(listener);
        btnOffline.setOnClickListener(listener);
        txtHelp.setOnClickListener(listener);

        alertDialog.show();
    }

    private void checkAndPlayRecordedPrograms(final Program rp){
        // Sends the action "check" with the program's start and end time, both tsid forms and its
        // service_type. Only the reply's first data entry is inspected.
        ApiManager.getIxvitroApi().programActionUnfavorite("check",
                rp.starttime,
                rp.endtime,
                rp.tsid10,
                rp.tsid16,
                rp.service_type,
                new ApiEventHandler() {
                    @Override
                    public void onSuccess(ApiResult result) {
                        CheckResult json = (CheckResult) result.data.get("check");

                        if (json.data[0].result == 1) { // this file is actually recorded on TV server, start video player here
                            playVideo(program);
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String message) {
                        // The toast uses the application context kept in onCreate.
                        Toast toast = Toast.makeText(mContext, "Record check error", Toast.LENGTH_SHORT);
                        toast.show();

                        // The connect type is set before AppConfigActivity starts, so that screen
                        // can read it. This activity then finishes, leaving AppConfigActivity in
                        // its place.
                        ApiConstant.CURRENT_CONNECT_TYPE = ApiConstant.CONNECT_TYPE_CONNECT_FAILURE;
                        Intent intent = AppConfigActivity.newInstance(mContext);
                        Bundle optionsBundle = ActivityOptions.makeCustomAnimation(
                                mContext, R.anim.slide_in_from_right, R.anim.slide_out_to_left)
                                .toBundle();
                        startActivity(intent, optionsBundle);

                        TestPlayerActivity.this.finish();
                    }
                });
    }

    /**
     * Chooses the stream action from isCastingNow: a program casting now uses m3u8live, and any
     * other uses m3u8. It then builds the query from ApiConstant.GTV_SESSION and the program's
     * fields, so it relies on getGtvSession having stored a session first.
     */
    private void playVideo(Program program) {
        String action = "m3u8";
        // set action as m3u8live if playing live streaming
        if (program.isCastingNow)
            action = "m3u8live";

        String params = "gtvsession=" + ApiConstant.GTV_SESSION + "&" +
            "service_type=" + program.service_type + "&" +
            "starttime=" + program.starttime + "&" +
            "endtime=" + program.endtime + "&" +
            "action=" + action + "&" +
            "tsid10=" + program.tsid10;

        String url = "https://" + ApiConstant.ACCESS_IP + "/gapi/v4/Program/?" + params;
    }
}
