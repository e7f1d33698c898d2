/*
 * Shows which broadcast channels a recording terminal captures and lets the user rescan and choose
 * new ones. recoverScreenData either restores a State kept across a configuration change or
 * fetches a session and then the now-recording list. A terminal that reports it is scanning sends
 * control to checkChannelScanStatus, which polls every RECHECK_DELAY until it can paint a checkbox
 * grid of scan results. Submitting the checked frequencies leads to waitForTerminalReboot and
 * getNewChannelConfig, which poll until the new recording list arrives. The field nowShowing
 * records which of three views is visible, and onRetainCustomNonConfigurationInstance saves it so
 * a recreated screen can restore that view.
 */
package com.ixvitro.tvapp.Activities;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvitro.tvapp.Api.common.ApiConstant;
import com.ixvitro.tvapp.Api.common.ApiEventHandler;
import com.ixvitro.tvapp.Api.common.ApiManager;
import com.ixvitro.tvapp.Api.common.ApiResult;
import com.ixvitro.tvapp.Data.Model.ChannelData;
import com.ixvitro.tvapp.Data.Results.ChannelsResult;
import com.ixvitro.tvapp.Data.Results.GtvSessionResult;
import com.ixvitro.tvapp.R;
import com.ixvitro.tvapp.utils.LOG;

public class TerminalChannelActivity extends AppCompatActivity {

    private String TAG = getClass().getSimpleName();

    /**
     * Milliseconds between polls, because Handler.postDelayed takes its delay in milliseconds;
     * every retry path in this class uses it.
     */
    private static int RECHECK_DELAY = 4000;

    private Toolbar mToolbar;

    private ProgressBar pbLoading;
    private LinearLayout llButtons;
    private GridLayout glNowRecording;
    private RelativeLayout rlScanning;
    private GridLayout glScanResult;
    private Button btnStartScan;
    private Button btnSetChannelToRecord;
    private ProgressBar pbScanning;

    /**
     * Drives pbScanning: each checkChannelScanStatus call adds 2, and only a successful scan start
     * resets it to 0. After a reset the 49th check sets progress to 98. The 50th makes it 100,
     * which fails the < 100 test, so the bar stays at 98 from then on.
     */
    private int scanningCount = 0;
    /**
     * Codes for the view that nowShowing marks as visible; recoverScreenData branches on them
     * after a configuration change.
     */
    private static int SHOWING_NOW_RECORDING = 0;
    private static int SHOWING_SCAN_BAR = 1;
    private static int SHOWING_SCAN_RESULT = 2;
    private int nowShowing = SHOWING_NOW_RECORDING;

    /**
     * Pause of 75000 ms (75 s) after a successful channel change before getNewChannelConfig first
     * asks for the new list.
     */
    private static int GET_NEW_CHANNEL_CONFIG_DELAY = 75000;
    /**
     * getNewChannelConfig compares its count against this only on failure. It opens
     * AppConfigActivity once count exceeds 8, so ten straight failures (counts 0 through 9) end
     * the polling.
     */
    private static int TOTAL_NEW_CHANNEL_CONFIG_RECALL = 8;

    /**
     * Null until a recording list has arrived, and again while the terminal restarts with new
     * channels. isChannelRecorded relies on that to treat every channel as not recorded.
     */
    private ChannelData[] channelsNowRecording;
    /**
     * Index i here matches the checkbox tagged i in glScanResult and the entry
     * selectedChannels[i].
     */
    private ChannelData[] channelsScanResult;
    /**
     * Snapshot of the checkbox states made by getSelectedChannels. It is used to re-tick the boxes
     * when the scan-result view is rebuilt.
     */
    private boolean[] selectedChannels;
    /**
     * Comma-joined frequencies of the checked channels. For example, checked channels with
     * frequencies f1 and f2 give "f1,f2".
     */
    private String selectedFrequenciesParameter;

    /**
     * Builds an explicit Intent for this screen; the caller decides how to start it.
     */
    public static Intent newInstance(Context context) {
        return new Intent(context, TerminalChannelActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_terminal_channel);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // Title display is turned off on the action bar, so the toolbar title set below is the one
        // that shows.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mToolbar.setTitle(R.string.activity_terminal_channel_title);

        pbLoading = (ProgressBar) findViewById(R.id.activityTerminalChannelPB);

        llButtons = (LinearLayout) findViewById(R.id.activityTerminalChannelButtonsLL);

        glNowRecording = (GridLayout) findViewById(R.id.activityTerminalChannelNowRecordingGL);

        rlScanning = (RelativeLayout) findViewById(R.id.activityTerminalChannelScaningRL);

        glScanResult = (GridLayout) findViewById(R.id.activityTerminalChannelScanResultGL);

        btnStartScan = (Button) findViewById(R.id.activityTerminalChannelStartScanBtn);
        btnSetChannelToRecord = (Button) findViewById(R.id.activityTerminalChannelSetChannelToRecordBtn);
        pbScanning = (ProgressBar) findViewById(R.id.activityTerminalChannelScaningPB);

        // Both listeners are field initializers, so they are already assigned when onCreate runs.
        btnStartScan.setOnClickListener(btnStartScanListener);
        btnSetChannelToRecord.setOnClickListener(btnSetChannelToRecordListener);

        // Orients the button row for the current orientation; onConfigurationChanged repeats the
        // same rule when the orientation changes later.
        setButtonsPosition();

        // Must follow the findViewById calls, because the recovery path changes the visibility of
        // those views and may start requests that update them.
        recoverScreenData();

    }

    /**
     * Requests a session first and only on success asks for the recording list, so the list
     * request always follows a freshly stored session. Any exception while reading the result
     * gives the same toast as a failed request.
     */
    private void getGtvSessionAndQuery() {

        pbLoading.setVisibility(View.VISIBLE);
        pbLoading.invalidate();

        ApiManager.getIxvitroApi().getGtvSession(
            ApiConstant.GID,
            ApiConstant.PWD,
            new ApiEventHandler() {
                @Override
                public void onSuccess(ApiResult result) {
                    try {
                        // The session result is taken from the result map under the key
                        // "gtvsession"; a missing entry or a wrong type throws and lands in the
                        // catch below.
                        GtvSessionResult gtvSessionResult = (GtvSessionResult) result.data.get("gtvsession");
                        SharedPreferences.Editor editor = getSharedPreferences("PreferInfo", Context.MODE_PRIVATE).edit();
                        editor.putString(getString(R.string.sf_key_gtvsession), gtvSessionResult.gtvsession);
                        // commit writes the preferences synchronously, so the stored session is on
                        // disk before the next request is made.
                        editor.commit();

                        // The session is also kept in the shared static field, alongside the copy
                        // in preferences.
                        ApiConstant.GTV_SESSION = gtvSessionResult.gtvsession;

                        LOG.i(TAG, "getGtvSessionAndQuery()");
                        getNowRecordingChannels();

                    } catch (Exception e) {
                        Toast.makeText(TerminalChannelActivity.this, getResources().getString(R.string.msg_session_failure), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(int statusCode, String errorMsg) {
                    Toast.makeText(TerminalChannelActivity.this, getResources().getString(R.string.msg_session_failure), Toast.LENGTH_SHORT).show();
                }
            }
        );
    }

    /**
     * Status "1" fills the recording grid. Status "-1" with errorCode "scanning" joins the running
     * scan's poll, and "no_live" only shows a toast. Any other status leaves the screen unchanged.
     */
    private void getNowRecordingChannels() {
        LOG.i(TAG, "getNowRecordingChannels()");
        ApiManager.getIxvitroApi().getNowRecordingPrograms(new ApiEventHandler() {
            @Override
            public void onSuccess(ApiResult result) {

                LOG.i(TAG, "getNowRecordingChannels() onSuccess()");
                String status = result.status;

                // channelsResult is read before the status check because both the "1" and "-1"
                // branches use it, one for channels and the other for errorCode.
                ChannelsResult channelsResult = (ChannelsResult) result.data.get("channelsResult");

                if (status.equals("1")) {
                    channelsNowRecording = channelsResult.channels;
                    LOG.i(TAG, "onSuccess() channelsNowRecording:" + channelsNowRecording.length);
                    fillGridLayoutNowRecording(channelsNowRecording);
                }
                else if (status.equals("-1")) {
                    // The terminal is already scanning, so this screen starts polling the scan.
                    // scanningCount continues from its current value, which is 0 on a new
                    // activity.
                    if (channelsResult.errorCode.equals("scanning")) {
                        checkChannelScanStatus();
                    }
                    else if (channelsResult.errorCode.equals("no_live")) {
                       Toast.makeText(TerminalChannelActivity.this, getResources().getString(R.string.activity_terminal_channel_scanning_channel_info_error), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, String errorMsg) {
                pbLoading.setVisibility(View.GONE);
                LOG.i(TAG, "getNowRecordingChannels() onFailure() errorCode:" + statusCode + " errorMessage:" + errorMsg);
                // Only these two codes are retried after RECHECK_DELAY, and the retry goes through
                // checkChannelScanStatus; every other code shows a connection toast.
                if (statusCode == ApiResult.CODE_FAIL || statusCode == ApiResult.CODE_CONNECT_FAIL) {
                    Handler handler = new Handler();
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            // The posted Runnable can fire after the activity has been destroyed,
                            // so it returns early instead of touching dead views or starting new
                            // requests.
                            if (isDestroyed()) return;
                            LOG.i(TAG, "checkChannelScanStatus() onFailure() recalling");
                            checkChannelScanStatus();
                        }
                    };
                    handler.postDelayed(runnable, RECHECK_DELAY);
                }
                else {
                    Toast.makeText(TerminalChannelActivity.this, getResources().getString(R.string.msg_cannot_connect_to_gtv_terminal), Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    private View.OnClickListener btnStartScanListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showScanStartingConfirmationDialog();
        }
    };

    /**
     * Inflates a custom layout for the dialog. Both buttons share one listener that switches on
     * the view id, so only Ok starts a scan, but either button closes the dialog.
     */
    private void showScanStartingConfirmationDialog() {
        LOG.i(TAG, "onActionButtonClicked()");

        final AlertDialog.Builder confirmationDialog = new AlertDialog.Builder(this);
        LayoutInflater layoutInflater = getLayoutInflater();
        final View dialogLayout = layoutInflater.inflate(R.layout.layout_dialog_scanning_confirmation, null);
        TextView tvTitle = (TextView) dialogLayout.findViewById(R.id.layoutDialogScanningConfirmationTitle);
        Button btnOk = (Button) dialogLayout.findViewById(R.id.layoutDialogScanningConfirmationOkBtn);
        Button btnCancel = (Button) dialogLayout.findViewById(R.id.layoutDialogScanningConfirmationCancelBtn);

        confirmationDialog.setView(dialogLayout);

        final AlertDialog dialog = confirmationDialog.create();

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch(v.getId()) {
                    case R.id.layoutDialogScanningConfirmationOkBtn:
                        LOG.i(TAG, "showScanStartingConfirmationDialog() Ok btn pressed");
                        startChannelScanning();
                        break;
                    case R.id.layoutDialogScanningConfirmationCancelBtn:
                        LOG.i(TAG, "showScanStartingConfirmationDialog() Cancel btn pressed");
                        break;
                    default:
                        break;
                }
                // Runs after the switch for every button, including ids that fall through to the
                // default case.
                dialog.dismiss();
            }
        };
        btnOk.setOnClickListener(listener);
        btnCancel.setOnClickListener(listener);

        dialog.show();


    }

    /**
     * The scan-bar view is shown and rotation locked before the request, so the screen already
     * reflects the scan while it is being started. A refused or failed request gives the
     * recording list back.
     */
    private void startChannelScanning() {
        nowShowing = SHOWING_SCAN_BAR;
        disableRotation();
        btnStartScan.setEnabled(false);
        glNowRecording.setVisibility(View.GONE);
        glScanResult.setVisibility(View.GONE);
        rlScanning.setVisibility(View.VISIBLE);
        rlScanning.invalidate();
        btnSetChannelToRecord.setVisibility(View.GONE);
        btnSetChannelToRecord.invalidate();

        ApiManager.getIxvitroApi().startChannelScanning(new ApiEventHandler() {
            @Override
            public void onSuccess(ApiResult result) {

                LOG.i(TAG, "startChannelScanning() onSuccess()");
                // This handler reads status from the result map under "status". The other handlers
                // in this class use result.status instead.
                String status = (String) result.data.get("status");

                if (status.equals("1")) {
                    // The reset happens before the first check, so that check shows a progress of
                    // 2.
                    scanningCount = 0;
                    checkChannelScanStatus();
                }
                else {
                    Toast.makeText(TerminalChannelActivity.this, getResources().getString(R.string.activity_terminal_channel_scanning_starting_failed), Toast.LENGTH_SHORT).show();
                    nowShowing = SHOWING_NOW_RECORDING;
                    enableRotation();
                    btnStartScan.setEnabled(true);
                    rlScanning.setVisibility(View.GONE);
                    glNowRecording.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(int statusCode, String errorMsg) {
                Toast.makeText(TerminalChannelActivity.this, getResources().getString(R.string.msg_cannot_connect_to_gtv_terminal), Toast.LENGTH_SHORT).show();
                nowShowing = SHOWING_NOW_RECORDING;
                enableRotation();
                btnStartScan.setEnabled(true);
                rlScanning.setVisibility(View.GONE);
                glNowRecording.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Each call redraws the scan-bar view, advances the progress and asks for the scan status.
     * Status "1" paints the result grid. Any other status is passed to onFailure with code 400, so
     * whether polling goes on depends on how 400 compares with ApiResult.CODE_FAIL and
     * CODE_CONNECT_FAIL.
     */
    private void checkChannelScanStatus() {
        nowShowing = SHOWING_SCAN_BAR;
        disableRotation();
        btnStartScan.setEnabled(false);
        glNowRecording.setVisibility(View.GONE);
        rlScanning.setVisibility(View.VISIBLE);
        rlScanning.invalidate();

        // Example: right after a reset this moves 0 to 2, and it grows by 2 on every poll,
        // including polls scheduled by retries.
        scanningCount = scanningCount + 2;
        if (scanningCount < 100) {
            pbScanning.setProgress(scanningCount);
        }

        LOG.i(TAG, "checkChannelScanStatus() scanningCount:" + scanningCount);

        ApiManager.getIxvitroApi().checkChannelScanningStatus(new ApiEventHandler() {
            @Override
            public void onSuccess(ApiResult result) {
                LOG.i(TAG, "checkChannelScanStatus() onSuccess() status:" + result.status);
                String status = result.status;

                if (status.equals("1")) { //channel scanned
                    LOG.i(TAG, "checkChannelScanStatus() onSuccess() List of channelsScanResult retrieved, painting");
                    nowShowing = SHOWING_SCAN_RESULT;
                    enableRotation();
                    btnStartScan.setEnabled(true);
                    btnSetChannelToRecord.setVisibility(View.VISIBLE);
                    btnSetChannelToRecord.invalidate();
                    rlScanning.setVisibility(View.GONE);
                    rlScanning.invalidate();
                    // Old rows are cleared before the headers are added. There are five header
                    // cells, matching the five cells per row that fillGridLayoutScanResult adds.
                    glScanResult.removeAllViews();
                    glScanResult.addView(getGridTextView(getResources().getString(R.string.activity_terminal_channel_title_recording_target)));
                    glScanResult.addView(getGridTextView(getResources().getString(R.string.activity_terminal_channel_title_broadcaster)));
                    glScanResult.addView(getGridTextView(getResources().getString(R.string.activity_terminal_channel_title_reception_level)));
                    glScanResult.addView(getGridTextView(getResources().getString(R.string.activity_terminal_channel_title_reception_intensity)));
                    glScanResult.addView(getGridTextView(getResources().getString(R.string.activity_terminal_channel_title_remarks)));
                    glScanResult.setVisibility(View.VISIBLE);
                    glScanResult.invalidate();

                    ChannelsResult channelsResult = (ChannelsResult) result.data.get("channelsResult");
                    channelsScanResult = channelsResult.channels;
                    LOG.i(TAG, "01 onSuccess() channelsScanResult:" + channelsScanResult.length);

                    // An empty scan asks the user to check the antenna, but the grid is still
                    // filled below, so only the headers show.
                    if (channelsScanResult.length == 0) {
                        LOG.i(TAG, "Showing antenna dialog...");
                        showCheckAntennaDialog();
                    }

                    fillGridLayoutScanResult(channelsScanResult, false);
                }
                else {
                    // Sends an unfinished scan into the same retry handling as a failed request.
                    onFailure(400, "");
                }
            }

            @Override
            public void onFailure(int statusCode, String errorMsg) {
                LOG.i(TAG, "checkChannelScanStatus() onFailure() errorCode:" + statusCode + " errorMessage:" + errorMsg);
                // Matching codes schedule another poll after RECHECK_DELAY; other codes end the
                // polling with the scan bar still showing.
                if (statusCode == ApiResult.CODE_FAIL || statusCode == ApiResult.CODE_CONNECT_FAIL) {
                    Handler handler = new Handler();
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            if (isDestroyed()) return;
                            LOG.i(TAG, "checkChannelScanStatus() onFailure() recalling");
                            checkChannelScanStatus();
                        }
                    };
                    handler.postDelayed(runnable, RECHECK_DELAY);
                }
            }
        });
    }

    /**
     * Puts nine fixed ChannelData entries into channelsScanResult and shows them as a scan result,
     * with the same view changes as a finished scan but without a request.
     */
    private void fakeChannelsScannedResult() {

        ChannelData[] tempChannels = new ChannelData[9];
        for (int i = 0; i < tempChannels.length; i++) {
            tempChannels[i] = new ChannelData();
        }

        tempChannels[0].ch = "3";
        tempChannels[0].tsid16 = "7e27";
        tempChannels[0].tsid10 = "32295";
        tempChannels[0].bcname = "テレ玉";
        tempChannels[0].service = "";
        tempChannels[0].multi = "1";
        tempChannels[0].frequency = "587143";
        tempChannels[0].quality = "24";
        tempChannels[0].strength = "47";

        tempChannels[1].ch = "9";
        tempChannels[1].tsid16 = "7e87";
        tempChannels[1].tsid10 = "32391";
        tempChannels[1].bcname = "ＴＯＫＹＯ　ＭＸ";
        tempChannels[1].service = "";
        tempChannels[1].multi = "1";
        tempChannels[1].frequency = "491143";
        tempChannels[1].quality = "75";
        tempChannels[1].strength = "85";

        tempChannels[2].ch = "1";
        tempChannels[2].tsid16 = "7fe0";
        tempChannels[2].tsid10 = "32736";
        tempChannels[2].bcname = "ＮＨＫ総合・東京";
        tempChannels[2].service = "";
        tempChannels[2].multi = "1";
        tempChannels[2].frequency = "557143";
        tempChannels[2].quality = "89";
        tempChannels[2].strength = "99";

        tempChannels[3].ch = "2";
        tempChannels[3].tsid16 = "7fe1";
        tempChannels[3].tsid10 = "32737";
        tempChannels[3].bcname = "ＮＨＫＥテレ東京";
        tempChannels[3].service = "";
        tempChannels[3].multi = "1";
        tempChannels[3].frequency = "551143";
        tempChannels[3].quality = "89";
        tempChannels[3].strength = "99";

        tempChannels[4].ch = "4";
        tempChannels[4].tsid16 = "7fe2";
        tempChannels[4].tsid10 = "32738";
        tempChannels[4].bcname = "日本テレビ";
        tempChannels[4].service = "";
        tempChannels[4].multi = "1";
        tempChannels[4].frequency = "545143";
        tempChannels[4].quality = "89";
        tempChannels[4].strength = "99";

        tempChannels[5].ch = "6";
        tempChannels[5].tsid16 = "7fe3";
        tempChannels[5].tsid10 = "32739";
        tempChannels[5].bcname = "ＴＢＳ";
        tempChannels[5].service = "";
        tempChannels[5].multi = "1";
        tempChannels[5].frequency = "527143";
        tempChannels[5].quality = "89";
        tempChannels[5].strength = "99";

        tempChannels[6].ch = "8";
        tempChannels[6].tsid16 = "7fe4";
        tempChannels[6].tsid10 = "32740";
        tempChannels[6].bcname = "フジテレビジョン";
        tempChannels[6].service = "";
        tempChannels[6].multi = "1";
        tempChannels[6].frequency = "521143";
        tempChannels[6].quality = "89";
        tempChannels[6].strength = "99";

        tempChannels[7].ch = "5";
        tempChannels[7].tsid16 = "7fe5";
        tempChannels[7].tsid10 = "32741";
        tempChannels[7].bcname = "テレビ朝日";
        tempChannels[7].service = "";
        tempChannels[7].multi = "1";
        tempChannels[7].frequency = "539143";
        tempChannels[7].quality = "89";
        tempChannels[7].strength = "99";

        tempChannels[8].ch = "7";
        tempChannels[8].tsid16 = "7fe6";
        tempChannels[8].tsid10 = "32742";
        tempChannels[8].bcname = "テレビ東京";
        tempChannels[8].service = "";
        tempChannels[8].multi = "1";
        tempChannels[8].frequency = "533143";
        tempChannels[8].quality = "89";
        tempChannels[8].strength = "99";

        channelsScanResult = tempChannels;
        glNowRecording.setVisibility(View.GONE);
        nowShowing = SHOWING_SCAN_RESULT;
        enableRotation();
        btnStartScan.setEnabled(true);
        btnSetChannelToRecord.setVisibility(View.VISIBLE);
        btnSetChannelToRecord.invalidate();
        rlScanning.setVisibility(View.GONE);
        rlScanning.invalidate();
        glScanResult.setVisibility(View.VISIBLE);
        glScanResult.invalidate();
        fillGridLayoutScanResult(channelsScanResult, false);
    }

    /**
     * Appends three cells per channel (name, quality, strength) to whatever the grid already
     * holds, then hides the loading spinner. waitForTerminalReboot clears the grid and adds
     * headers before the refill it leads to.
     */
    private void fillGridLayoutNowRecording(ChannelData[] channels) {
        for (int i = 0; i < channels.length; i++) {
            glNowRecording.addView(getGridTextView(channels[i].bcname));
            glNowRecording.addView(getGridTextView(channels[i].quality));
            glNowRecording.addView(getGridTextView(channels[i].strength));
        }
        pbLoading.setVisibility(View.GONE);
    }

    /**
     * Adds five cells per channel: a checkbox tagged with the row index, then name, quality,
     * strength and an empty remarks cell. When isRecoveringData is true, the checkbox comes from
     * selectedChannels, which must be non-null and at least as long as channels. Otherwise a box
     * starts ticked when its tsid16 is in the recording list.
     */
    private void fillGridLayoutScanResult(ChannelData[] channels, boolean isRecoveringData) {

        LOG.i(TAG, "fillGridLayoutScanResult() isRecoveringData:" + isRecoveringData);

        for (int i = 0; i < channels.length; i++) {
            boolean isNowRecorded = isChannelRecorded(channels[i].tsid16);

            if (isRecoveringData) {
                LOG.i(TAG, "fillGridLayoutScanResult() selectedChannels.length:" + selectedChannels.length);
                glScanResult.addView(getGridCheckbox(selectedChannels[i], i));
            }
            else {
                glScanResult.addView(getGridCheckbox(isNowRecorded, i));
            }
            glScanResult.addView(getGridTextView(channels[i].bcname));
            glScanResult.addView(getGridTextView(channels[i].quality));
            glScanResult.addView(getGridTextView(channels[i].strength));
            glScanResult.addView(getGridTextView(""));

        }
        pbLoading.setVisibility(View.GONE);
    }

    /**
     * A column weight of 1f spreads spare width evenly across columns. UNDEFINED lets GridLayout
     * place each cell in the next free slot, so the grid's column count decides where rows break.
     */
    private TextView getGridTextView(String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
        params.setGravity(Gravity.LEFT);
        tv.setLayoutParams(params);
        return tv;
    }

    /**
     * The checkbox gets a row weight and margins like the text cells, plus a custom drawable from
     * resources.
     */
    private CheckBox getGridCheckbox(boolean isChecked, int tagNumber) {
        CheckBox cb = new CheckBox(this);
        cb.setChecked(isChecked);
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
        params.setGravity(Gravity.LEFT);
        params.setMargins(5,5,5,5);
        cb.setLayoutParams(params);
        // The tag is the boxed Integer i. getSelectedChannels finds the box again with
        // findViewWithTag(i), which matches by equals, so each row index must be unique within
        // glScanResult.
        cb.setTag(tagNumber);

        cb.setButtonDrawable(getResources().getDrawable(R.drawable.checkbox));
        return cb;
    }

    /**
     * Linear search that compares tsid16 strings. The first match returns true, and an empty list
     * returns false.
     */
    private boolean isChannelRecorded(String tsid16) {
        boolean isNowRecorded = false;

        // No recording list yet when the terminal was already scanning on arrival
        if (channelsNowRecording == null) {
            return isNowRecorded;
        }

        for (int i = 0; i < channelsNowRecording.length; i++) {
            if (channelsNowRecording[i].tsid16.equals(tsid16)) {
                isNowRecorded = true;
                break;
            }
        }
        return isNowRecorded;
    }

    /**
     * Lays the buttons side by side in landscape and stacked in portrait; any other orientation
     * value leaves the current setting.
     */
    private void setButtonsPosition() {

        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            llButtons.setOrientation(LinearLayout.HORIZONTAL);
        }
        else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            llButtons.setOrientation(LinearLayout.VERTICAL);
        }
    }

    private View.OnClickListener btnSetChannelToRecordListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getSelectedChannels(true);
        }
    };

    /**
     * Reads the checkbox for each result index in order. It stores every state in a new
     * selectedChannels array and joins the frequencies of the checked ones. With doQuery false,
     * only the snapshot is taken, which is how state is saved before recreation. Example: if boxes
     * 0 and 2 are ticked, the string is f0 then ",f2", the count is 2, and the request is sent.
     */
    private void getSelectedChannels(boolean doQuery) {
        CheckBox checkBox;
        int totalChannelsSelected = 0;

        // A fresh array sized to the current result replaces any earlier snapshot, so its length
        // always matches channelsScanResult.
        selectedChannels = new boolean[channelsScanResult.length];

        for (int i = 0; i < channelsScanResult.length; i++) {
            checkBox = (CheckBox) glScanResult.findViewWithTag(i);
            LOG.i(TAG, "getSelectedChannels() cb["+i+"].isChecked():" + checkBox.isChecked() + " " + channelsScanResult[i].bcname);

            selectedChannels[i] = checkBox.isChecked();

            if (checkBox.isChecked()) {
                // The first ticked box overwrites the field, so text from an earlier call never
                // leaks into the new string.
                if (totalChannelsSelected == 0) {
                    selectedFrequenciesParameter = channelsScanResult[i].frequency;
                }
                else {
                    selectedFrequenciesParameter = selectedFrequenciesParameter + "," + channelsScanResult[i].frequency;
                }
                totalChannelsSelected++;
            }
        }

        if (doQuery) {
            //Check for maximum limit of selected channel to record
            if (totalChannelsSelected > 8) {
                Toast.makeText(this, getResources().getString(R.string.activity_terminal_channel_scanning_channel_maximum_selectable_channels_error), Toast.LENGTH_SHORT).show();
            }
            else if (totalChannelsSelected < 1) {
                Toast.makeText(this, getResources().getString(R.string.activity_terminal_channel_scanning_channel_minimum_selectable_channels_error), Toast.LENGTH_SHORT).show();
            }
            else {
                LOG.i(TAG, "getSelectedChannels() selectedFrequenciesParameter:" + selectedFrequenciesParameter);

                setChannelsToRecord(selectedFrequenciesParameter);
            }
        }

    }

    /**
     * Sends the comma-joined frequencies. On success the user is told the channels are set, and
     * the screen waits for the terminal to restart with them.
     */
    private void setChannelsToRecord(String freqParameter) {

        LOG.i(TAG, "setChannelsToRecord()");

        ApiManager.getIxvitroApi().setChannelsToRecod(new ApiEventHandler() {

            @Override
            public void onSuccess(ApiResult result) {

                Toast.makeText(
                    TerminalChannelActivity.this,
                    getResources().getString(R.string.activity_terminal_channel_scanning_channel_correctly_set),
                    Toast.LENGTH_LONG
                ).show();

                waitForTerminalReboot();
            }

            @Override
            public void onFailure(int statusCode, String errorMsg) {

            }
        }, freqParameter);
    }

    /**
     * Swaps the scan result for an empty three-column recording grid with its headers. It then
     * waits GET_NEW_CHANNEL_CONFIG_DELAY before the first poll, with count 0. The old list is
     * dropped, so a screen recreated meanwhile asks for the new one.
     */
    private void waitForTerminalReboot() {

        LOG.i(TAG, "waitForTerminalReboot() Waiting for the terminal reboot");
        nowShowing = SHOWING_NOW_RECORDING;
        channelsNowRecording = null;
        glScanResult.setVisibility(View.GONE);
        pbLoading.setVisibility(View.VISIBLE);
        btnStartScan.setEnabled(false);
        btnSetChannelToRecord.setVisibility(View.GONE);

        glNowRecording.removeAllViews();
        glNowRecording.addView(getGridTextView(getResources().getString(R.string.activity_terminal_channel_title_broadcaster)));
        glNowRecording.addView(getGridTextView(getResources().getString(R.string.activity_terminal_channel_title_reception_level)));
        glNowRecording.addView(getGridTextView(getResources().getString(R.string.activity_terminal_channel_title_reception_intensity)));
        glNowRecording.setVisibility(View.VISIBLE);

        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (isDestroyed()) return;
                LOG.i(TAG, "waitForTerminalReboot() pause finished");
                getNewChannelConfig(0);
            }
        };
        handler.postDelayed(runnable, GET_NEW_CHANNEL_CONFIG_DELAY);

    }

    /**
     * Both a "-1" status and a failure schedule another poll with count + 1, but only the failure
     * path checks the limit. A mix of "-1" answers and failures therefore still counts toward it.
     * A status other than "1" or "-1" ends the polling.
     */
    private void getNewChannelConfig(final int count) {

        LOG.i(TAG, "getNewChannelConfig() count:" + count);

        ApiManager.getIxvitroApi().getNowRecordingPrograms(new ApiEventHandler() {
            @Override
            public void onSuccess(ApiResult result) {
                LOG.i(TAG, "getNewChannelConfig() onSuccess()");

                ChannelsResult channelsResult = (ChannelsResult) result.data.get("channelsResult");

                if (result.status.equals("1")) {
                    channelsNowRecording = channelsResult.channels;
                    LOG.i(TAG, "getNewChannelConfig() onSuccess() channelsNowRecording:" + channelsNowRecording.length);
                    // The spinner is hidden and scanning re-enabled only here, which undoes the
                    // state that waitForTerminalReboot set up.
                    pbLoading.setVisibility(View.GONE);
                    btnStartScan.setEnabled(true);
                    fillGridLayoutNowRecording(channelsNowRecording);
                }
                else if (result.status.equals("-1")) {
                    Handler handler = new Handler();
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            if (isDestroyed()) return;
                            LOG.i(TAG, "getNewChannelConfig() result = -1 recalling");
                            getNewChannelConfig(count + 1);
                        }
                    };
                    handler.postDelayed(runnable, RECHECK_DELAY);
                }

            }

            @Override
            public void onFailure(int statusCode, String errorMsg) {
                // Example: failures at counts 0 through 8 each retry after RECHECK_DELAY. A
                // failure at count 9 exceeds 8 and opens AppConfigActivity with a slide animation
                // instead.
                if (count > TOTAL_NEW_CHANNEL_CONFIG_RECALL) {
                    Intent intent = AppConfigActivity.newInstance(TerminalChannelActivity.this.getApplicationContext(), true);
                    Bundle transition = ActivityOptions.makeCustomAnimation(TerminalChannelActivity.this.getApplicationContext(), R.anim.slide_in_from_right, R.anim.slide_out_to_left).toBundle();
                    startActivity(intent, transition);
                }
                else {
                    Handler handler = new Handler();
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            if (isDestroyed()) return;
                            LOG.i(TAG, "getNewChannelConfig() onFailure() recalling");
                            getNewChannelConfig(count + 1);
                        }
                    };
                    handler.postDelayed(runnable, RECHECK_DELAY);
                }
            }
        });
    }

    /**
     * Pins the requested orientation to the current one so the screen cannot rotate while a scan
     * runs. An orientation that is neither landscape nor portrait falls back to ignoring the
     * sensor.
     */
    private void disableRotation() {
        LOG.i(TAG, "disableRotation()");
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }
    }

    /**
     * UNSPECIFIED hands orientation back to the system; each path that ends the scan view calls
     * this.
     */
    private void enableRotation() {
        LOG.i(TAG, "enableRotation()");
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * The dialog cannot be cancelled by back or an outside tap, so the user must press Ok, which
     * only closes it.
     */
    private void showCheckAntennaDialog() {

        Bundle transition = ActivityOptions.makeCustomAnimation(this.getBaseContext(), R.anim.slide_in_from_right, R.anim.slide_out_to_left).toBundle();

        AlertDialog.Builder builder = new AlertDialog.Builder(TerminalChannelActivity.this, R.style.LoginDialogStyle);
        builder
            .setMessage(getResources().getString(R.string.msg_check_terminal_antenna))
            .setCancelable(false)
            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Log.i("TerminalChannelActivity", "Ok button clicked");
                    return;
                }
            })
            .show();

    }

    /**
     * A non-null State means this instance replaces one destroyed by a configuration change. A
     * first start, or one whose recording list had not arrived, queries the terminal, and a
     * running scan is polled again.
     */
    private void recoverScreenData() {
        LOG.i(TAG, "recoverScreenData()");
        // Returns the object the previous instance gave from
        // onRetainCustomNonConfigurationInstance, or null on a fresh start.
        State savedState = (State) getLastCustomNonConfigurationInstance();

        if (savedState != null) {
            channelsNowRecording = savedState.channelsNowRecording;
            channelsScanResult = savedState.channelsScanResult;
            selectedChannels = savedState.selectedChannels;
            nowShowing = savedState.nowShowing;
            LOG.i(TAG, "recoverScreenData() state.nowShowing:" + savedState.nowShowing);

            // The data arrays and nowShowing were copied above, so each branch below only rebuilds
            // the views.
            if (savedState.nowShowing == SHOWING_NOW_RECORDING) {
                LOG.i(TAG, "recoverScreenData() glNowRecording is visible");
                glNowRecording.setVisibility(View.VISIBLE);
                glNowRecording.invalidate();
                rlScanning.setVisibility(View.GONE);
                glScanResult.setVisibility(View.GONE);
                btnStartScan.setEnabled(true);
                if (channelsNowRecording != null) {
                    fillGridLayoutNowRecording(channelsNowRecording);
                }
                else {
                    getGtvSessionAndQuery();
                }
            }
            else if (savedState.nowShowing == SHOWING_SCAN_BAR) {
                LOG.i(TAG, "recoverScreenData() rlScanning is visible");
                glNowRecording.setVisibility(View.GONE);
                btnStartScan.setEnabled(false);
                rlScanning.setVisibility(View.VISIBLE);
                rlScanning.invalidate();
                glScanResult.setVisibility(View.GONE);
                // Polling starts again in this new instance. scanningCount starts at 0 here, so
                // the bar restarts at 2.
                checkChannelScanStatus();
            }
            else if (savedState.nowShowing == SHOWING_SCAN_RESULT) {
                LOG.i(TAG, "recoverScreenData() glScanResult is visible");
                glNowRecording.setVisibility(View.GONE);
                rlScanning.setVisibility(View.GONE);
                glScanResult.setVisibility(View.VISIBLE);
                glScanResult.invalidate();
                btnSetChannelToRecord.setVisibility(View.VISIBLE);
                btnSetChannelToRecord.invalidate();
                btnStartScan.setEnabled(true);
                // Passes true so the boxes come from the snapshot taken just before the previous
                // instance was replaced, not from the recording list.
                fillGridLayoutScanResult(channelsScanResult, true);
            }
        }
        else {
            //call to query channels
            getGtvSessionAndQuery();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LOG.i(TAG, "onOptionsItemSelected()");
        switch (item.getItemId()) {

            // The toolbar's up arrow acts like back and plays the reverse slide animation.
            case android.R.id.home:

                super.onBackPressed();
                overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Android calls this only for changes the activity declares it handles; it uses the same
     * orientation rule as setButtonsPosition.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            llButtons.setOrientation(LinearLayout.HORIZONTAL);
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            llButtons.setOrientation(LinearLayout.VERTICAL);
        }
    }


    /**
     * Carries the data arrays and nowShowing to the next instance. The view fields are filled only
     * by the longer constructor.
     */
    private class State {
        public ChannelData[] channelsNowRecording;
        public ChannelData[] channelsScanResult;
        public boolean[] selectedChannels;
        public int nowShowing;

        ProgressBar pbLoading;
        LinearLayout llButtons;
        GridLayout glNowRecording;
        RelativeLayout rlScanning;
        GridLayout glScanResult;
        Button btnStartScan;
        Button btnSetChannelToRecord;
        ProgressBar pbScanning;

        /**
         * Note the order: nowShowing comes before selectedChannels here, but after it in the
         * longer constructor.
         */
        public State(ChannelData[] channelsNowRecording,
                        ChannelData[] channelsScanResult,
                        int nowShowing,
                         boolean[] selectedChannels) {
            this.channelsNowRecording = channelsNowRecording;
            this.channelsScanResult = channelsScanResult;
            this.selectedChannels = selectedChannels;
            this.nowShowing = nowShowing;
        }

        public State(ChannelData[] channelsNowRecording,
                     ChannelData[] channelsScanResult,
                     boolean[] selectedChannels,
                     int nowShowing,
                     ProgressBar pbLoading,
                     LinearLayout llButtons,
                     GridLayout glNowRecording,
                     RelativeLayout rlScanning,
                     GridLayout glScanResult,
                     Button btnStartScan,
                     Button btnSetChannelToRecord,
                     ProgressBar pbScanning) {
            this.channelsNowRecording = channelsNowRecording;
            this.channelsScanResult = channelsScanResult;
            this.selectedChannels = selectedChannels;
            this.nowShowing = nowShowing;
            this.pbLoading = pbLoading;
            this.llButtons = llButtons;
            this.glNowRecording = glNowRecording;
            this.rlScanning = rlScanning;
            this.glScanResult = glScanResult;
            this.btnStartScan = btnStartScan;
            this.btnSetChannelToRecord = btnSetChannelToRecord;
            this.pbScanning = pbScanning;

        }
    }

    /**
     * In the scan-result view the checkbox states are copied into selectedChannels first, so the
     * next instance can re-tick the same boxes. Only data arrays and nowShowing are passed, not
     * views.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        if (nowShowing == SHOWING_SCAN_RESULT) {
            getSelectedChannels(false);
        }
        return new State(
                channelsNowRecording,
                channelsScanResult,
                nowShowing,
                selectedChannels
        );
    }

}
