/*
 * Holds network probe results in package-private fields that only code in com.fenbevel.p2p can
 * set; other code reads them through the getters, treating each flag's zero as no.
 */
package com.fenbevel.p2p;

/**
 * Network details that P2PTunnelAgent_NetworkDetect fills in.
 */
public class st_PPPP_NetInfo {
	int FlagInternet;
	int FlagHostResolved;
	int FlagServerHello;
	int NAT_Type;
	String MyLanIP;
	String MyWanIP;

	public int getFlagInternet() { return FlagInternet; }
	public int getFlagHostResolved() { return FlagHostResolved; }
	public int getFlagServerHello() { return FlagServerHello; }
	public int getNAT_Type() { return NAT_Type; }
	public String getMyLanIP() { return MyLanIP; }
	public String getMyWanIP() { return MyWanIP; }
}
