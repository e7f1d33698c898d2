/*
 * Stand-in data for the site service and the TV recorder terminal: one account (gid/password) of the
 * site, its terminal and the state both keep for it. Loaded from accounts.tsv.
 */
package stubs.server;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Account {
	public final String gid, passwd, nickname, regkey, privateIp, globalIp, did, areaCode, idPlan;
	public final int p2pEnable, downloadLimit;

	/** gtvids this account protected, through the terminal or the favorite host. */
	public final Set<String> protectedIds = ConcurrentHashMap.newKeySet();
	/** Resume position per gtvid, as stored by the "resume" action. */
	public final Map<String, Integer> resume = new ConcurrentHashMap<>();
	/** The terminal's chosen frequencies: channels on these are recorded. */
	public final Set<String> frequencies = ConcurrentHashMap.newKeySet();
	/** Channels the last scan found, or null before the first scan has finished. */
	public volatile Set<String> scanned;
	/** -1: no scan running; else the getscan replies still to answer "scanning" before the scan reports. */
	public volatile int scanPolls = -1;
	public volatile int reboots;

	Account(String[] f) {
		gid = f[0];
		passwd = f[1];
		nickname = f[2];
		regkey = f[3];
		privateIp = f[4];
		globalIp = f[5];
		p2pEnable = Integer.parseInt(f[6]);
		did = f[7].equals("-") ? null : f[7];
		areaCode = f[8];
		idPlan = f[9];
		downloadLimit = Integer.parseInt(f[10]);
		for (String fr : f[11].split(",")) frequencies.add(fr);
	}

	/** The decimal regkey, the path of the terminal's reachability probe. */
	public long regkey10() {
		return Long.parseLong(regkey, 16);
	}

	public boolean scanning() {
		return scanPolls >= 0;
	}
}
