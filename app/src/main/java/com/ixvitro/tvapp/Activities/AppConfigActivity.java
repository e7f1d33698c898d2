/*
 * Runs the settings screen, which shows the app version, the stored GID, and the current terminal
 * connection type and address, with buttons to reconnect, log out or open a help page. onCreate
 * reads the shared static values in ApiConstant (GID, CURRENT_CONNECT_TYPE, ACCESS_IP) once, so
 * the text shown does not change while the screen stays open. Reconnect stops the P2P tunnel
 * service when that mode is active and then restarts SplashActivity. Logout writes "false" to the
 * login flag in the "PreferInfo" preferences before opening LoginActivity. A Foreground listener
 * is added in onCreate and removed in onDestroy, and those two calls must stay paired.
 */
package com.ixvitro.tvapp.Activities;

import android.app.ActivityOptions;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvitro.tvapp.Api.common.ApiConstant;
import com.ixvitro.tvapp.Constants.Constant;
import com.ixvitro.tvapp.Foreground;
import com.ixvitro.tvapp.R;
import com.ixvitro.tvapp.Service.P2PTunnelService;
import com.ixvitro.tvapp.utils.LOG;
import com.ixvitro.tvapp.utils.Utils;

public class AppConfigActivity extends AppCompatActivity implements Foreground.Listener {
    private String TAG = this.getClass().getSimpleName();

    private Context mContext;

    private Toolbar mToolbar;

    private Foreground.Binding listenerBinding;

    public static Intent newInstance(Context c) {
        return new Intent(c, AppConfigActivity.class);
    }

    /**
     * The extra is added only when the flag is true, and onCreate shows the toast only when the
     * extra equals "yes" exactly.
     */
    public static Intent newInstance(Context c, boolean showDisconnectionMsg) {
        Intent intent = new Intent(c, AppConfigActivity.class);
        if (showDisconnectionMsg) {
            intent.putExtra("show_disconnection_msg","yes");
        }
        return intent;
    }

    private View.OnClickListener reconnectListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            LOG.i(TAG,"reconnectListener onClick()");

            // Only P2P tunnel mode has a service to stop here; in every other mode the click goes
            // straight to restarting SplashActivity.
            if (ApiConstant.CURRENT_CONNECT_TYPE == ApiConstant.CONNECT_TYPE_P2PTUNNEL) { // P2P connect mode
                /* stop P2PService */
                Intent serviceStopIntent = new Intent(mContext, P2PTunnelService.class);
                stopService(serviceStopIntent);
            }

            /* restart SplashActivity to connect again from the beginning */
            Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
            // If SplashActivity is already in the back stack, CLEAR_TOP finishes the activities
            // above it, this one included, and brings it back. Otherwise a new instance starts on
            // top.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    };

    private View.OnClickListener logoutListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            /* remove already login flag */
            SharedPreferences sharedPref = getSharedPreferences(
                    "PreferInfo", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            // The key is the string resource's value. Anything reading this flag must build the
            // key the same way.
            editor.putString(getString(R.string.sf_key_already_log_in), "false");
            // commit() writes synchronously, so the "false" value is stored before the login
            // screen is started below.
            editor.commit();

            /* proceed call login screen */
            Intent intent = LoginActivity.newInstance(getApplicationContext());

            // Forward navigation slides in from the right; back navigation in this class uses the
            // mirrored pair.
            Bundle activityAnimation = ActivityOptions.makeCustomAnimation(
                    getApplicationContext(), R.anim.slide_in_from_right, R.anim.slide_out_to_left).toBundle();
            startActivity(intent, activityAnimation);
        }
    };

    private View.OnClickListener helpListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Constant.URL_APP_HELP));
            Bundle activityAnimation = ActivityOptions.makeCustomAnimation(
                    getApplicationContext(), R.anim.slide_in_from_right, R.anim.slide_out_to_left).toBundle();
            // A device with no browser has nothing to open the page with.
            try {
                startActivity(intent, activityAnimation);
            } catch (ActivityNotFoundException e) {
                LOG.i(TAG,"helpListener onClick() no activity for " + Constant.URL_APP_HELP);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int versionCode = Utils.getAppVersionCode(this);
        LOG.i(TAG,"onCreate() versionCode:"+versionCode);

        // The layout must be set before any of the findViewById lookups below, or they would find
        // nothing.
        setContentView(R.layout.activity_setting);

        /* show toast message for user notice when connection to the terminal was lost */
        String showDisconnectionMsg = getIntent().getStringExtra("show_disconnection_msg");
        LOG.i(TAG,"onCreate() showDisconnectionMsg:"+showDisconnectionMsg);
        if ((showDisconnectionMsg != null) && (showDisconnectionMsg.equals("yes"))) {
            String msg = getResources().getString(R.string.msg_cannot_connect_to_gtv_terminal);
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }

        mContext = getApplicationContext();

        // The binding is kept so onDestroy can remove this listener when the activity goes away.
        listenerBinding = Foreground.get(getApplication()).addListener(this);

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // setSupportActionBar was just called with the toolbar, so the action bar exists here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mToolbar.setTitle(R.string.action_app_settings);

        /* setting app version */
        TextView txtConfigVersion = findViewById(R.id.txt_config_version);
        // If this lookup of the app's own package fails, the version view keeps whatever text the
        // layout gives it.
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0 ).versionName;
            txtConfigVersion.setText(versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        /* setting gid */

        TextView txtConfigGid = findViewById(R.id.txt_config_gid);
        // A GID of "-1" is shown as the id_default string instead of the raw value.
        if (ApiConstant.GID.equals("-1")) {
            txtConfigGid.setText(R.string.id_default);
        }
        else {
            txtConfigGid.setText(ApiConstant.GID);
        }

        /* setting connect type */
        TextView txtConfigConnectType = findViewById(R.id.txt_config_connect_type);
        // The array is indexed directly by CURRENT_CONNECT_TYPE, so its order must match the
        // numeric values of the CONNECT_TYPE constants.
        String[] connectType = getResources().getStringArray(R.array.terminal_connect);

        // When there is no working connection (disconnected, offline or failed), only the type
        // label is shown. In every other state, ACCESS_IP goes on the first line and the label on
        // the second.
        if ((ApiConstant.CURRENT_CONNECT_TYPE == ApiConstant.CONNECT_TYPE_DISCONNECT) || (ApiConstant.CURRENT_CONNECT_TYPE == ApiConstant.CONNECT_TYPE_OFFLINE)
            || (ApiConstant.CURRENT_CONNECT_TYPE == ApiConstant.CONNECT_TYPE_CONNECT_FAILURE)) {
            txtConfigConnectType.setText(connectType[ApiConstant.CURRENT_CONNECT_TYPE]);
        }
        else {
            txtConfigConnectType.setText(ApiConstant.ACCESS_IP+"\n"+connectType[ApiConstant.CURRENT_CONNECT_TYPE]);
        }

        TextView txtReconnectBtn = findViewById(R.id.txt_config_btn_reconnect);
        txtReconnectBtn.setOnClickListener(reconnectListener);
        TextView txtLogoutBtn = findViewById(R.id.txt_config_btn_logout);
        txtLogoutBtn.setOnClickListener(logoutListener);
        TextView txtHelpBtn = findViewById(R.id.txt_config_btn_help);
        txtHelpBtn.setOnClickListener(helpListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this unbind, the listener registered in onCreate would stay attached to
        // Foreground after the activity is gone.
        listenerBinding.unbind();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated, so the toolbar shows only the up arrow enabled in onCreate.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow behaves like the back key, with the same reversed slide animation.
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
    public void onBecameForeground() {
        LOG.i(TAG,"AppConfigActivity onBecameForeground()");
    }

    @Override
    public void onBecameBackground() {

    }
}
