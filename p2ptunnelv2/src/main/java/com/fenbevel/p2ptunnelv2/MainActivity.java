/*
 * Runs a test screen for a native P2P tunnel. A worker thread calls P2PTunnelAgent_Connect, and a
 * return of 1 posts a message to UIHandler, which starts a polling thread. Each second that thread
 * asks the native agent for the connection state and session mode, and posts the results back as
 * text. The mP2PConnected flag is set on the main thread from those posts and gates the Send
 * button. Sending opens a TCP socket to local port 18020, the first port handed to the connect
 * call, writes one line and posts the one-line reply to the receive view.
 */
package com.fenbevel.p2ptunnelv2;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fenbevel.p2p.P2PTunnelAgent;
import com.fenbevel.p2p.st_PPPP_NetInfo;
import com.fenbevel.p2p.st_PPPP_Session;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

public class MainActivity extends Activity {

	/**
	 * Every log() call writes under this tag at verbose level.
	 */
	public final String TAG = "P2PTunnel.MainActivity";
	
	P2PTunnelAgent mP2PTunnelAgent;
	private P2PCheckRunnable mP2PCheckRunnable;
	private TCPClientRunnable mTCPClientRunnable;
	/**
	 * Written only on the main thread, by updateP2PState and btnDisconnectClicked. It is read by
	 * the Send button and by the polling loop to choose between a session query and clearing the
	 * mode label.
	 */
	private boolean mP2PConnected = false;
	/**
	 * Static so getUIHandler can return it without an instance. Each onCreate replaces it.
	 */
	private static UIHandler mUIHandler;
	public static Handler getUIHandler() {
		return mUIHandler;
	}
	
	/**
	 * IDs 1 and 2 start and stop the polling thread. IDs 10 to 12 carry a String in msg.obj, which
	 * the handler casts.
	 */
	public final int MSG_ID_START_PPPP_CHECK = 1;
	public final int MSG_ID_STOP_PPPP_CHECK = 2;
	
	public final int MSG_ID_ADD_RECV_DATA = 10;
	public final int MSG_ID_UPDATE_PPPP_STATE = 11;
	public final int MSG_ID_UPDATE_PPPP_Mode = 12;
	
	private EditText mEdtDID;
	private EditText mEdtContent;
	private TextView mTxtConnState;
	private TextView mTxtConnMode;
	private TextView mTxtReceive;
	
	private Button mBtnConnect;
	private Button mBtnDisconnect;
	private Button mBtnSend;
	private Button mBtnClearRecv;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate()");
		setContentView(R.layout.activity_main);
		// Made on the main thread, so the no-argument Handler binds to the main looper. It must
		// exist before any worker thread posts to it.
		mUIHandler = new UIHandler();
		mP2PTunnelAgent = new P2PTunnelAgent();
		initView();
		getP2PTunnelVersion();
	}
	
	@Override
	protected void onDestroy() {
		stopP2PCheckThread();
		super.onDestroy();
	}
	
	void getP2PTunnelVersion(){
		log("getP2PTunnelVersion");
		// The Integer is the out parameter for the packed 32-bit version, 8 bits per field.
		Integer version = new Integer(0);
// -------------JNI CALL-------------------------------------------
		mP2PTunnelAgent.P2PTunnelAgent_Version(version);
		// For a packed value 0x02060001 the shifts give 0x02, 0x06, 0x00 and 0x01, which logs as
		// 2.6.0.1.
		log("TunnelAgent_version = "+(0xff & (version >> 24))+"."+(0xff & (version >> 16))+"."+(0xff & (version >> 8))+"."+(0xff & (version >> 0)));
	}
	
	/** 创建系统菜单 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 1 is the one onOptionsItemSelected matches to fullExit.
		menu.add(0, 1, 1, R.string.full_exit);
		return true;
	}
	
	/** 选择系统菜单 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		switch (item.getItemId()) {
		case 1:
			fullExit();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void fullExit(){
		log("fullExit");
		// Ends the whole process, including polling and socket threads, without going through
		// onDestroy.
		System.exit(0);
	}
	
	void initView(){
		mEdtDID = (EditText)findViewById(R.id.edt_uid);
		// Field initializers run before onCreate, so TEST_DID already holds its default here.
		mEdtDID.setText(TEST_DID);
		
		mEdtContent = (EditText)findViewById(R.id.edt_content);
		mEdtContent.setText("I am android client");
		
		mTxtConnState = (TextView)findViewById(R.id.txt_conn_state);
		mTxtConnMode = (TextView)findViewById(R.id.txt_mode);
		mTxtReceive = (TextView)findViewById(R.id.txt_recv);
		
		mBtnConnect = (Button)findViewById(R.id.btn_connect);
		mBtnDisconnect = (Button)findViewById(R.id.btn_disconnect);
		mBtnSend = (Button)findViewById(R.id.btn_send);
		mBtnClearRecv = (Button)findViewById(R.id.btn_clear);
		
		mBtnConnect.setOnClickListener(mBtnClickListener);
		mBtnDisconnect.setOnClickListener(mBtnClickListener);
		mBtnSend.setOnClickListener(mBtnClickListener);
		mBtnClearRecv.setOnClickListener(mBtnClickListener);
	}
	
	private View.OnClickListener mBtnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_connect:
				btnConnectClicked();
				break;
			case R.id.btn_disconnect:
				btnDisconnectClicked();
				break;
			case R.id.btn_send:
				btnSendClicked();
				break;
			case R.id.btn_clear:
				btnClearRecvClicked();
				break;
			}
		}
	};
	
	String Username = "admin";
	String Password = "123456";
	private String INITSTRING = "AACCEIAFKDNKHMNDEFCJFLBAGAMIDJMOCNBJBECHFPMIPILBGHACGKOGCCKHMNOBAEJPLADGKEIIAMDMJGJNIPEIMELOAEGFBLDHGOANJKLK";
	private String TEST_DID = "SNCU-000089-SPLSS";
	private String AES_KEY = "0123456789ABCDEF";
	
	private void btnConnectClicked(){
		log("btnConnectClicked");
		final String did = mEdtDID.getText().toString().trim();
		// An empty id does nothing: no thread starts and no state changes.
		if(did.length()==0){
			return;
		}
		// The polling thread's native queries read TEST_DID, so they follow the id entered here.
		TEST_DID = did;
		
		// Passed as pPort to the native connect. Its first entry, 18020, is the port
		// TCPClientRunnable dials on loopback.
		final int [] pport = {18020, 8020, 8800, 80, 18040, 8040, 18050, 8050, 18060, 8060, 18070, 8070, 18080, 8080, 18090, 8090};   
		// The connect waits up to 8 s for the device, so it runs on its own thread, not the main one.
		new Thread(new Runnable() {
			@Override
			public void run() {
				int ret = 0 ;
//-------------JNI CALL-------------------------------------------
				ret = mP2PTunnelAgent.P2PTunnelAgent_Connect(Username, Password, did, INITSTRING, AES_KEY, 8, pport);
				log("ret = "+ret);
				if(1 == ret ){
					// Posted rather than called directly, so startP2PCheckThread and the
					// mP2PCheckRunnable field are only touched on the main thread.
					mUIHandler.sendEmptyMessage(MSG_ID_START_PPPP_CHECK);
				}
			}
		}).start();
	}
	
	private void btnDisconnectClicked(){
		log("btnDisconnectClicked");
		
		String did = mEdtDID.getText().toString().trim();
		if(did.length()==0){
			return;
		}
		// Cleared before the native disconnect, so Send refuses at once.
		mP2PConnected = false;
		mTxtConnState.setText("Dis-connect");
		mTxtConnMode.setText("");
	    
//-------------JNI CALL-------------------------------------------
		mP2PTunnelAgent.P2PTunnelAgent_Disconnect(did);

		// Queued, so polling stops after the current message. A cycle already past its run check
		// still finishes and may post one more update.
		mUIHandler.sendEmptyMessage(MSG_ID_STOP_PPPP_CHECK);
	}
	
	private void btnSendClicked(){
		log("btnSendClicked");
		
		if(mP2PConnected==false){
			toast("P2P NOT Connected!");
			return;
		}
		String content = mEdtContent.getText().toString().trim();
		new Thread(new TCPClientRunnable(content)).start();
	}
	
	private void btnClearRecvClicked(){
		log("btnClearRecvClicked");
		// A fresh buffer shows as empty text, because trimming "" gives "".
		mRecvBuffer = new StringBuffer("");
		mTxtReceive.setText(mRecvBuffer.toString().trim());
	}
	
	private StringBuffer mRecvBuffer = new StringBuffer("");
	
	private void addRecvData(String data){
		// Each entry starts with a newline, and trim drops the first one. Receiving "a" then "b"
		// builds "\na\nb" and shows "a\nb". A null reply is appended as the text "null".
		mRecvBuffer.append("\n");
		mRecvBuffer.append(data);
		mTxtReceive.setText(mRecvBuffer.toString().trim());
	}
	
	private void updateP2PState(String state){
		mTxtConnState.setText(state);
		// Any other text, including "Dis-connect", clears the flag.
		if(state.equals("Connected")){
			mP2PConnected = true;
		}else{
			mP2PConnected = false;
		}
	}
	
	private void updateP2PMode(String state){
		mTxtConnMode.setText(state);
	}
	
	class UIHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			// Runs on the main thread, so view updates here need no synchronisation.
			switch (msg.what) {
			// P2P Connect complete
			case MSG_ID_START_PPPP_CHECK:
				startP2PCheckThread();
				break;
			// P2P stop check
			case MSG_ID_STOP_PPPP_CHECK:
				stopP2PCheckThread();
				break;
			// Add receive data to list
			case MSG_ID_ADD_RECV_DATA:
				addRecvData((String)msg.obj);
				break;
			case MSG_ID_UPDATE_PPPP_STATE:
				updateP2PState((String)msg.obj);
				break;
			case MSG_ID_UPDATE_PPPP_Mode:
				updateP2PMode((String)msg.obj);
				break;
			}
		}
	}
	
	void startP2PCheckThread(){
		log("startP2PCheckThread");
		// Stops any earlier loop so only one runnable keeps run true. The old thread exits after
		// its current sleep and check.
		if(mP2PCheckRunnable!=null){
			mP2PCheckRunnable.stopRun();
			mP2PCheckRunnable = null;
		}
		mP2PCheckRunnable = new P2PCheckRunnable();
		new Thread(mP2PCheckRunnable).start();
	}
	
	void stopP2PCheckThread(){
		log("stopP2PCheckThread");
		if(mP2PCheckRunnable!=null){
			mP2PCheckRunnable.stopRun();
			mP2PCheckRunnable = null;
		}
	}
	
	class P2PCheckRunnable implements Runnable{

		/**
		 * Volatile so that stopRun, called on the main thread, is seen by the loop thread.
		 */
		private volatile boolean run = true;
        public void stopRun() {
        	run = false;
        }
		
		@Override
		public void run() {
			while (run) {
				try {
					// Sleeps before the first check, so the first status shows about one second
					// after start.
					Thread.sleep(1 * 1000);
					// The return value is ignored. The state reaches mP2PConnected only when the
					// posted message is handled, so the check below may still see the previous
					// cycle's value.
					PPPP_Check_State();
					
					if(mP2PConnected){
						PPPP_Check_Session();
					}else{
						Message msg = mUIHandler.obtainMessage();
						msg.what = MSG_ID_UPDATE_PPPP_Mode;
						// An empty string clears the mode label while not connected.
						msg.obj = "";
						msg.sendToTarget();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			log("P2PCheckRunnable exit");
		}
		
		/**
		 * 查看P2P连接状态
		 */
		private int PPPP_Check_State(){
			int ret;
			// Out parameter: above 0 means connected, below 0 means failed.
			Integer connState = new Integer(0);
// -------------JNI CALL-------------------------------------------
			ret = mP2PTunnelAgent.P2PTunnelAgent_State(TEST_DID, connState);
			// A connState of 0 posts nothing, so the label keeps its previous text.
			if(1 == ret){
				log("connState= " + connState);
				if(connState > 0){
					log("P2P Connected!");
					Message msg = mUIHandler.obtainMessage();
					msg.what = MSG_ID_UPDATE_PPPP_STATE;
					msg.obj = "Connected";
					msg.sendToTarget();
				}else if(connState < 0){
					log("P2P connect failed for: " + connState);
					Message msg = mUIHandler.obtainMessage();
					msg.what = MSG_ID_UPDATE_PPPP_STATE;
					msg.obj = "Dis-connect";
					msg.sendToTarget();
				}
			}
			
			return ret;
		}
		
		/**
		 * 查看设置的发送与接收缓冲区数值
		 */
		private int PPPP_Check_Buffer(){
			int ret;
			Integer WriteSize = new Integer(0);
			Integer ReadSize = new Integer(0);	
// -------------JNI CALL-------------------------------------------
			ret = mP2PTunnelAgent.P2PTunnelAgent_Check_Buffer(TEST_DID, WriteSize, ReadSize);		
			// Both sizes are logged whatever the return code.
			log("WriteSize = " + WriteSize + ", ReadSize = " + ReadSize);
			return ret;
		}
		
		/**
		 * 检测网络信息
		 */
		private int PPPP_Check_NetInfo(){
			int ret;
			st_PPPP_NetInfo NetInfo = new st_PPPP_NetInfo();
// -------------JNI CALL-------------------------------------------
			ret = mP2PTunnelAgent.P2PTunnelAgent_NetworkDetect(TEST_DID, NetInfo, 0);

			if(1 == ret){
		    	String infoString = String.format("  ----NetworkDetect----");
		    	log(infoString);
		    	// A flag of 0 prints NO; any other value prints YES.
		    	infoString = String.format("  FlagInternet : %s", (NetInfo.getFlagInternet() == 0) ? "NO" : "YES");
		    	log(infoString);
		    	infoString = String.format("  FlagHostResolved : %s", (NetInfo.getFlagHostResolved() == 0) ? "NO" : "YES");
		    	log(infoString);
		    	infoString = String.format("  FlagServerHello : %s", (NetInfo.getFlagServerHello() == 0) ? "NO" : "YES");
		    	log(infoString);
		    	
		    	infoString = String.format("  NAT_Type : %d", NetInfo.getNAT_Type());
		    	log(infoString);
		    	infoString = String.format("  MyLanIP : %s", NetInfo.getMyLanIP());
		    	log(infoString);
		    	infoString = String.format("  MyWanIP : %s", NetInfo.getMyWanIP());
		    	log(infoString);
			}else{
				log("P2PTunnelAgent_NetworkDetect failed");
			}
			return ret;
		}
		
		/**
		 * 查看P2P连接模式及其它信息，如对端地址IP:Port,本端地址IP:Port
		 */
		private int PPPP_Check_Session(){
			int ret;
			st_PPPP_Session Sinfo = new st_PPPP_Session();
// -------------JNI CALL-------------------------------------------		
			ret = mP2PTunnelAgent.P2PTunnelAgent_Check(TEST_DID, Sinfo);
			if(1 == ret){
				// Mode 0 is P2P, and any other value is shown as RLY.
				String infoString = String.format("  ----Session Ready: -%s----", (Sinfo.getMode() == 0) ? "P2P" : "RLY");
				String mode_string = (Sinfo.getMode() == 0) ? "P2P" : "RLY";
				
				// update connect mode
				Message msg = mUIHandler.obtainMessage();
				msg.what = MSG_ID_UPDATE_PPPP_Mode;
				msg.obj = mode_string;
				msg.sendToTarget();
				
				log(infoString);
		    	
		    	infoString = String.format("  Socket: %d", Sinfo.getSkt());
		    	log(infoString);
		    	infoString = String.format("  Remote Addr: %s:%d", Sinfo.getRemoteIP(), Sinfo.getRemotePort());
		    	log(infoString);
		    	infoString = String.format("  My Lan Addr: %s:%d", Sinfo.getMyLocalIP(), Sinfo.getMyLocalPort());
		    	log(infoString);
		    	infoString = String.format("  My Wan Addr: %s:%d", Sinfo.getMyWanIP(), Sinfo.getMyWanPort());
		    	log(infoString);
		    	
		    	infoString = String.format("  Connection time: %d", Sinfo.getConnectTime());
		    	log(infoString);
		    	infoString = String.format("  DID: %s", Sinfo.getDID());
		    	log(infoString);
		    	// CorD 0 means this end is the client; any other value means the device.
		    	infoString = String.format("  I am : %s", (Sinfo.getCorD() == 0)?"Client":"Device");
		    	log(infoString);	
			}else{
				log("P2PTunnelAgent_Check failed");
			}
			
			return ret;
		}
	}
	
	class TCPClientRunnable implements Runnable{
		private String data;
		public TCPClientRunnable(String data){
			this.data = data;
		}
		
		public void run() {
			log("TCP Connecting...");
			Socket socket = null;
			try {
				// Connects to loopback port 18020, the first entry of the port array given to the
				// native connect.
				socket = new Socket("127.0.0.1", 18020);
				PrintWriter pw = new PrintWriter(new BufferedWriter( 
						new OutputStreamWriter(socket.getOutputStream()))); 
				pw.println(data);
				pw.flush();
				 
				BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream())); 
				// Blocks until a newline or end of stream. It returns null if the peer closes
				// without sending a line.
				String recvData = br.readLine();

				pw.close();
				br.close();
				socket.close();
				
				Message msg = mUIHandler.obtainMessage();
				msg.what = MSG_ID_ADD_RECV_DATA;
				// A null reply still gets posted, and addRecvData then shows it as "null".
				msg.obj = recvData;
				msg.sendToTarget();
			 
			} catch (Exception e) {
				e.printStackTrace();
				log("====>socket exeption!!! ");
				// Closing the socket also closes its streams.
				try {
					// On failure nothing is posted, so the receive view stays unchanged.
					if (socket != null) socket.close();
				} catch (Exception ignore) {
				}
			}
		}
	}
	
	void toast(String txt){
		// Must be called on the main thread, as the only caller btnSendClicked is.
		Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
	}
	
	void log(String msg){
		Log.v(TAG, msg);
	}
}
