/*
 * Acts as the launch screen: after a 200 ms delay it either sends a user without stored login
 * state to LoginActivity, or loads stored credentials and checks them with the server before
 * choosing how the app will reach the device. The chain runs through asynchronous callbacks: auth
 * check (with re-login retries), session fetch, private-address probe, global-address probe, then
 * a P2P tunnel started through a bound service. Each stage writes its result into static
 * ApiConstant fields and the loginInfo field, and the final stage sets CURRENT_CONNECT_TYPE before
 * MainActivity is started. A failure dialog lets the user retry from the auth check, continue
 * offline or open a help page.
 */
package com.ixvitro.tvapp.Activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvitro.tvapp.Api.common.ApiConstant;
import com.ixvitro.tvapp.Api.common.ApiEventHandler;
import com.ixvitro.tvapp.Api.common.ApiManager;
import com.ixvitro.tvapp.Api.common.ApiResult;
import com.ixvitro.tvapp.Constants.Constant;
import com.ixvitro.tvapp.Data.Model.user_plan_info;
import com.ixvitro.tvapp.Data.Results.GtvSessionResult;
import com.ixvitro.tvapp.Data.Results.LogInResult;
import com.ixvitro.tvapp.R;
import com.ixvitro.tvapp.Service.P2PTunnelService;
import com.ixvitro.tvapp.utils.LOG;
import com.ixvitro.tvapp.utils.Utils;
import com.ixvitro.tvapp.utils.ViewUnbindHelper;

import java.util.Timer;

/**
 * Implements the tunnel callbacks so the bound P2PTunnelService can report the tunnel result back
 * into the probe chain.
 */
public class SplashActivity extends AppCompatActivity implements P2PTunnelService.TunnelServiceCallbacks {
    private Context mContext;
    private SharedPreferences mSharedPreferences;
    private P2PTunnelService tunnelService;
    private AsyncTask<Void, Void, Void> mRegisterTask;
    private Timer TokenCheckTimer;
    /**
     * Holds the latest server login response, set by a successful auth check or re-login; the
     * later stages read gtvinfo and userplan.p2p_data from it, so it must be set before
     * getGtvSession and the probes run.
     */
    LogInResult loginInfo;
     private String tag = "SplashActivity";

    /**
     * Delay in milliseconds between onCreate and the stored-login check.
     */
    private final int SPLASH_DISPLAY_LENGTH = 200;
    private Handler SplashHandler = new Handler();
    private Runnable SplashRunnable;
    private int TokenCheckCount = 0;

    /**
     * Counts re-logins triggered by auth-check failures. It is never reset, so after three
     * re-logins a later failure, including one after Reconnect in the dialog, goes straight to the
     * failure dialog.
     */
    private int loginAttempts = 0;
    /**
     * Counts retries of the probe through the tunnel. After 3 failed retries it gives up with
     * type 4.
     */
    private int p2pAttempts = 0;
    /**
     * True only between onServiceConnected and the unbind in onStop or a service disconnect, so
     * onStop unbinds at most once per bind.
     */
    private boolean bound = false;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_splash);
        mContext = getApplicationContext();
        // Screen size in pixels and the app's files directory path are kept in static Constant
        // fields before any navigation happens.
        Constant.SCREEN_WIDTH = getResources().getDisplayMetrics().widthPixels;
        Constant.SCREEN_HEIGHT = getResources().getDisplayMetrics().heightPixels;
        Constant.FILE_DIRECTORY = getFilesDir().getAbsolutePath();
        progressBar = (ProgressBar) findViewById(R.id.splash_progress);


        Handler handler = new Handler();
        // The runnable runs on the main thread after SPLASH_DISPLAY_LENGTH, so the preference
        // reads and the activity switch happen there.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(checkLoginInfo()) {
                    // loadAuthkey must come first: it fills ApiConstant.GID and PWD, which
                    // getGtvSession sends once the auth check succeeds.
                    loadAuthkey();
                    CheckAuthKey();
                }else {
                    Intent intent = LoginActivity.newInstance(getApplicationContext());
                    SplashActivity.this.startActivity(intent);
                    // finish() removes the splash from the back stack, so Back from the login
                    // screen does not return here.
                    SplashActivity.this.finish();
                }
            }
        }, SPLASH_DISPLAY_LENGTH);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removes this activity as the service's callback target before unbinding. The service was
        // also started with startService, so it can keep running after the unbind.
        if(bound) {
            tunnelService.setCallbacks(null);
            unbindService(serviceConnection);
            bound = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SplashHandler.removeCallbacks(SplashRunnable);
        SplashHandler = null;
        SplashRunnable = null;
        // The timer may never have been created, so it is cancelled only when present.
        if (TokenCheckTimer != null) {
            TokenCheckTimer.cancel();
        }
        TokenCheckTimer = null;
        mRegisterTask = null;
        ViewUnbindHelper.unbindReferences(this, R.id.base_layout);
    }

    /**
     * Check the error according to the context
     *
     * @param o            the object to check
     * @param errorMessage the message to send if <code>o</code> is <code>null</code>
     */
    private void checkNotNull(Object o, String errorMessage) {
        if (o == null) {
            throw new NullPointerException(getString(R.string.error_configuration, errorMessage));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                return true;
            }
            case KeyEvent.KEYCODE_HOME: {
                finish();
                return true;
            }
            case KeyEvent.KEYCODE_MENU: {
                return true;
            }
            case KeyEvent.KEYCODE_SEARCH: {
                return true;
            }
            case KeyEvent.KEYCODE_POWER: {
                return true;
            }

            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    private void TokenCheckTimerMethod() {
        // Moves each timer tick onto the UI thread, so the token check and the preference write
        // run on the main thread rather than the timer's thread.
        this.runOnUiThread(TokenCheckTimer_Tick);
    }

    /**
     * Each tick checks Constant.DEVICE_TOKEN. A non-empty token cancels the timer and is committed
     * under "PREF_DEVICE_TOKEN". Otherwise the counter is increased, and the timer is cancelled
     * once TokenCheckCount reaches 30.
     */
    private Runnable TokenCheckTimer_Tick = new Runnable() {
        public void run() {
            //This method runs in the same thread as the UI.

            //Yes, we have a token. Stop the timer and update preferences.
            if (Constant.DEVICE_TOKEN.length() > 0) {
                TokenCheckTimer.cancel();
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                editor.putString("PREF_DEVICE_TOKEN", Constant.DEVICE_TOKEN);
                editor.commit();

                if (!Utils.checkNetConnect(getApplicationContext())) {
                    DialogInterface.OnClickListener myListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            android.os.Process.killProcess(android.os.Process.myPid());
                            System.exit(0);
                        }
                    };
                }
            }

            //No, we don't have a token.
            else {
                //Am I running out of attempts?
                if (TokenCheckCount >= 30) {
                    TokenCheckTimer.cancel();
                    DialogInterface.OnClickListener myListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            android.os.Process.killProcess(android.os.Process.myPid());
                            System.exit(0);
                        }
                    };
                }
                //Or, can I try again?
                else {
                    TokenCheckCount++;
                }
            }
        }
    };

    /**
     * Returns true only when the stored already-logged-in flag is "true" and the session differs
     * from the "-1" default. Missing keys give "false", so a first launch with empty preferences
     * returns false and goes to the login screen.
     */
    private boolean checkLoginInfo(){
        SharedPreferences sharedPreferences = getSharedPreferences("PreferInfo",MODE_PRIVATE);
        // Keys are the string resources' text. Every read and write of "PreferInfo" uses this
        // same form, and changing one side loses the stored value.
        String isAlreadyLogin = sharedPreferences.getString(getString(R.string.sf_key_already_log_in),"false");
        String gtvSession = sharedPreferences.getString(getString(R.string.sf_key_gtvsession),"-1");

        if(isAlreadyLogin.equals("true") && gtvSession!= "-1"){
            return true;
        }else {
            return false;
        }
    }

    /**
     * Copies the stored auth key, session, gid and password into ApiConstant statics. Absent keys
     * become "-1" here, while reLogin reads the same gid and password keys with a default of "".
     */
    private void loadAuthkey(){
        SharedPreferences sharedPreferences = getSharedPreferences("PreferInfo",MODE_PRIVATE);
        ApiConstant.AUTH_KEY = sharedPreferences.getString(getString(R.string.sf_key_authkey),"-1");
        ApiConstant.GTV_SESSION = sharedPreferences.getString(getString(R.string.sf_key_gtvsession),"-1");
        ApiConstant.GID = sharedPreferences.getString(getString(R.string.sf_key_gid),"-1");
        ApiConstant.PWD = sharedPreferences.getString(getString(R.string.sf_key_pwd),"-1");
    }

    /**
     * Publishes loginInfo's auth key, area code, both device addresses, tsids and P2P fields into
     * ApiConstant without persisting anything. It dereferences gtvinfo, userplan and p2p_data, so
     * each must be non-null in the login response.
     */
    private void setApiConstants(){
        ApiConstant.AUTH_KEY = loginInfo.authkey;
        ApiConstant.AREA_CODE = loginInfo.area_code;
        ApiConstant.GlOBAL_IP = loginInfo.gtvinfo.global_ip;
        ApiConstant.PRIVATE_IP = loginInfo.gtvinfo.private_ip;
        ApiConstant.TSIDS = loginInfo.tsidString;

        ApiConstant.AES_KEY = loginInfo.userplan.p2p_data.aeskey;
        ApiConstant.CHECK_SUM = loginInfo.userplan.p2p_data.chksum;
        ApiConstant.DID = loginInfo.userplan.p2p_data.did;
        ApiConstant.INIT_STRING = loginInfo.userplan.p2p_data.initstring;
    }

    /**
     * Persists the logged-in flag, auth key and the four P2P fields with a synchronous commit,
     * then sets the same statics that setApiConstants does. The session is not written here;
     * getGtvSession stores it.
     */
    private void saveLoginInfo(LogInResult loginResult){
        SharedPreferences sharedPreferences = getSharedPreferences("PreferInfo",MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString(getString(R.string.sf_key_already_log_in),"true");
        editor.putString(getString(R.string.sf_key_authkey), loginResult.authkey);

        user_plan_info.P2P_data p2p_data = loginResult.userplan.p2p_data;
        editor.putString(getString(R.string.sf_key_p2p_aeskey), p2p_data.aeskey);
        editor.putString(getString(R.string.sf_key_p2p_chksum),p2p_data.chksum);
        editor.putString(getString(R.string.sf_key_p2p_did), p2p_data.did);
        editor.putString(getString(R.string.sf_key_p2p_initstring), p2p_data.initstring);
        editor.commit();

        ApiConstant.AUTH_KEY = loginResult.authkey;
        ApiConstant.AREA_CODE = loginResult.area_code;
        ApiConstant.GlOBAL_IP = loginResult.gtvinfo.global_ip;
        ApiConstant.PRIVATE_IP = loginResult.gtvinfo.private_ip;
        ApiConstant.TSIDS = loginResult.tsidString;

        ApiConstant.AES_KEY = p2p_data.aeskey;
        ApiConstant.CHECK_SUM = p2p_data.chksum;
        ApiConstant.DID = p2p_data.did;
        ApiConstant.INIT_STRING = p2p_data.initstring;
    }


    /**
     * On success it stores the response and publishes its values, then fetches a session. On
     * failure it re-logs in while loginAttempts is below 3, and each successful re-login calls
     * this method again. Example: three failures raise loginAttempts to 3, and the fourth failure
     * hides the progress bar and shows the failure dialog.
     */
    private void CheckAuthKey(){
      LOG.i(tag,"CheckAuthKey()");
        progressBar.setVisibility(View.VISIBLE);
        ApiManager.getIxvitroApi().checkAuthKey("json", new ApiEventHandler() {
            @Override
            public void onSuccess(ApiResult apiResult) {
               loginInfo = (LogInResult) apiResult.data.get("login");
                setApiConstants();
                getGtvSession();
            }
            @Override
            public void onFailure(int errorCode, String errorMessage) {
               LOG.i(tag,"CheckAuthKey() onFailure() loginAttempts:" + loginAttempts);
                if(loginAttempts < 3) {
                    LOG.i(tag,"CheckAuthKey() onFailure() if");
                    loginAttempts++;
                    reLogin();
                }else {
                    LOG.i(tag,"CheckAuthKey() onFailure() else");
                    progressBar.setVisibility(View.GONE);
                    showFailureDialog();
                }
            }
        });

    }

    /**
     * Logs in again with the stored gid and password, using "" when either is missing. On success
     * it checks the auth key again, whose success refreshes the session. On failure it shows an
     * alert and the failure dialog, and marks the connection type 4.
     */
    private void reLogin(){
        SharedPreferences sharedPreferences = getSharedPreferences("PreferInfo",MODE_PRIVATE);
        // Missing credentials are sent as empty strings rather than skipped, so the server decides
        // the outcome.
        final String GID = sharedPreferences.getString(getString(R.string.sf_key_gid),"");
        final String PWD = sharedPreferences.getString(getString(R.string.sf_key_pwd),"");
        LOG.i(tag,"reLogin() gid:" + GID);
        ApiManager.getIxvitroApi().loginServer(GID, PWD, "json", new ApiEventHandler() {
            @Override
            public void onSuccess(ApiResult apiResult) {
                LOG.i(tag,"login success");
                loginInfo = (LogInResult) apiResult.data.get("login");
                setApiConstants();
                CheckAuthKey();
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                LOG.i(tag,"reLogin() onFailure() errorCode:" + errorCode + " errorMessage:" + errorMessage);
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    }
                };
                // This alert and the failure dialog below are both shown, so the user sees the
                // unauthorized message together with the retry and offline choices.
                Utils.showAlertDialog(
                        SplashActivity.this,
                        "\u8a8d\u8a3c\u5931\u6557",
                        SplashActivity.this.getString(R.string.msg_login_unauthorized),
                        R.string.ok, positiveListener,
                        true, R.string.ok, null);
                progressBar.setVisibility(View.GONE);
                showFailureDialog();
                ApiConstant.CURRENT_CONNECT_TYPE = ApiConstant.CONNECT_TYPE_OFFLINE;

            }
        });
    }

    /**
     * Builds the dialog from a custom layout with three actions. Reconnect restarts at
     * CheckAuthKey without resetting loginAttempts. Offline sets the offline type and starts
     * MainActivity, which skips saving login data. Help opens Constant.URL_LOGIN_FAIL_HELP in a
     * viewer activity.
     */
    private void showFailureDialog() {
        LOG.i(tag,"showFailureDialog()");

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(SplashActivity.this);

        View view = getLayoutInflater().inflate(R.layout.layout_connect_failure, null);
        final Button reConnect = (Button) view.findViewById(R.id.btn_reconnect);
        final Button offline = (Button) view.findViewById(R.id.btn_offline);
        final TextView loginError = (TextView) view.findViewById(R.id.txt_login_error);
        final TextView help = (TextView) view.findViewById(R.id.txt_login_fail_help);
        loginError.setText("(" + getString(R.string.msg_login_failure) + ")");
        Log.i(tag, "--== MSG_LOGIN_FAILURE 02 ==--");

        alertDialog.setTitle(R.string.error_configuration);
        alertDialog.setView(view);

        // The dialog is created before the listener and kept final, so the Reconnect branch can
        // dismiss it.
        final AlertDialog dialog = alertDialog.create();
        View.OnClickListener btnListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                switch (id) {
                    case R.id.btn_reconnect:
                        CheckAuthKey();
                        dialog.dismiss();
                        break;
                    case R.id.btn_offline:
                        ApiConstant.CURRENT_CONNECT_TYPE = ApiConstant.CONNECT_TYPE_OFFLINE;
                        startMainActivity();
                        break;
                    case R.id.txt_login_fail_help:
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Constant.URL_LOGIN_FAIL_HELP));
                        startActivity(intent);
                        break;
                }
            }
        };
        reConnect.setOnClickListener(btnListener);
        offline.setOnClickListener(btnListener);
        help.setOnClickListener(btnListener);
        dialog.show();
    }

    /**
     * Saves the login data only for the indoor, outdoor and tunnel types. An offline start
     * therefore does not write the logged-in flag or the P2P fields.
     */
    private void startMainActivity(){
        LOG.i(tag, "startMainActivity()");
        if(ApiConstant.CURRENT_CONNECT_TYPE == ApiConstant.CONNECT_TYPE_INDOOR ||
                ApiConstant.CURRENT_CONNECT_TYPE == ApiConstant.CONNECT_TYPE_OUTDOOR ||
                ApiConstant.CURRENT_CONNECT_TYPE == ApiConstant.CONNECT_TYPE_P2PTUNNEL) {
            saveLoginInfo(loginInfo);
        }
        startActivity(new Intent(getApplicationContext(),MainActivity.class));
        finish();
        // The progress bar is hidden after finish(), which only marks the activity to be closed,
        // so the view still exists.
        progressBar.setVisibility(View.GONE);
    }


    /**
     * Second probe: it sends "<global address>/<regkey>" with a 20000 ms limit. A true answer
     * selects the outdoor type and makes the global address the access address. A false answer
     * marks the type disconnected, and both it and a failed request go on to the P2P check.
     */
    private void checkGlobalIP(final long regkey){
        LOG.i(tag, "checkGlobalIP()");
        String accessIP = ApiConstant.GlOBAL_IP+"/"+regkey;
        ApiManager.getIxvitroApi().checkAccessIP(accessIP, new ApiEventHandler() {
            @Override
            public void onSuccess(ApiResult apiResult) {
                if((Boolean) apiResult.data.get("Check_AccessIP"))
                {
                    LOG.i(tag,"checkGlobalIP() onSuccess() Available global ip");
                    ApiConstant.CURRENT_CONNECT_TYPE = ApiConstant.CONNECT_TYPE_OUTDOOR;
                    ApiConstant.ACCESS_IP = ApiConstant.GlOBAL_IP;
                    startMainActivity();
                }else {
                    ApiConstant.CURRENT_CONNECT_TYPE = ApiConstant.CONNECT_TYPE_DISCONNECT;
                    LOG.i(tag,"checkGlobalIP() onSuccess() Unavailable global ip");
                    checkP2PConnectable();
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                LOG.i(tag,"checkGlobalIP() onFailure() unavailable global ip");
                checkP2PConnectable();

            }
        }, 20000);
    }

    /**
     * First probe: it sends "<private address>/<regkey>" with a shorter 5000 ms limit. A true
     * answer selects the indoor type and the private access address. Otherwise it marks the type
     * disconnected and tries the global address. Example: the private probe fails after 5 s, the
     * global one answers false, and then checkP2PConnectable runs.
     */
    private void checkPrivateIP(final long regkey){
        LOG.i(tag,"checkPrivateIP()");
        String privateIP = ApiConstant.PRIVATE_IP + "/" + regkey;
        ApiManager.getIxvitroApi().checkAccessIP(privateIP, new ApiEventHandler() {
            @Override
            public void onSuccess(ApiResult apiResult) {
                if((Boolean)apiResult.data.get("Check_AccessIP"))
                {
                    LOG.i(tag,"checkPrivateIP() available private ip");
                    ApiConstant.CURRENT_CONNECT_TYPE = ApiConstant.CONNECT_TYPE_INDOOR;
                    ApiConstant.ACCESS_IP = ApiConstant.PRIVATE_IP;
                    startMainActivity();
                }else {
                    LOG.i(tag,"checkPrivateIP() unavailable private ip");
                    ApiConstant.CURRENT_CONNECT_TYPE = ApiConstant.CONNECT_TYPE_DISCONNECT;
                    checkGlobalIP(regkey);

                }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                LOG.i(tag,"checkPrivateIP() private ip connect refused");
                ApiConstant.CURRENT_CONNECT_TYPE = ApiConstant.CONNECT_TYPE_DISCONNECT;
                checkGlobalIP(regkey);
            }
        }, 5000);
    }

    /**
     * Probes through the tunnel address. A positive answer gives type 2 and a negative one type 4,
     * and both go to MainActivity. A failed request is retried up to 3 times, each attempt bounded
     * by the 20000 ms timeout, and then MainActivity starts with type 4.
     */
    private void checkP2P_IPConnection(final long regkey){
        LOG.i(tag,"checkP2P_IPConnection() regkey:" + regkey);
        // ACCESS_IP was set to the tunnel's local endpoint in checkP2PConnectable, so this request
        // goes through the tunnel.
        String accessIP = ApiConstant.ACCESS_IP + "/" +regkey;
        ApiManager.getIxvitroApi().checkAccessIP(accessIP, new ApiEventHandler(){
            @Override
            public void onSuccess(ApiResult apiResult) {
                if((Boolean)apiResult.data.get("Check_AccessIP")){
                    LOG.i(tag,"checkP2P_IPConnection() onSuccess() available p2p ip");
                    ApiConstant.CURRENT_CONNECT_TYPE = ApiConstant.CONNECT_TYPE_P2PTUNNEL;
                    startMainActivity();
                }else {
                    LOG.i(tag,"checkP2P_IPConnection() onSuccess() unavailable p2p ip");
                    ApiConstant.CURRENT_CONNECT_TYPE = ApiConstant.CONNECT_TYPE_OFFLINE;
                    startMainActivity();
                }

            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                // p2pAttempts is never reset, so at most four requests are made in all: the first
                // plus three retries.
                if(p2pAttempts < 3) {
                    LOG.i(tag,"checkP2P_IPConnection() onFailure(), retry!");
                    p2pAttempts++;
                    checkP2P_IPConnection(regkey);
                }else {
                    ApiConstant.CURRENT_CONNECT_TYPE = ApiConstant.CONNECT_TYPE_OFFLINE;
                    startMainActivity();
                }
            }
        }, 20000);
    }

    /**
     * Uses GID and PWD from ApiConstant, set by loadAuthkey. The new session is stored and probing
     * starts with regkey10. On failure it hides the progress bar and shows the failure dialog.
     */
    private void getGtvSession(){
        ApiManager.getIxvitroApi().getGtvSession(ApiConstant.GID, ApiConstant.PWD, new ApiEventHandler() {
            @Override
            public void onSuccess(ApiResult apiResult) {
                GtvSessionResult gtvSessionResult = (GtvSessionResult) apiResult.data.get("gtvsession");
                SharedPreferences sharedPreferences = getSharedPreferences("PreferInfo",MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // The new session is committed before probing starts, so checkLoginInfo on the
                // next launch sees it even if every probe fails.
                editor.putString(getString(R.string.sf_key_gtvsession),gtvSessionResult.gtvsession);
                editor.commit();
                ApiConstant.GTV_SESSION = gtvSessionResult.gtvsession;
                checkPrivateIP(loginInfo.gtvinfo.regkey10);
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                LOG.i(tag,"Session error");
                progressBar.setVisibility(View.GONE);
                showFailureDialog();
            }
        });
    }

    /**
     * The tunnel is tried only when the plan's P2P flag is 1 and a device id is present; otherwise
     * it settles on offline and starts MainActivity. On the tunnel path it points ACCESS_IP at the
     * tunnel's local endpoint before starting the service.
     */
    private void checkP2PConnectable(){
        LOG.i(tag,"checkP2PConnectable()");
        user_plan_info.P2P_data p2p_data = loginInfo.userplan.p2p_data;
        if(p2p_data.enable == 1 && p2p_data.did != null){
            LOG.i(tag,"checkP2PConnectable() try to connect p2p");
            ApiConstant.ACCESS_IP = "p2plocal.device.tvapp.example:63080";
            startP2PTunnelService();
        }else {
            LOG.i(tag,"checkP2PConnectable() p2p disabled");
            ApiConstant.CURRENT_CONNECT_TYPE = ApiConstant.CONNECT_TYPE_OFFLINE;
            startMainActivity();
        }
    }

    private void startP2PTunnelService(){
        LOG.i(tag,"startP2PTunnelService()");

        Intent intent = new Intent(mContext, P2PTunnelService.class);
        // startService keeps the tunnel service alive beyond this activity's binding, and
        // bindService triggers onServiceConnected, where the connection is opened.
        startService(intent);
        LOG.i(tag,"startP2PTunnelService() P2P service start!");
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Callbacks are registered before connect(), so the tunnel result is delivered to this
            // activity.
            P2PTunnelService.TunnelBinder binder = (P2PTunnelService.TunnelBinder) service;
            tunnelService = binder.getService();
            bound = true;
            tunnelService.setCallbacks(SplashActivity.this);
            tunnelService.connect();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; tunnelService keeps its old reference.
            bound = false;
        }
    };

    @Override
    public void onConnected() {
        LOG.i(tag,"onConnected()");
        ApiConstant.CURRENT_CONNECT_TYPE = ApiConstant.CONNECT_TYPE_P2PTUNNEL;
        checkP2P_IPConnection(loginInfo.gtvinfo.regkey10);
    }

    @Override
    public void onDisConnected() {
        LOG.i(tag,"onDisConnected p2p connection failure");
        ApiConstant.CURRENT_CONNECT_TYPE = ApiConstant.CONNECT_TYPE_OFFLINE;
        startMainActivity();
    }
}
