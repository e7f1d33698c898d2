/*
 * A settings screen with a toolbar up arrow and five text rows, each opening a fixed URL from
 * Constant through an ACTION_VIEW intent with a slide-in-from-right animation. The activity
 * registers itself with Foreground in onCreate and unbinds in onDestroy, so the listener binding
 * lasts exactly as long as the activity. Leaving the screen, by the toolbar home button or the
 * system back key, plays the reverse slide animation.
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

public class UserConfigActivity extends AppCompatActivity implements Foreground.Listener{

	/**
	 * Application context set in onCreate; used for the toast in startBrowerActivity, so it is
	 * null until onCreate has run.
	 */
	private Context mContext;
	private String tag = "User_config";
	/**
	 * Returned by Foreground.addListener in onCreate and released in onDestroy; onDestroy relies
	 * on onCreate having set it.
	 */
	private Foreground.Binding listenerBinding;

	//ToolBar
	private Toolbar mToolbar;

	/**
	 * Builds an explicit intent for this screen; the caller starts it and chooses any animation.
	 */
	public static Intent newInstance(Context context){
		return new Intent(context,UserConfigActivity.class);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_config);
		mContext = getApplicationContext();
		this.listenerBinding = Foreground.get(this.getApplication()).addListener(this);

		mToolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		// getSupportActionBar returns the toolbar only because setSupportActionBar ran on the line
		// before.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		mToolbar.setTitle(R.string.action_user_settings);

		//user_info
		TextView userInfo = (TextView)findViewById(R.id.txt_config_user_info);
		userInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each row uses startBrowerActivity2, which opens the URL unchanged, without the
				// gtvsession parameter.
				startBrowerActivity2(Constant.URL_USER_INFO);
			}
		});

		//user_history
		TextView history = (TextView)findViewById(R.id.txt_config_history);
		history.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startBrowerActivity2(Constant.URL_HISTORY);
			}
		});

		//auto_register
		TextView auto_regiser = (TextView)findViewById(R.id.txt_config_auto_register);
		auto_regiser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startBrowerActivity2(Constant.URL_AUTO_FAV_RIGISTER);
			}
		});

		//point
		TextView point = (TextView)findViewById(R.id.txt_config_point);
		point.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startBrowerActivity2(Constant.URL_POINT);
			}
		});

		//notification
		TextView noti = (TextView)findViewById(R.id.txt_config_noti);
		noti.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startBrowerActivity2(Constant.URL_NOTIFICATION);
			}
		});

	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Pairs with addListener in onCreate so Foreground stops calling back into a destroyed
		// activity.
		listenerBinding.unbind();
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true lets the menu show, but nothing is inflated, so the home button is the
		// only item handled below.
		return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate behaves like the back key, including the reverse
            // slide.
            case android.R.id.home:
                super.onBackPressed();
				overridePendingTransition(R.anim.slide_in_from_left,R.anim.slide_out_to_right);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

	//start browser activity with the gtv session appended to the url
	private void startBrowerActivity(String url){
		// When the session holds the string "-1", a toast is shown and nothing is opened.
		if (ApiConstant.GTV_SESSION =="-1") {
				Toast.makeText(mContext, "Gtv session unavailable", Toast.LENGTH_LONG).show();
		}else {
			// The session is joined with "?", so url "a/b" and session "42" give
			// "a/b?gtvsession=42".
			Intent browser = new Intent(Intent.ACTION_VIEW,
					Uri.parse(url+"?gtvsession="+ ApiConstant.GTV_SESSION));
			startActivity(browser, ActivityOptions.makeCustomAnimation(
					getApplicationContext(), R.anim.slide_in_from_right, R.anim.slide_out_to_left).toBundle());
		}
	}

	//start browser activity for the given url
	private void startBrowerActivity2(String url){
		Intent browser = new Intent(Intent.ACTION_VIEW,
				Uri.parse(url));
		// The options bundle slides the new screen in from the right; the back handlers below play
		// the mirror image.
		startActivity(browser, ActivityOptions.makeCustomAnimation(
				getApplicationContext(), R.anim.slide_in_from_right, R.anim.slide_out_to_left).toBundle());
	}



	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_from_left,R.anim.slide_out_to_right);
	}

	@Override
	public void onBecameForeground() {
		// Only logs; onBecameBackground does nothing.
		LOG.i(this.tag, "come foreground");
	}

	@Override
	public void onBecameBackground() {
	}
}
