/*
 * Shows terminal system details and lets the user reboot the terminal. onCreate wires views and
 * click listeners, then calls getGtvSessionAndQuery. That method fetches a new session, stores it
 * in the "PreferInfo" preferences and in ApiConstant.GTV_SESSION, and only then fires the LED
 * request and the device-info request back to back. Their success callbacks share the
 * ledInfoLoaded and devInfoLoaded flags, so whichever finishes second hides the progress bar.
 * Rebooting takes two steps: the reboot button reveals a confirmation panel, OK sends the reboot
 * request while the progress bar shows, and Cancel hides the panel again.
 */
package com.ixvitro.tvapp.Activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvitro.tvapp.Api.common.ApiConstant;
import com.ixvitro.tvapp.Api.common.ApiEventHandler;
import com.ixvitro.tvapp.Api.common.ApiManager;
import com.ixvitro.tvapp.Api.common.ApiResult;
import com.ixvitro.tvapp.Data.Results.GtvSessionResult;
import com.ixvitro.tvapp.Data.Results.SystemInfoGetResult;
import com.ixvitro.tvapp.Data.Results.SystemInfoLedResult;
import com.ixvitro.tvapp.Foreground;
import com.ixvitro.tvapp.R;
import com.ixvitro.tvapp.utils.LOG;

public class TerminalSystemInfoActivity extends AppCompatActivity implements Foreground.Listener {
    private String TAG = this.getClass().getSimpleName();
    private Context mContext;
    private Toolbar mToolbar;
    private Foreground.Binding listenerBinding;
    private RelativeLayout rlRebootConfirmation;
    private Button btnOk, btnCancel, btnTerminalReboot;
    private TextView tvRegistryKey, tvFirmwareVersion;
    private ImageView ivLedGreen, ivLedBlue, ivLedRed, ivLedWhite;
    private ProgressBar progressBar;
    /**
     * Both flags start false, and each is set to true only by its own success callback. Nothing
     * resets them, so within one activity instance they move only from false to true.
     */
    private boolean ledInfoLoaded = false, devInfoLoaded = false;

    public static Intent newInstance(Context context) {
        return new Intent(context, TerminalSystemInfoActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terminal_system_info);

        mContext = this.getApplicationContext();
        // The binding is kept so that onDestroy can release this exact registration.
        listenerBinding = Foreground.get(this.getApplication()).addListener(this);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mToolbar.setTitle(R.string.activity_terminal_system_info_title);

        rlRebootConfirmation = (RelativeLayout)findViewById(R.id.rl_reboot_confirmation);
        tvRegistryKey = (TextView)findViewById(R.id.tv_registry_key_value);
        tvFirmwareVersion = (TextView) findViewById(R.id.tv_firmware_version_value);

        ivLedGreen = (ImageView) findViewById(R.id.iv_led_green);
        ivLedBlue = (ImageView) findViewById(R.id.iv_led_blue);
        ivLedRed = (ImageView) findViewById(R.id.iv_led_red);
        ivLedWhite = (ImageView) findViewById(R.id.iv_led_white);

        btnTerminalReboot = (Button)findViewById(R.id.btn_reboot_terminal);
        btnOk = (Button)findViewById(R.id.terminal_reboot_btn_ok);
        btnCancel = (Button)findViewById(R.id.terminal_reboot_btn_cancel);

        progressBar = (ProgressBar)findViewById(R.id.pb_system_info);

        // The three listeners are field initializers, so they already exist when onCreate runs.
        // Their bodies touch views only on click, after the lookups above have assigned them.
        btnTerminalReboot.setOnClickListener(btnTerminalRebootListener);
        btnOk.setOnClickListener(btnOkListener);
        btnCancel.setOnClickListener(btnCancelListener);

        // This is the only place the queries start. Nothing here refreshes the data after the
        // first load.
        getGtvSessionAndQuery();
    }

    private void getGtvSessionAndQuery (){
        // The session request uses the GID and PWD held in ApiConstant. The LED and device-info
        // requests are nested in its success callback, so they never run before a session is
        // stored.
        ApiManager.getIxvitroApi().getGtvSession(ApiConstant.GID, ApiConstant.PWD, new ApiEventHandler() {
            @Override
            public void onSuccess(ApiResult result) {
                // The session object is read from the result map under the key "gtvsession".
                GtvSessionResult json = (GtvSessionResult) result.data.get("gtvsession");

                SharedPreferences prefs = getSharedPreferences("PreferInfo", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(getString(R.string.sf_key_gtvsession), json.gtvsession);
                // commit writes synchronously, so the preference holds the new session before the
                // two queries start.
                editor.commit();

                // GTV_SESSION is static, so any screen that reads it afterwards sees this session.
                ApiConstant.GTV_SESSION = json.gtvsession;

                LOG.i(TAG, "getGtvSessionAndQuery()");
                // The two requests run one after the other with no ordering between their
                // callbacks. That is why both callbacks check both flags before hiding the
                // progress bar.
                getSystemInfoLed();
                getSystemInfoGet();
            }

            @Override
            public void onFailure(int errorCode, String message) {
                // On failure only a toast appears. Neither query runs, both flags stay false, and
                // no handler here hides the progress bar or fills the value fields.
                Toast.makeText(TerminalSystemInfoActivity.this, getResources().getString(R.string.msg_session_failure), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LOG.i(TAG, "onDestroy()");
        listenerBinding.unbind();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        LOG.i(TAG, "onCreateOptionsMenu()");

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LOG.i(TAG, "onOptionsItemSelected()");

        int id = item.getItemId();

        if (id == android.R.id.home) {
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    @Override
    public void onBecameBackground() {
        LOG.i(TAG, "onBecameForeground()");
    }

    @Override
    public void onBecameForeground() {
        LOG.i(TAG, "onBecameForeground()");
    }

    private void getSystemInfoLed() {
        LOG.i(TAG, "getSystemInfoLed()");

        ApiManager.getIxvitroApi().systemInfoLed(new ApiEventHandler() {
            @Override
            public void onSuccess(ApiResult result) {
                LOG.i(TAG, "getSystemInfoLed() onSuccess()");
                // The flag is set before the response is parsed, so it counts as loaded as soon as
                // this callback runs.
                ledInfoLoaded = true;

                SystemInfoLedResult json = (SystemInfoLedResult) result.data.get("system_info_led");

                // Only the exact string "1" selects the lit drawable, and any other value shows
                // the unlit one. For example, greenLed "0" gives led_green_0. The same rule is
                // applied to all four colours.
                if (json.data.ledStatus.greenLed.equals("1")) {
                    ivLedGreen.setImageDrawable(getDrawable(R.drawable.led_green_1));
                } else {
                    ivLedGreen.setImageDrawable(getDrawable(R.drawable.led_green_0));
                }

                if (json.data.ledStatus.blueLed.equals("1")) {
                    ivLedBlue.setImageDrawable(getDrawable(R.drawable.led_blue_1));
                } else {
                    ivLedBlue.setImageDrawable(getDrawable(R.drawable.led_blue_0));
                }

                if (json.data.ledStatus.redLed.equals("1")) {
                    ivLedRed.setImageDrawable(getDrawable(R.drawable.led_red_1));
                } else {
                    ivLedRed.setImageDrawable(getDrawable(R.drawable.led_red_0));
                }

                if (json.data.ledStatus.whiteLed.equals("1")) {
                    ivLedWhite.setImageDrawable(getDrawable(R.drawable.led_white_1));
                } else {
                    ivLedWhite.setImageDrawable(getDrawable(R.drawable.led_white_0));
                }

                // Example: if the LED reply arrives first, devInfoLoaded is still false and the
                // bar stays. When the device-info reply lands, both flags are true and that
                // callback hides the bar.
                if (ledInfoLoaded && devInfoLoaded) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(int errorCode, String message) {
                // Failure only logs. ledInfoLoaded stays false, so neither callback will hide the
                // progress bar.
                LOG.i(TAG, "getSystemInfoLed() onFailure()");
            }
        });

    }

    private void getSystemInfoGet() {
        LOG.i(TAG, "getSystemInfoGet()");

        ApiManager.getIxvitroApi().systemInfoGet(new ApiEventHandler() {
            @Override
            public void onSuccess(ApiResult result) {
                LOG.i(TAG, "getSystemInfoGet() onSuccess()");
                devInfoLoaded = true;

                // The device info is read under the key "system_info_get". Its regkey and firmver
                // are shown exactly as returned.
                SystemInfoGetResult json = (SystemInfoGetResult) result.data.get("system_info_get");

                tvRegistryKey.setText(json.data.regkey);
                tvFirmwareVersion.setText(json.data.firmver);

                if (ledInfoLoaded && devInfoLoaded) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(int errorCode, String message) {
                LOG.i(TAG, "getSystemInfoGet() onFailure()");
            }
        });

    }

    /**
     * Runs only from the OK button. It hides the confirmation panel and shows the progress bar
     * before sending the request. Both callbacks hide the bar again, and only success shows the
     * waiting toast.
     */
    private void terminalReboot() {
        LOG.i(TAG, "terminalReboot()");

        rlRebootConfirmation.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        ApiManager.getIxvitroApi().rebootTerminal(new ApiEventHandler() {
            @Override
            public void onSuccess(ApiResult result) {
                LOG.i(TAG, "terminalReboot() onSuccess()");
                progressBar.setVisibility(View.GONE);
                // The toast is built on the application context and uses the string resource for
                // the reboot waiting message.
                Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.activity_terminal_system_info_reboot_terminal_waiting_msg), Toast.LENGTH_LONG);
                toast.show();
            }

            @Override
            public void onFailure(int errorCode, String message) {
                // A failed reboot hides the progress bar with no message to the user.
                LOG.i(TAG, "terminalReboot() onFailure()");

                progressBar.setVisibility(View.GONE);
            }
        });

    }

    /**
     * The reboot button only reveals the confirmation panel. The request is sent from the OK
     * listener.
     */
    private View.OnClickListener btnTerminalRebootListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LOG.i(TAG, "onClick() btn terminal reboot pressed");

            rlRebootConfirmation.setVisibility(View.VISIBLE);
        }
    };

    private View.OnClickListener btnOkListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LOG.i(TAG, "onClick() btn ok pressed");
            terminalReboot();
        }
    };

    private View.OnClickListener btnCancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LOG.i(TAG, "onClick() btn cancel pressed");

            // Cancel hides the panel without contacting the terminal.
            rlRebootConfirmation.setVisibility(View.GONE);
        }
    };
}
