/*
 * Stand-in for the TV recorder terminal (a device): its gapi under /gapi/v4/ (Tuner, Program, System),
 * the reachability probe /<regkey10>, HLS playlists with synthetic TS bytes, and the download pair
 * whose TS file is AES-128-CBC encrypted per segment the way the app's LocalStreamingService decrypts it.
 * Each account's terminal keeps its state in its Account; the gtvsession names the account.
 */
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Terminal {
	static final byte[] AES_KEY = "YOUR_AES_KEY_16B".getBytes(StandardCharsets.UTF_8);
	static final byte[] AES_IV = new BigInteger("23456789abcdef019876543210fedcba", 16).toByteArray();
	/** TS packets per segment: 40 * 188 bytes is a multiple of 16, so each encrypted segment starts on a block. */
	static final int SEGMENT_PACKETS = 40, SEGMENTS = 3;
	/** How long download_ts waits before answering: longer than the 2 s after which the app announces a download. */
	static final int BUILD_MILLIS = 3000;

	/** The probe: 200 when the path is the regkey (decimal) of a known terminal. */
	static StubServer.Reply probe(String regkey10) {
		boolean known = StubServer.ACCOUNTS.values().stream().anyMatch(a -> String.valueOf(a.regkey10()).equals(regkey10));
		return known ? new StubServer.Reply(200, "text/plain", "OK".getBytes()) : StubServer.notFound();
	}

	static StubServer.Reply handle(String path, Map<String, String> f) throws Exception {
		Account a = StubServer.bySession(f.get("gtvsession"));
		String action = String.valueOf(f.get("action"));
		if (path.startsWith("/gapi/v4/Program/ts/")) { // a playback segment: ts/<gtvid>/<n>.ts
			String[] p = path.split("/");
			return new StubServer.Reply(200, "video/MP2T", ts(p[5], Integer.parseInt(p[6].replace(".ts", ""))));
		}
		if (a == null) return action.startsWith("m3u8") || action.startsWith("download")
				? new StubServer.Reply(403, "text/plain", "invalid gtvsession".getBytes()) : error("invalid_gtvsession");
		long now = System.currentTimeMillis() / 1000;
		switch (path) {
		case "/gapi/v4/Tuner/":
			return tuner(a, action, f, now);
		case "/gapi/v4/Program/":
			return program(a, action, f, now);
		case "/gapi/v4/System/":
			if (action.equals("get"))
				return StubServer.json(StubServer.map("status", "1", "errors", "", "data", StubServer.map("regkey", a.regkey, "firmver", StubServer.FIRMVER)));
			if (action.equals("led")) {
				boolean recording = StubServer.guide.channels.stream().anyMatch(c -> a.frequencies.contains(c.frequency)
						&& StubServer.guide.onAir(c.tsid10, now) != null);
				return StubServer.json(StubServer.map("status", "1", "errors", "", "data", StubServer.map("led_status",
						StubServer.map("white_led", "1", "red_led", a.scanning() ? "1" : "0", "blue_led", recording ? "1" : "0",
								"green_led", "1"))));
			}
			if (action.equals("reboot")) {
				a.reboots++;
				a.scanPolls = -1; // a reboot stops a running scan
				return ok();
			}
		}
		return error("invalid_action");
	}

	private static StubServer.Reply tuner(Account a, String action, Map<String, String> f, long now) {
		switch (action) {
		case "getlive":
			if (a.scanning()) return error("scanning");
			List<Object> live = channels(a.frequencies);
			return live.isEmpty() ? error("no_live") : StubServer.json(StubServer.map("status", "1", "data", live));
		case "startscan":
			a.scanPolls = 1;
			return ok();
		case "getscan":
			if (a.scanPolls > 0) {
				a.scanPolls--;
				return error("scanning");
			}
			if (a.scanPolls == 0) a.scanned = StubServer.guide.channels.stream().map(c -> c.frequency).collect(Collectors.toSet());
			a.scanPolls = -1;
			return a.scanned == null ? error("no_scan") : StubServer.json(StubServer.map("status", "1", "data", channels(a.scanned)));
		case "setfrq":
			Set<String> known = StubServer.guide.channels.stream().map(c -> c.frequency).collect(Collectors.toSet());
			List<String> chosen = List.of(String.valueOf(f.get("frequencies")).split(","));
			if (!known.containsAll(chosen)) return error("invalid_frequency");
			a.frequencies.clear();
			a.frequencies.addAll(chosen);
			return ok();
		case "getrecdate":
			long first = StubServer.guide.programs.stream().filter(p -> Guide.recorded(p, a, now)).mapToLong(p -> p.start).min().orElse(now);
			Calendar day = Calendar.getInstance();
			day.setTimeInMillis(first * 1000);
			day.set(Calendar.HOUR_OF_DAY, 0);
			day.set(Calendar.MINUTE, 0);
			day.set(Calendar.SECOND, 0);
			day.set(Calendar.MILLISECOND, 0);
			List<Object> days = new ArrayList<>();
			while (day.getTimeInMillis() / 1000 <= now) {
				long start = day.getTimeInMillis() / 1000;
				day.add(Calendar.DAY_OF_MONTH, 1);
				days.add(StubServer.map("start_unixtime", start, "end_unixtime", day.getTimeInMillis() / 1000));
			}
			return StubServer.json(StubServer.map("status", "1", "data", days));
		}
		return error("invalid_action");
	}

	private static List<Object> channels(Set<String> frequencies) {
		return StubServer.guide.channels.stream().filter(c -> frequencies.contains(c.frequency))
				.map(c -> StubServer.map("ch", c.ch, "tsid16", c.tsid16, "tsid10", c.tsid10, "bcname", c.bcname, "service", "1",
						"multi", "1", "quality", c.quality, "strength", c.strength, "frequency", c.frequency))
				.collect(Collectors.toList());
	}

	private static StubServer.Reply program(Account a, String action, Map<String, String> f, long now) throws Exception {
		Guide g = StubServer.guide;
		if (action.equals("m3u8live")) {
			Guide.Program p = g.onAir(String.valueOf(f.get("tsid10")), now);
			return p == null ? StubServer.notFound() : playlist(p, (int) ((now - p.start) / 10), false);
		}
		if (f.containsKey("programs[]")) { // several programs: starttime,endtime,tsid16,service_type each
			List<Object> data = new ArrayList<>();
			for (String e : f.get("programs[]").split("\n")) {
				String[] v = e.split(",");
				data.add(check(a, action, g.program(v[0], v[2]), v[0], v[1], "", v[2], v[3], now));
			}
			return StubServer.json(StubServer.map("status", "1", "data", data));
		}
		String start = String.valueOf(f.get("starttime"));
		Guide.Program p = f.containsKey("tsid16") ? g.program(start, f.get("tsid16")) : g.program(start, String.valueOf(f.get("tsid10")));
		switch (action) {
		case "m3u8":
			return p == null || p.start > now ? StubServer.notFound() : playlist(p, 0, p.end <= now);
		case "download_m3u8":
		case "download_ts":
			if (p == null || !Guide.recorded(p, a, now)) return StubServer.notFound();
			if (action.equals("download_ts")) Thread.sleep(BUILD_MILLIS); // the terminal builds the file first
			ByteArrayOutputStream ts = new ByteArrayOutputStream();
			StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + segmentSeconds(p) + "\n#EXT-X-MEDIA-SEQUENCE:0\n");
			for (int i = 0; i < SEGMENTS; i++) {
				byte[] enc = encrypt(ts(p.gtvid, i));
				m3u8.append("#EXTINF:").append(segmentSeconds(p)).append(".0,\nplaydownload/").append(ts.size()).append('/').append(enc.length).append('\n');
				ts.write(enc);
			}
			return action.equals("download_ts") ? new StubServer.Reply(200, "video/MP2T", ts.toByteArray())
					: new StubServer.Reply(200, "application/x-mpegurl", m3u8.append("#EXT-X-ENDLIST\n").toString().getBytes());
		}
		return StubServer.json(StubServer.map("status", "1", "data", List.of(check(a, action, p, start, f.get("endtime"),
				f.get("tsid10"), f.get("tsid16"), f.get("service_type"), now))));
	}

	/** check / favorite / unfavorite / isfavorite of one program; result 1 = recorded / done / protected. */
	private static Map<String, Object> check(Account a, String action, Guide.Program p, String start, String end,
			String tsid10, String tsid16, String serviceType, long now) {
		int result = 0;
		if (p != null) {
			switch (action) {
			case "check":
				result = Guide.recorded(p, a, now) ? 1 : 0;
				break;
			case "favorite":
				result = Guide.recorded(p, a, now) && a.protectedIds.add(p.gtvid) ? 1 : 0;
				break;
			case "unfavorite":
				result = a.protectedIds.remove(p.gtvid) ? 1 : 0;
				break;
			case "isfavorite":
				result = a.protectedIds.contains(p.gtvid) ? 1 : 0;
				break;
			}
		}
		return StubServer.map("starttime", start, "endtime", end, "tsid10", p != null ? p.channel.tsid10 : tsid10,
				"tsid16", tsid16, "gtvid", p != null ? p.gtvid : "", "service_type", serviceType, "result", result);
	}

	private static int segmentSeconds(Guide.Program p) {
		return (int) Math.max(1, (p.end - p.start) / SEGMENTS);
	}

	/** A playback playlist of plain TS segments; a live one slides with the time and has no end. */
	private static StubServer.Reply playlist(Guide.Program p, int sequence, boolean ended) {
		int seconds = ended ? segmentSeconds(p) : 10;
		StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + seconds + "\n#EXT-X-MEDIA-SEQUENCE:" + sequence + "\n");
		for (int i = sequence; i < sequence + SEGMENTS; i++) b.append("#EXTINF:").append(seconds).append(".0,\nts/").append(p.gtvid).append('/').append(i).append(".ts\n");
		if (ended) b.append("#EXT-X-ENDLIST\n");
		return new StubServer.Reply(200, "application/x-mpegurl", b.toString().getBytes());
	}

	/** Synthetic TS: SEGMENT_PACKETS packets of 188 bytes (sync byte, PID 0x100, counter) carrying the gtvid. */
	static byte[] ts(String gtvid, int segment) {
		byte[] b = new byte[SEGMENT_PACKETS * 188], text = (gtvid + " " + segment + " ").getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < SEGMENT_PACKETS; i++) {
			int o = i * 188;
			b[o] = 0x47;
			b[o + 1] = 0x01;
			b[o + 3] = (byte) (0x10 | ((segment * SEGMENT_PACKETS + i) & 0x0f));
			for (int j = 4; j < 188; j++) b[o + j] = text[(j - 4) % text.length];
		}
		return b;
	}

	/** One segment encrypted on its own from the IV, as LocalStreamingService decrypts each playdownload range. */
	static byte[] encrypt(byte[] plain) throws Exception {
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AES_KEY, "AES"), new IvParameterSpec(AES_IV));
		return c.doFinal(plain);
	}

	static StubServer.Reply ok() {
		return StubServer.json(StubServer.map("status", "1"));
	}

	static StubServer.Reply error(String code) {
		return StubServer.json(StubServer.map("status", "-1", "errors", List.of(StubServer.map("code", code))));
	}
}
