/*
 * Stand-in data for the site service: the program guide (genres, channels, programs with their
 * subtitles), reviews, notifications and the access counts, read from guide.tsv and
 * notifications.tsv. Program times are laid relative to the minute the stand-in starts.
 */
package stubs.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class Guide {
	public static class Channel {
		public String tsid10, tsid16, bcname, ch, frequency, quality, strength;
	}

	public static class Program {
		public String gtvid, title, description;
		public Channel channel;
		public long start, end;
		public int likes;
		public final List<int[]> genres = new ArrayList<>();
		public final List<String[]> subtitles = new ArrayList<>(); // {seconds, text}
	}

	public static class Review {
		public String id, gid, gtvid, title, text;
		public int rate, likes;
		public long created;
	}

	/** The minute the stand-in started (epoch seconds); program times are relative to it. */
	public final long t0 = System.currentTimeMillis() / 60000 * 60;
	public final Map<String, String> genreNames = new LinkedHashMap<>(); // "g1.g2" or "g1" -> name
	public final List<Channel> channels = new ArrayList<>();
	public final List<Program> programs = new ArrayList<>();
	public final List<Review> reviews = new CopyOnWriteArrayList<>();
	public final List<String[]> notifications = new ArrayList<>(); // {id_info, text, url}
	public final Map<String, Integer> plays = new ConcurrentHashMap<>(), downloads = new ConcurrentHashMap<>();

	Guide() throws Exception {
		for (String[] f : read("guide.tsv")) {
			switch (f[0]) {
			case "genre":
				genreNames.put(f[1], f[2]);
				break;
			case "channel":
				Channel c = new Channel();
				c.tsid10 = f[1]; c.tsid16 = f[2]; c.bcname = f[3]; c.ch = f[4]; c.frequency = f[5]; c.quality = f[6]; c.strength = f[7];
				channels.add(c);
				break;
			case "program":
				Program p = new Program();
				p.gtvid = f[1];
				p.channel = channels.stream().filter(ch -> ch.tsid10.equals(f[2])).findFirst().get();
				p.start = t0 + Long.parseLong(f[3]) * 60;
				p.end = p.start + Long.parseLong(f[4]) * 60;
				p.likes = Integer.parseInt(f[5]);
				for (String g : f[6].split(",")) {
					String[] n = g.split("\\.");
					p.genres.add(new int[] {Integer.parseInt(n[0]), Integer.parseInt(n[1])});
				}
				p.title = f[7];
				p.description = f[8];
				if (f.length > 9) for (String s : f[9].split(";")) p.subtitles.add(s.split("\\|", 2));
				programs.add(p);
				break;
			case "review":
				Review r = new Review();
				r.id = "R" + (reviews.size() + 1);
				r.gid = f[1]; r.gtvid = f[2]; r.rate = Integer.parseInt(f[3]); r.likes = Integer.parseInt(f[4]);
				r.created = t0 - Long.parseLong(f[5]) * 60;
				r.title = f[6]; r.text = f[7];
				reviews.add(r);
				break;
			default:
				throw new IllegalArgumentException("guide.tsv: " + f[0]);
			}
		}
		for (String[] f : read("notifications.tsv")) notifications.add(f);
	}

	static List<String[]> read(String name) throws Exception {
		List<String[]> rows = new ArrayList<>();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(Guide.class.getResourceAsStream(name), StandardCharsets.UTF_8))) {
			for (String line; (line = r.readLine()) != null; )
				if (!line.isBlank() && !line.startsWith("#")) rows.add(line.split("\t"));
		}
		return rows;
	}

	public Program program(String gtvid) {
		return programs.stream().filter(p -> p.gtvid.equals(gtvid)).findFirst().orElse(null);
	}

	/** The program that starts at starttime on the channel given by tsid16 (or tsid10). */
	public Program program(String starttime, String tsid) {
		return programs.stream().filter(p -> String.valueOf(p.start).equals(starttime)
				&& (p.channel.tsid16.equalsIgnoreCase(tsid) || p.channel.tsid10.equals(tsid))).findFirst().orElse(null);
	}

	public Program onAir(String tsid10, long now) {
		return programs.stream().filter(p -> p.channel.tsid10.equals(tsid10) && p.start <= now && now < p.end).findFirst().orElse(null);
	}

	/** Recorded: ended, on a channel whose frequency the account's terminal records. */
	public static boolean recorded(Program p, Account a, long now) {
		return p.end <= now && a.frequencies.contains(p.channel.frequency);
	}

	public List<Review> reviewsOf(String gtvid) {
		return reviews.stream().filter(r -> r.gtvid.equals(gtvid)).collect(Collectors.toList());
	}

	public int avgRates(String gtvid) {
		return (int) Math.round(reviewsOf(gtvid).stream().mapToInt(r -> r.rate).average().orElse(0));
	}

	public int access(Program p) {
		return plays.getOrDefault(p.gtvid, 0) + downloads.getOrDefault(p.gtvid, 0);
	}

	/** Keyword filter: every word (split on blanks) must appear in the text, ignoring case. */
	static boolean matches(String keyword, String text) {
		if (keyword == null) return true;
		for (String w : keyword.trim().split("[\\s\u3000]+"))
			if (!text.toLowerCase(Locale.ROOT).contains(w.toLowerCase(Locale.ROOT))) return false;
		return true;
	}

	/** Program/Search/search: filters by search_type, keyword, genre, tsids and time window, then sorts. */
	public List<Program> search(Map<String, String> f, Account a) {
		String type = StubServer.opt(f, "search_type"), keyword = StubServer.opt(f, "keyword");
		String tsids = StubServer.opt(f, "tsids"), g1 = StubServer.opt(f, "genre1_no"), g2 = StubServer.opt(f, "genre2_no");
		String from = StubServer.opt(f, "starttime"), to = StubServer.opt(f, "endtime");
		Predicate<Program> keep = p -> (tsids == null || List.of(tsids.split(",")).contains(p.channel.tsid10))
				&& (from == null || p.start >= Long.parseLong(from)) && (to == null || p.start < Long.parseLong(to))
				&& (g1 == null && g2 == null || p.genres.stream().anyMatch(g -> (g1 == null || g[0] == Integer.parseInt(g1))
						&& (g2 == null || g[1] == Integer.parseInt(g2))));
		Predicate<Program> byType;
		if ("subtitle".equals(type))
			byType = p -> p.subtitles.stream().anyMatch(s -> matches(keyword, s[1]));
		else if ("favorite".equals(type))
			byType = p -> a.protectedIds.contains(p.gtvid) && matches(keyword, p.title + " " + p.description);
		else
			byType = p -> matches(keyword, p.title + " " + p.description);
		Comparator<Program> order = Comparator.comparingLong(p -> p.start);
		return programs.stream().filter(keep.and(byType))
				.sorted("sta".equals(StubServer.opt(f, "sort")) ? order : order.reversed()).collect(Collectors.toList());
	}

	public Map<String, Object> json(Program p, Account a) {
		SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		List<Object> genre = new ArrayList<>(), subs = new ArrayList<>();
		for (int[] g : p.genres)
			genre.add(StubServer.map("genre1", g[0], "genre2", g[1], "genre1_name", genreNames.getOrDefault("" + g[0], ""),
					"genre2_name", genreNames.getOrDefault(g[0] + "." + g[1], "")));
		for (String[] s : p.subtitles) {
			int t = Integer.parseInt(s[0]);
			subs.add(StubServer.map("time", t, "time_str", String.format("%02d:%02d:%02d", t / 3600, t / 60 % 60, t % 60), "text", s[1]));
		}
		return StubServer.map("gtvid", p.gtvid, "m3u8_url", "", "title", p.title, "description", p.description,
				"startdate", date.format(new Date(p.start * 1000)), "starttime", "" + p.start,
				"enddate", date.format(new Date(p.end * 1000)), "endtime", "" + p.end,
				"duration", (p.end - p.start) / 60 + "分", "durationtime", p.end - p.start,
				"bcname", p.channel.bcname, "tsid16", p.channel.tsid16, "tsid10", Integer.parseInt(p.channel.tsid10), "service_type", 1,
				"genre", genre, "likes", "" + p.likes, "avg_rates", avgRates(p.gtvid),
				"favorite", a != null && a.protectedIds.contains(p.gtvid) ? 1 : 0,
				"thumbnail_url", "https://siteapi.ixvitro.tv/thumb/" + p.gtvid + ".png", "thumbnail_ref", "", "user_desc", "", "user_series_desc", "", "series_title", p.title,
				"series_likes", "" + p.likes, "program_url", "", "official_url", "", "wiki_url", "", "edit_url", "", "subtitles", subs);
	}
}
