/*
 * Signs a user in, then picks how the app will reach its server before opening MainActivity. A
 * button click sends the typed ID and password to the login API; on success the result is copied
 * into the static ApiConstant fields, a session is fetched and stored, and the app probes the
 * private address, then the global address, then a P2P tunnel service, stopping at the first that
 * answers. Each probe sets ApiConstant.CURRENT_CONNECT_TYPE, and startMainActivity ends every
 * branch, persisting credentials only for a connected type. The steps are chained through async
 * callbacks, so each one runs only after the previous reply.
 */
package com.ixvitro.tvapp.Activities;

import android.app.ActivityOptions;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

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

/**
 * Also receives the tunnel service's connect and disconnect callbacks once bound, which resume the
 * connection chain.
 */
public class LoginActivity extends AppCompatActivity implements P2PTunnelService.TunnelServiceCallbacks {

    private String TAG = "Login";
    private EditText et_UserID, et_Passwd;
    private Button loginBtn;
    /**
     * Captured from the text fields at click time and reused by the session request and by
     * saveLoginInfo, so later edits to the fields do not change what is sent or stored.
     */
    private String gid, passwd;
    /**
     * Set in the login success callback; getGtvSession, the P2P check, onConnected and
     * startMainActivity all read it, so they must only run after a successful login.
     */
    LogInResult loginInfo;
    private P2PTunnelService tunnelService;
    private Context mContext;
    private ProgressDialog mProgress;
    /**
     * True only between onServiceConnected and onStop or onServiceDisconnected; it guards
     * unbindService, which throws if the activity is not bound.
     */
    private boolean bound = false;
    /**
     * Counts failed P2P address checks; it is never reset here, so the cap applies across the
     * whole life of this activity.
     */
    private int p2pAttempts = 0;

    /**
     * Returns an explicit intent for this activity so callers do not build it themselves.
     */
    public static Intent newInstance(Context context){
        return new Intent(context, LoginActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_login);

        // The application context is kept for building the service intent, so the intent does not
        // hold this activity.
        mContext = getApplicationContext();

        et_UserID = (EditText) findViewById(R.id.txt_username);
        et_Passwd = (EditText) findViewById(R.id.txt_password);
        // Runs before any login so ApiConstant.GID and PWD hold the stored values, or "-1" when
        // nothing was saved.
        loadGID();

        mProgress = new ProgressDialog(this,R.style.LoginDialogStyle);
        mProgress.setTitle("ログイン中...");
        mProgress.setMessage("しばらくお待ちください...");
        // Not cancelable, so the user cannot dismiss it while the async chain is running; each end
        // of the chain dismisses it.
        mProgress.setCancelable(false);
        mProgress.setIndeterminate(true);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                // Only the login button uses this listener, so the id check is the single dispatch
                // point for it.
                if(id == R.id.btn_login){
                    loginServer();
                }
            }
        };
        loginBtn = (Button) findViewById(R.id.btn_login);
        loginBtn.setOnClickListener(onClickListener);

        TextView forgotPwd = (TextView) findViewById(R.id.txt_pwd_forgot);
        forgotPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Constant.URL_PWD_FORGOT));
                Bundle bundle = ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.slide_in_from_right, R.anim.slide_out_to_left).toBundle();
                startActivity(intent, bundle);
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Callbacks are cleared before unbinding so the service stops calling into an activity
        // that is no longer visible; bound is reset so a later stop does not unbind twice.
        if(bound){
            tunnelService.setCallbacks(null);
            unbindService(serviceConnection);
            bound = false;
        }
    }

    /**
     * Reads the same "PreferInfo" file that saveLoginInfo writes, so values appear here only after
     * an earlier connected login.
     */
    private void loadGID(){
        SharedPreferences pref = getSharedPreferences("PreferInfo", Context.MODE_PRIVATE);
        ApiConstant.GID = pref.getString(getString(R.string.sf_key_gid), "-1");
        ApiConstant.PWD = pref.getString(getString(R.string.sf_key_pwd), "-1");
    }

    private void loginServer(){
        gid = et_UserID.getText().toString();
        passwd = et_Passwd.getText().toString();
        LOG.i(TAG, "gid: " + gid + " Try to login!!");
        // Both fields must be non-empty; otherwise only a toast is shown and no request is made.
        if(gid.isEmpty() || passwd.isEmpty())
            Toast.makeText(getApplicationContext(),"Input Error!",Toast.LENGTH_SHORT).show();
        else {
            mProgress.show();
            // Send the login request to the API server
            ApiManager.getIxvitroApi().loginServer(gid, passwd, "json", new ApiEventHandler() {
                @Override
                public void onSuccess(ApiResult result) {
                    LOG.i(TAG, "login success");
                    // The result map is keyed by name; "login" holds the LogInResult that every
                    // later step reads through loginInfo.
                    loginInfo = (LogInResult) result.data.get("login");
                    // The constants must be set before getGtvSession because the address checks
                    // read PRIVATE_IP and GLOBAL_IP from ApiConstant, not from loginInfo.
                    setApiConstants();
                    getGtvSession();
                }

                @Override
                public void onFailure(int errorCode, String message) {
                    LOG.i(TAG, "login failure");
                    DialogInterface.OnClickListener authDialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    };
                    // The progress dialog is dismissed before the alert so the alert is not hidden
                    // behind it; the user can then retry from the focused ID field.
                    mProgress.dismiss();
                    Utils.showAlertDialog(LoginActivity.this, "認証失敗", getString(R.string.msg_login_unauthorized), R.string.ok, authDialogClickListener, true, R.string.ok, null);
                    et_UserID.requestFocus();
                    // Marks the app offline, but stays on this screen, unlike the other failure
                    // paths, which move on to MainActivity.
                    ApiConstant.CURRENT_CONNECT_TYPE = ApiConstant.CONNECT_TYPE_OFFLINE;
                }
            });
        }
    }

    /**
     * Shown when the session request fails; it offers reconnect, which only closes the dialog so
     * the user can press login again, offline mode, which opens MainActivity, or a help page in a
     * browser.
     */
    private void showFailureDialog(){
        final AlertDialog.Builder failureBuilder = new AlertDialog.Builder(this);
        View failureView = getLayoutInflater().inflate(R.layout.layout_connect_failure, null);

        Button btnReConnect = (Button) failureView.findViewById(R.id.btn_reconnect);
        Button btnOffline = (Button) failureView.findViewById(R.id.btn_offline);
        TextView txtLoginError = (TextView) failureView.findViewById(R.id.txt_login_error);
        TextView txtLoginHelp = (TextView) failureView.findViewById(R.id.txt_login_fail_help);

        txtLoginError.setText("(" + getString(R.string.msg_login_failure) + ")");
        Log.i(TAG,"--== MSG_LOGIN_FAILURE 01 ==--");

        failureBuilder.setTitle(Html.fromHtml("<font color='#000000'>2131624038</font>"));
        failureBuilder.setView(failureView);
        final AlertDialog failureDialog = failureBuilder.create();

        View.OnClickListener failureClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()){
                    case R.id.btn_reconnect:
                        failureDialog.dismiss();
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

        btnReConnect.setOnClickListener(failureClickListener);
        btnOffline.setOnClickListener(failureClickListener);
        txtLoginHelp.setOnClickListener(failureClickListener);

        failureDialog.show();
    }

    /**
     * Uses the same gid and passwd as the login; on success the session is both persisted and
     * placed in ApiConstant before the private-address check starts with regkey10.
     */
    private void getGtvSession(){
        ApiManager.getIxvitroApi().getGtvSession(gid, passwd, new ApiEventHandler() {
            @Override
            public void onSuccess(ApiResult result) {
                GtvSessionResult res = (GtvSessionResult) result.data.get("gtvsession");

                SharedPreferences pref = getSharedPreferences("PreferInfo", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString(getString(R.string.sf_key_gtvsession), res.gtvsession);
                // commit writes synchronously, so the session is on disk before the connection
                // checks begin.
                editor.commit();

                ApiConstant.GTV_SESSION = res.gtvsession;
                checkPrivateIP(loginInfo.gtvinfo.regkey10);
            }

            @Override
            public void onFailure(int errorCode, String message) {
                LOG.i(TAG, "Session error");
                mProgress.dismiss();
                showFailureDialog();
            }
        });
    }

    /**
     * Second step of the chain: a true result marks the connection as outdoor and sets the global
     * IP as the access address; a false result or a failed request falls through to the P2P check.
     */
    private void checkGlobalIP(long regkey){
        //Check Global Accessible
        LOG.i(TAG, "checkGlobalIP()");
        ApiManager.getIxvitroApi().checkAccessIP(ApiConstant.GlOBAL_IP + "/" + regkey, new ApiEventHandler() {
            @Override
            public void onSuccess(ApiResult result) {
                Boolean success = (Boolean) result.data.get("Check_AccessIP");
                if (success){
                    LOG.i(TAG, "Available global ip");
                    ApiConstant.CURRENT_CONNECT_TYPE = ApiConstant.CONNECT_TYPE_OUTDOOR;
                    ApiConstant.ACCESS_IP = ApiConstant.GlOBAL_IP;
                    startMainActivity();

                }
                else {
                    LOG.i(TAG, "Unavailable global ip");
                    checkP2PConnectable();
                }
            }

            @Override
            public void onFailure(int errorCode, String message) {
                LOG.i(TAG, "global ip connect refused! unavailable global ip");
                checkP2PConnectable();
            }
        }, 20000);
    }
    /**
     * First step of the chain: a true result marks the connection as indoor with the private IP as
     * the access address; otherwise the type becomes DISCONNECT and the global address is tried
     * with the same key.
     */
    private void checkPrivateIP(long regKey){
        //Check Local Accessible first
        LOG.i(TAG, "checkPrivateIP()");
        ApiManager.getIxvitroApi().checkAccessIP(ApiConstant.PRIVATE_IP + "/" + regKey, new ApiEventHandler() {
            @Override
            public void onSuccess(ApiResult result) {
                Boolean success = (Boolean) result.data.get("Check_AccessIP");
                if (success){
                    LOG.i(TAG, "available private ip");
                    ApiConstant.CURRENT_CONNECT_TYPE = ApiConstant.CONNECT_TYPE_INDOOR;
                    ApiConstant.ACCESS_IP = ApiConstant.PRIVATE_IP;
                    startMainActivity();
                }
                else {
                    LOG.i(TAG, "unavailable private ip");
                    ApiConstant.CURRENT_CONNECT_TYPE = ApiConstant.CONNECT_TYPE_DISCONNECT;
                    checkGlobalIP(regKey);
                }
            }

            @Override
            public void onFailure(int errorCode, String message) {
                LOG.i(TAG, "private ip connect refused");
                checkGlobalIP(regKey);
                ApiConstant.CURRENT_CONNECT_TYPE = ApiConstant.CONNECT_TYPE_DISCONNECT;
            }
        }, 5000);

    }

    /**
     * Final step, run after the tunnel reports connected: it probes ACCESS_IP, which
     * checkP2PConnectable set to the tunnel's local address. Success keeps the P2P type; a false
     * reply goes offline at once.
     */
    private void checkP2P_IPConnection(long regKey){
        LOG.i(TAG, "checkP2P_IPConnection()");
        ApiManager.getIxvitroApi().checkAccessIP(ApiConstant.ACCESS_IP + "/" + regKey, new ApiEventHandler() {
            @Override
            public void onSuccess(ApiResult result) {
                Boolean success = (Boolean) result.data.get("Check_AccessIP");
                if (success){
                    LOG.i(TAG, "available p2p ip");
                    ApiConstant.CURRENT_CONNECT_TYPE = ApiConstant.CONNECT_TYPE_P2PTUNNEL;
                    startMainActivity();
                }
                else {
                    LOG.i(TAG, "unavailable p2p ip");
                    ApiConstant.CURRENT_CONNECT_TYPE = ApiConstant.CONNECT_TYPE_OFFLINE;
                    startMainActivity();
                }
            }

            @Override
            public void onFailure(int errorCode, String message) {
                // A failed request is retried while the counter is below 3, so with no successes
                // there are four requests in all: the first plus retries at counts 0, 1 and 2,
                // then offline at count 3.
                if (p2pAttempts < 3) {
                    LOG.i(TAG, "p2p ip connect refused, retry!");
                    p2pAttempts++;
                    checkP2P_IPConnection(regKey);
                }
                else {
                    ApiConstant.CURRENT_CONNECT_TYPE = ApiConstant.CONNECT_TYPE_OFFLINE;
                    startMainActivity();
                }
            }
        }, 20000);
    }
    /**
     * The tunnel is tried only when the user's plan enables P2P (enable == 1) and supplies a
     * device id; otherwise the app opens MainActivity offline.
     */
    private void checkP2PConnectable(){
        user_plan_info.P2P_data p2p = loginInfo.userplan.p2p_data;
        if (p2p.enable == 1 && p2p.did != null){
            LOG.i(TAG, "try to connect p2p");
            // All later requests in P2P mode go to this local address, which the tunnel service is
            // expected to forward.
            ApiConstant.ACCESS_IP = "p2plocal.device.example:63080";
            startP2PTunnelService();
        }
        else {
            LOG.i(TAG, "p2p disabled");
            ApiConstant.CURRENT_CONNECT_TYPE = ApiConstant.CONNECT_TYPE_OFFLINE;
            startMainActivity();
        }
    }
    /**
     * The service is started as well as bound, so it outlives the unbind in onStop; binding is
     * asynchronous and continues in onServiceConnected.
     */
    private void startP2PTunnelService(){
        Intent intent = new Intent(mContext, P2PTunnelService.class);
        startService(intent);
        LOG.i(TAG, "P2P service start!");
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Called by the tunnel service after connect succeeds; the tunnel is then checked end to end
     * with the same regkey10 used for the direct checks.
     */
    @Override
    public void onConnected() {
        ApiConstant.CURRENT_CONNECT_TYPE = ApiConstant.CONNECT_TYPE_P2PTUNNEL;
        checkP2P_IPConnection(loginInfo.gtvinfo.regkey10);
    }

    /**
     * A tunnel failure ends the chain in offline mode rather than showing an error.
     */
    @Override
    public void onDisConnected() {
        LOG.i(TAG, "p2p connection failure");
        ApiConstant.CURRENT_CONNECT_TYPE = ApiConstant.CONNECT_TYPE_OFFLINE;
        startMainActivity();
    }

    /**
     * On connect it stores the service, registers this activity for callbacks and then starts the
     * tunnel; registering first means onConnected or onDisConnected can reach the activity.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            P2PTunnelService.TunnelBinder binder = (P2PTunnelService.TunnelBinder)service;
            tunnelService = binder.getService();
            bound = true;
            tunnelService.setCallbacks(LoginActivity.this);
            tunnelService.connect();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            bound = false;
        }
    };

    /**
     * Every path through the connection chain ends here. Credentials and plan data are saved only
     * for indoor, outdoor or P2P types, so an offline or disconnected login leaves the stored
     * values unchanged.
     */
    private void startMainActivity() {
        LOG.i(TAG, "Start MainActivity");
        if(ApiConstant.CURRENT_CONNECT_TYPE == ApiConstant.CONNECT_TYPE_INDOOR ||
                ApiConstant.CURRENT_CONNECT_TYPE == ApiConstant.CONNECT_TYPE_OUTDOOR ||
                ApiConstant.CURRENT_CONNECT_TYPE == ApiConstant.CONNECT_TYPE_P2PTUNNEL){
            saveLoginInfo(loginInfo);
        }
        // finish is called before starting MainActivity so this screen is not left on the back
        // stack.
        finish();
        startActivity(new Intent(getApplicationContext(), MainActivity.class));
        mProgress.dismiss();
    }

    private void startConfigActivity(){

        Toast.makeText(mContext, "ログインに失敗しました。", Toast.LENGTH_LONG).show();

        ApiConstant.CURRENT_CONNECT_TYPE = ApiConstant.CONNECT_TYPE_CONNECT_FAILURE;
        startActivity(AppConfigActivity.newInstance(mContext),
                ActivityOptions.makeCustomAnimation(mContext,
                        R.anim.slide_in_from_right, R.anim.slide_out_to_left).toBundle());
        finish();
    }

    /**
     * Persists the login to "PreferInfo" so loadGID and later launches can read it, and sets
     * ApiConstant from the same LogInResult so memory and disk agree.
     */
    private void saveLoginInfo(LogInResult result){
        SharedPreferences pref = getSharedPreferences("PreferInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // The flag is stored as the string "true", not a boolean, so readers must compare strings.
        editor.putString(getString(R.string.sf_key_already_log_in), "true");
        editor.putString(getString(R.string.sf_key_gid), gid);
        editor.putString(getString(R.string.sf_key_pwd), passwd);
        editor.putString(getString(R.string.sf_key_authkey), result.authkey);

        // userplan
        user_plan_info.P2P_data p2p_data = result.userplan.p2p_data;
        editor.putString(getString(R.string.sf_key_p2p_aeskey), p2p_data.aeskey);
        editor.putString(getString(R.string.sf_key_p2p_chksum), p2p_data.chksum);
        editor.putString(getString(R.string.sf_key_p2p_did), p2p_data.did);
        editor.putString(getString(R.string.sf_key_p2p_initstring), p2p_data.initstring);
        // commit is synchronous, so the data is written before MainActivity starts.
        editor.commit();

        ApiConstant.AUTH_KEY = result.authkey;
        ApiConstant.AREA_CODE = result.area_code;
        ApiConstant.GlOBAL_IP = result.gtvinfo.global_ip;
        ApiConstant.PRIVATE_IP = result.gtvinfo.private_ip;
        ApiConstant.TSIDS = result.tsidString;
        ApiConstant.GID = gid;
        ApiConstant.PWD = passwd;
        ApiConstant.AES_KEY = p2p_data.aeskey;
        ApiConstant.CHECK_SUM = p2p_data.chksum;
        ApiConstant.DID = p2p_data.did;
        ApiConstant.INIT_STRING = p2p_data.initstring;
    }

    /**
     * Fills ApiConstant from loginInfo right after login so the connection checks can use the
     * returned addresses. Only the hex regkey is persisted here; other values reach disk only
     * through saveLoginInfo after a connected outcome.
     */
    private void setApiConstants(){
        ApiConstant.AUTH_KEY = loginInfo.authkey;
        ApiConstant.AREA_CODE = loginInfo.area_code;
        ApiConstant.GlOBAL_IP = loginInfo.gtvinfo.global_ip;
        ApiConstant.PRIVATE_IP = loginInfo.gtvinfo.private_ip;
        ApiConstant.TSIDS = loginInfo.tsidString;
        ApiConstant.GID = gid;
        ApiConstant.PWD = passwd;

        // userplan
        user_plan_info.P2P_data p2p_data = loginInfo.userplan.p2p_data;
        ApiConstant.AES_KEY = p2p_data.aeskey;
        ApiConstant.CHECK_SUM = p2p_data.chksum;
        ApiConstant.DID = p2p_data.did;
        ApiConstant.INIT_STRING = p2p_data.initstring;

        SharedPreferences pref = getSharedPreferences("PreferInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(getString(R.string.sf_key_regkey_hex), loginInfo.gtvinfo.regkey);
        editor.commit();

        LOG.i(TAG, "setApiConstants() regkey:" + loginInfo.gtvinfo.regkey);
    }

}
