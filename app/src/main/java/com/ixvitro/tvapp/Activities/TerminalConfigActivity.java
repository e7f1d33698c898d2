/*
 * Shows the terminal settings menu and sends each of its four entries somewhere else. The
 * hard-disk and outdoor-watch entries pass a fixed URL from Constant to startBrowserActivity,
 * which opens it with an ACTION_VIEW intent. The channel and system-info entries start
 * TerminalChannelActivity and TerminalSystemInfoActivity through their newInstance factories.
 * Every forward move uses a slide-in-from-right animation, and leaving by back or the toolbar's up
 * arrow applies the mirrored slide-from-left transition. The activity registers with Foreground in
 * onCreate and releases that binding in onDestroy, and its foreground callbacks only log.
 */
package com.ixvitro.tvapp.Activities;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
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
import com.ixvitro.tvapp.utils.LOG;

public class TerminalConfigActivity extends AppCompatActivity implements Foreground.Listener {

    private Context mContext;
    private Toolbar mToolbar;
    /**
     * The runtime simple class name serves as the log tag for every LOG call in this activity.
     */
    private String tag = this.getClass().getSimpleName();
    private Foreground.Binding listenerBinding;

    /**
     * Builds the explicit intent callers use to open this screen. It carries no extras, so
     * onCreate reads nothing from the intent.
     */
    public static Intent newInstance(Context context) {
        return new Intent(context, TerminalConfigActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terminal_config);

        mContext = this.getApplicationContext();

        // The binding is kept so that onDestroy can unbind the same registration this call
        // creates.
        listenerBinding = Foreground.get(this.getApplication()).addListener(this);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // The up arrow enabled here arrives in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mToolbar.setTitle(R.string.action_terminal_settings);

        TextView txtHdd = (TextView) findViewById(R.id.txt_config_hdd);
        txtHdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startBrowserActivity(Constant.URL_HARDDISK);
            }
        });

        TextView txtChannels = (TextView) findViewById(R.id.txt_config_channel);
        txtChannels.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The animation bundle is built again on each click and passed as the options
                // argument, so the slide replaces the default transition only for this launch.
                Bundle optionsBundle = ActivityOptions.makeCustomAnimation(
                        getApplicationContext(), R.anim.slide_in_from_right, R.anim.slide_out_to_left)
                        .toBundle();
                Intent activityIntent = TerminalChannelActivity.newInstance(getApplicationContext());
                startActivity(activityIntent, optionsBundle);
            }
        });

        TextView txtOutdoor = (TextView) findViewById(R.id.txt_config_outdoor);
        txtOutdoor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startBrowserActivity(Constant.URL_OUTDOOR_WATCH);
            }
        });

        TextView txtSystemInfo = (TextView) findViewById(R.id.txt_config_system);
        txtSystemInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle optionsBundle = ActivityOptions.makeCustomAnimation(
                        getApplicationContext(), R.anim.slide_in_from_right, R.anim.slide_out_to_left)
                        .toBundle();
                Intent activityIntent = TerminalSystemInfoActivity.newInstance(getApplicationContext());
                startActivity(activityIntent, optionsBundle);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LOG.i(tag, "onDestroy()");
        // Runs on every destroy. It pairs with the addListener in onCreate, so the registration
        // lasts exactly as long as this activity.
        listenerBinding.unbind();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the toolbar shows only the up arrow and no
        // menu items.
        LOG.i(tag, "onCreateOptionsMenu()");

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LOG.i(tag, "onOptionsItemSelected()");

        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Calls the superclass onBackPressed directly, which skips this class's override and
            // its log line. The reverse slide is therefore applied here as well, so up and back
            // look the same.
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void startBrowerActivity(String url) {
        if (ApiConstant.GTV_SESSION == "-1") {
            Toast toast = Toast.makeText(mContext, "Gtv session unavailable",
                    Toast.LENGTH_LONG);
            toast.show();
            return ;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url + "?gtvsession=" + ApiConstant.GTV_SESSION));

        Bundle optionsBundle = ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.slide_in_from_right, R.anim.slide_out_to_left).toBundle();
        startActivity(intent, optionsBundle);
    }

    /**
     * Logs the URL and opens it unchanged with ACTION_VIEW, leaving the system to choose the
     * viewer. It uses the same forward slide as the in-app screens.
     */
    private void startBrowserActivity(String url) {
        LOG.i(tag, "startBrowserActivity() url:" + url);

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        Bundle optionsBundle = ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.slide_in_from_right, R.anim.slide_out_to_left).toBundle();
        startActivity(intent, optionsBundle);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        LOG.i(tag, "onBackPressed()");
        // Called after the superclass has finished the activity, so this transition replaces the
        // default exit animation.
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    @Override
    public void onBecameForeground() {
        LOG.i(tag, "onBecameForeground()");
    }

    @Override
    public void onBecameBackground() {
        LOG.i(tag, "onBecameBackground()");
    }
}
