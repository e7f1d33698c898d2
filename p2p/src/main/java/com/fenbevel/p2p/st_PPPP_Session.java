package com.fenbevel.p2p;

/**
 * Session details that P2PTunnelAgent_Check fills in for a tunnel.
 * Mode: 0 P2P, other RLY; CorD: 0 Client, other Device.
 */
public class st_PPPP_Session {
	int Skt;
	String RemoteIP;
	int RemotePort;
	String MyLocalIP;
	int MyLocalPort;
	String MyWanIP;
	int MyWanPort;
	int ConnectTime;
	String DID;
	int CorD;
	int Mode;

	public int getSkt() { return Skt; }
	public String getRemoteIP() { return RemoteIP; }
	public int getRemotePort() { return RemotePort; }
	public String getMyLocalIP() { return MyLocalIP; }
	public int getMyLocalPort() { return MyLocalPort; }
	public String getMyWanIP() { return MyWanIP; }
	public int getMyWanPort() { return MyWanPort; }
	public int getConnectTime() { return ConnectTime; }
	public String getDID() { return DID; }
	public int getCorD() { return CorD; }
	public int getMode() { return Mode; }
}
