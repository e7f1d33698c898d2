/*
 * Bound service that opens a P2P tunnel to the device named by ApiConstant.DID and reports the
 * outcome to one registered client through TunnelServiceCallbacks. A client binds, gets the
 * service from TunnelBinder, sets callbacks and calls connect(); on success ApiConstant.ACCESS_IP
 * is pointed at a local tunnel endpoint. A P2PCheckRunnable thread can poll the agent once a
 * second and post state and mode messages to UIHandler. The handler applies those messages on the
 * thread that created the service, updating mP2PConnected and firing onConnected once. onDestroy
 * disconnects and posts a stop for polling.
 */
package com.ixvitro.tvapp.Service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.ixvitro.tvapp.Api.common.ApiConstant;
import com.ixvitro.tvapp.Api.common.ApiEventHandler;
import com.ixvitro.tvapp.utils.LOG;
import com.fenbevel.p2p.P2PTunnelAgent;
import com.fenbevel.p2p.st_PPPP_NetInfo;
import com.fenbevel.p2p.st_PPPP_Session;

public class P2PTunnelService extends Service {
    public final String TAG = "P2PTunnelService";
    /**
     * Values of Message.what dispatched by UIHandler.handleMessage; each must stay unique.
     */
    public final int MSG_ID_START_PPPP_CHECK = 1;
    public final int MSG_ID_STOP_PPPP_CHECK = 2;
    public final int MSG_ID_ADD_RECV_DATA = 10;
    public final int MSG_ID_UPDATE_PPPP_STATE = 11;
    public final int MSG_ID_UPDATE_PPPP_Mode = 12;
    /**
     * The user name and password are passed to the agent on every connect().
     */
    String Username = "admin";
    String Password = "YOUR_P2P_PASSWORD";
    P2PTunnelAgent mP2PTunnelAgent;
    private ApiEventHandler eventHandler;
    /**
     * Static so that getUIHandler can hand it out; it is replaced on each onCreate, and
     * getUIHandler returns null before the first one.
     */
    private static UIHandler mUIHandler;
    private P2PCheckRunnable mP2PCheckRunnable;
    /**
     * Static connection flag, written by updateP2PState on the handler thread and cleared by
     * disconnect.
     */
    public static boolean mP2PConnected = false;

    /**
     * Received lines, each preceded by a newline; clear() replaces the buffer rather than emptying
     * it.
     */
    private StringBuffer mRecvBuffer = new StringBuffer("");
    private final IBinder tunnelBinder = new TunnelBinder();
    private TunnelServiceCallbacks serviceCallbacks;
    /**
     * Makes sure the polling path fires onConnected only once per service instance.
     */
    private boolean firstConnected = false;

    public static Handler getUIHandler() {
        return mUIHandler;
    }

    public interface TunnelServiceCallbacks {
        void onConnected();

        void onDisConnected();
    }

    public P2PTunnelService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return tunnelBinder;
    }

    public void setCallbacks(TunnelServiceCallbacks callbacks) {
        this.serviceCallbacks = callbacks;
    }


    @Override
    public void onCreate() {
        LOG.i(TAG, "onCreate()");
        mUIHandler = new UIHandler();
        mP2PTunnelAgent = new P2PTunnelAgent();
        // Only logs the agent version; the connection itself is made later in connect().
        getP2PTunnelVersion();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disconnect();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    void getP2PTunnelVersion() {
        // The version packs four bytes, most significant first; for example, 0x01020304 is logged
        // as 1.2.3.4.
        Integer Version = new Integer(0);
        mP2PTunnelAgent.P2PTunnelAgent_Version(Version);

        int first = (Version >> 24) & 0xFF;
        int second = (Version >> 16) & 0xFF;
        int third = (Version >> 8) & 0xFF;
        int fourth = (Version >> 0) & 0xFF;
        LOG.i(TAG, "getP2PTunnelVersion() version:" + first + "." + second + "." + third + "." + fourth);
    }

    public void connect() {
        LOG.i(TAG, "connect() p2p connect!!");

        // An empty DID or "-1" means no device is configured, so the client is told it is
        // disconnected and the agent is never called.
        if (ApiConstant.DID.length() == 0 || "-1".equals(ApiConstant.DID)) {
            if (serviceCallbacks != null) serviceCallbacks.onDisConnected();
            return;
        }

        // The same port number appears in the ACCESS_IP value set below.
        int[] mChn = {63080, 63080};
        int ret = mP2PTunnelAgent.P2PTunnelAgent_Connect(Username, Password, ApiConstant.DID, ApiConstant.INIT_STRING, ApiConstant.AES_KEY, 1, mChn);
        LOG.i(TAG, "connect() ret:" + ret);
        // The agent signals success with 1, and the same convention holds for every agent call in
        // this class.
        if (1 == ret) {
            // ACCESS_IP switches to the tunnel's local endpoint on port 63080 once the tunnel is
            // up.
            ApiConstant.ACCESS_IP = "p2plocal.device.tvapp.example:63080";
            if (serviceCallbacks != null)
                serviceCallbacks.onConnected();
        } else if (serviceCallbacks != null) serviceCallbacks.onDisConnected();
    }

    private void disconnect() {
        LOG.i(TAG, "disconnect()");
        // Uses the same DID guard as connect(), but shows a toast instead of calling the agent.
        if (ApiConstant.DID.length() == 0 || "-1".equals(ApiConstant.DID)) {
            toast("Invalid input: did null");
            return;
        }
        mP2PConnected = false;
        mP2PTunnelAgent.P2PTunnelAgent_Disconnect(ApiConstant.DID);
        // The stop request is posted, so the poll thread is stopped on the handler's thread rather
        // than inline.
        mUIHandler.sendEmptyMessage(MSG_ID_STOP_PPPP_CHECK);
    }

    private void clear() {
        LOG.i(TAG, "clear()");
        mRecvBuffer = new StringBuffer("");
    }

    private void addRecvData(String recvData) {
        LOG.i(TAG, "addRecvData()");
        mRecvBuffer.append("\n");
        mRecvBuffer.append(recvData);
    }

    private void updateP2PState(String state) {
        LOG.i(TAG, "updateP2PState()");
        // Only the exact string "Connected" counts; "Dis-connect" or anything else clears the
        // flag.
        if (state.equals("Connected")) {
            mP2PConnected = true;
            // If no callbacks are registered, firstConnected stays false and polling continues, so
            // the next "Connected" message tries again.
            if (!firstConnected) {
                if (serviceCallbacks != null) {
                    serviceCallbacks.onConnected();
                    firstConnected = true;
                    // Polling ends after the first connection has been reported.
                    stopP2PCheckThread();
                }
            }
        } else {
            mP2PConnected = false;
        }
        LOG.i(TAG, "updateP2PState() state:" + state);
    }

    /**
     * Mode messages are received but have no effect.
     */
    private void updateP2PMode(String mode) {
    }

    void startP2PCheckThread() {
        LOG.i(TAG, "startP2PCheckThread()");
        // Signals any previous poller to end after its current iteration before a new thread is
        // started.
        if (mP2PCheckRunnable != null) {
            mP2PCheckRunnable.stopRun();
            mP2PCheckRunnable = null;
        }
        mP2PCheckRunnable = new P2PCheckRunnable();
        new Thread(mP2PCheckRunnable).start();
    }

    void stopP2PCheckThread() {
        LOG.i(TAG, "stopP2PCheckThread()");
        if (mP2PCheckRunnable != null) {
            mP2PCheckRunnable.stopRun();
            mP2PCheckRunnable = null;
        }
    }

    void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * The returned runnable is not stored in mP2PCheckRunnable, so stopP2PCheckThread cannot stop
     * it; whoever runs it must call stopRun.
     */
    public P2PCheckRunnable getNewP2PCheckRunnable() {
        return new P2PCheckRunnable();
    }

    /**
     * Returns the service instance itself, so a bound client in the same process calls its methods
     * directly.
     */
    public class TunnelBinder extends Binder {
        public P2PTunnelService getService() {
            return P2PTunnelService.this;
        }
    }

    public class P2PCheckRunnable implements Runnable {
        /**
         * volatile so that a stopRun call from another thread is seen by the loop.
         */
        private volatile boolean run = true;

        public void stopRun() {
            run = false;
        }

        @Override
        public void run() {
            LOG.i(TAG + "/P2PCheckRunnable", "run()");
            while (run) {
                try {
                    // Sleeps first, so the first check happens one second after start. An
                    // interrupt is only printed and the loop keeps going while run is true.
                    Thread.sleep(1000);
                    PPPP_Check_State();

                    // The flag reflects only state messages the handler has already processed, so
                    // it can lag the state posted just above.
                    if (mP2PConnected) {
                        PPPP_Check_Session();
                    } else {
                        Message message = mUIHandler.obtainMessage();
                        message.what = MSG_ID_UPDATE_PPPP_Mode;
                        message.obj = "";
                        message.sendToTarget();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            LOG.i(TAG + "/P2PCheckRunnable", "run() end");
        }

        private int PPPP_Check_State() {
            LOG.i(TAG + "/P2PCheckRunnable", "PPPP_Check_State()");
            Integer pConnectionState = new Integer(0);
            int ret = mP2PTunnelAgent.P2PTunnelAgent_State(ApiConstant.DID, pConnectionState);

            if (1 == ret) {
                LOG.i(TAG + "/P2PCheckRunnable", "PPPP_Check_State() connState:" + pConnectionState);
                // A positive state is reported as connected and a negative one as disconnected.
                // Zero, or a failed call, posts nothing.
                if (pConnectionState > 0) {
                    LOG.i(TAG + "/P2PCheckRunnable", "PPPP_Check_State() P2P connected!");
                    Message message = mUIHandler.obtainMessage();
                    message.what = MSG_ID_UPDATE_PPPP_STATE;
                    message.obj = "Connected";
                    message.sendToTarget();
                } else if (pConnectionState < 0) {
                    LOG.i(TAG + "/P2PCheckRunnable", "PPPP_Check_State() failed! connState:" + pConnectionState);
                    Message message = mUIHandler.obtainMessage();
                    message.what = MSG_ID_UPDATE_PPPP_STATE;
                    message.obj = "Dis-connect";
                    message.sendToTarget();
                }
            }
            return ret;
        }

        private int PPPP_Check_Buffer() {
            Integer WriteSize = new Integer(0);
            Integer ReadSize = new Integer(0);

            // Passes DID with two Integer out-parameters and logs them as write and read sizes.
            // The agent's return code is passed back unchanged.
            int ret = mP2PTunnelAgent.P2PTunnelAgent_Check_Buffer(ApiConstant.DID, WriteSize, ReadSize);
            LOG.i(TAG + "/P2PCheckRunnable", "PPPP_Check_Buffer() WriteSize:" + WriteSize + " ReadSize:" + ReadSize);
            return ret;
        }

        private int PPPP_Check_NetInfo() {
            st_PPPP_NetInfo stNetInfo = new st_PPPP_NetInfo();
            int ret = mP2PTunnelAgent.P2PTunnelAgent_NetworkDetect(ApiConstant.DID, stNetInfo, 0);
            // The network diagnostics are logged only when the agent returns 1.
            if (1 == ret) {
                String str = String.format("  ----NetworkDetect----");
                LOG.i(TAG + "/P2PCheckRunnable", "PPPP_Check_NetInfo() str:" + str);
                str = String.format("  FlagInternet : %s", stNetInfo.getFlagInternet() == 0 ? "NO" : "YES");
                LOG.i(TAG + "/P2PCheckRunnable", "PPPP_Check_NetInfo() str:" + str);
                str = String.format("  FlagHostResolved : %s", stNetInfo.getFlagHostResolved() == 0 ? "NO" : "YES");
                LOG.i(TAG + "/P2PCheckRunnable", "PPPP_Check_NetInfo() str:" + str);
                str = String.format("  FlagServerHello : %s", stNetInfo.getFlagServerHello() == 0 ? "NO" : "YES");
                LOG.i(TAG + "/P2PCheckRunnable", "PPPP_Check_NetInfo() str:" + str);
                str = String.format("  NAT_Type : %d", stNetInfo.getNAT_Type());
                LOG.i(TAG + "/P2PCheckRunnable", "PPPP_Check_NetInfo() str:" + str);
                str = String.format("  MyLanIP : %s", stNetInfo.getMyLanIP());
                LOG.i(TAG + "/P2PCheckRunnable", "PPPP_Check_NetInfo() str:" + str);
                str = String.format("  MyWanIP : %s", stNetInfo.getMyWanIP());
                LOG.i(TAG + "/P2PCheckRunnable", "PPPP_Check_NetInfo() str:" + str);
            } else
                LOG.i(TAG + "/P2PCheckRunnable", "PPPP_Check_NetInfo() failed");

            return ret;
        }

        private int PPPP_Check_Session() {
            LOG.i(TAG + "/P2PCheckRunnable", "PPPP_Check_Session()");
            st_PPPP_Session stSInfo = new st_PPPP_Session();
            int ret = mP2PTunnelAgent.P2PTunnelAgent_Check(ApiConstant.DID, stSInfo);

            if (1 == ret) {
                // Mode 0 maps to "P2P" and any other value to "RLY".
                String mode = (stSInfo.getMode() == 0) ? "P2P" : "RLY";
                Message message = mUIHandler.obtainMessage();
                message.what = MSG_ID_UPDATE_PPPP_Mode;
                message.obj = mode;
                message.sendToTarget();
            } else
                LOG.i(TAG + "/P2PCheckRunnable", "PPPP_Check_Session() failed");
            LOG.i(TAG + "/P2PCheckRunnable", "PPPP_Check_Session() ret:" + ret);
            return ret;
        }
    }


    // Dispatches check commands and results on the thread that created the service
    @SuppressLint("HandlerLeak")
    class UIHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Unknown what values are ignored. Every obj is cast to String, so a posted message
            // must carry a String or null.
            switch (msg.what) {
                case MSG_ID_START_PPPP_CHECK: {
                    startP2PCheckThread();
                    break;
                }
                case MSG_ID_STOP_PPPP_CHECK: {
                    stopP2PCheckThread();
                    break;
                }
                case MSG_ID_ADD_RECV_DATA: {
                    addRecvData((String) msg.obj);
                    break;
                }
                case MSG_ID_UPDATE_PPPP_STATE: {
                    updateP2PState((String) msg.obj);
                    break;
                }
                case MSG_ID_UPDATE_PPPP_Mode: {
                    updateP2PMode((String) msg.obj);
                    break;
                }
            }
        }
    }
}
