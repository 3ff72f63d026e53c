/*
 * Stand-in replacement for the app's HTTP API server, which can't be had. It serves the pages that
 * Ride100daysRequest and the localhero requests POST to (AppConfig.getApiBaseUri() =
 * "http://localhost:PORT/api/"), keeps all state in memory and answers with the XML that
 * Ride100daysParser, LocalHeroParser and LocalHeroSpotParser read. It also serves the HTML page
 * behind each check-in's checkin_url: /api/checkin.html?id=N.
 * Status code 1 is OK, 2 is "none" (local-hero pages), 1001 an invalid parameter. Dates are
 * "yyyy/MM/dd HH:mm:ss" in this machine's time zone; valid_time of get_CheckinFriends is in hours.
 * setClock sets the server's clock (a test dates check-ins on earlier days with it).
 */
package com.galveno.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class ApiServer {
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
	private static final int OK = 1, NONE = 2, UNKNOWN_ERROR = 1000, INVALID_PARAM = 1001;
	private static final String[] KIND_NAMES = {"ゲレンデ", "ショップ", "シーズン記録", "ローカルヒーロー"};
	private static final String[] RATING_NAMES = {"総合", "天気", "雪質", "混雑", "コース", "パーク", "レストラン"};

	private static final class User {
		long id;
		String screenName, imgUrl;
		LocalDateTime regtime;
	}

	private static final class Checkin {
		int id, season, kind, spot;
		long user;
		String rating, spotName, comment, imageUrl = "", originalUrl = "";
		List<Long> friends;
		LocalDateTime time;
	}

	private final HttpServer server;
	private final Map<Long, User> users = new LinkedHashMap<>();
	private final Map<Long, Set<Long>> follows = new HashMap<>();
	private final List<Checkin> checkins = new ArrayList<>();
	private Clock clock = Clock.systemDefaultZone();

	private ApiServer(HttpServer server) {
		this.server = server;
	}

	public static ApiServer start(int port) throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		ApiServer api = new ApiServer(http);
		http.createContext("/api/", api::handle);
		http.start();
		return api;
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized void setClock(Clock clock) {
		this.clock = clock;
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String page = ex.getRequestURI().getPath().substring("/api/".length());
		Map<String, String> p = new HashMap<>();
		parseForm(ex.getRequestURI().getRawQuery(), p);
		parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
		String host = ex.getRequestHeaders().getFirst("Host");
		String base = "http://" + (host != null ? host : "localhost:" + server.getAddress().getPort()) + "/api/";
		if (page.equals("checkin.html")) {
			Checkin c = checkin(p);
			send(ex, c == null ? 404 : 200, "text/html; charset=UTF-8", c == null ? "<html><body>Not found</body></html>" : html(c));
			return;
		}
		StringBuilder x = new StringBuilder();
		int code;
		try {
			code = page.endsWith(".php") ? page(page.substring(0, page.length() - 4), p, base, x) : 404;
		} catch (NumberFormatException e) {
			code = INVALID_PARAM;
		} catch (RuntimeException e) {
			code = UNKNOWN_ERROR;
		}
		if (code == 404) {
			send(ex, 404, "text/plain", "no such page");
			return;
		}
		// The status goes first, and each top-level element ends with a line break, which the
		// pull parser needs between siblings.
		String desc = code == OK ? "OK" : code == NONE ? "none" : code == INVALID_PARAM ? "invalid param" : "error";
		send(ex, 200, "text/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response>\n"
				+ wrap("status", el("code", code) + el("description", desc)) + "\n" + (code == OK ? x : "") + "</response>\n");
	}

	/** Writes the page's top-level elements to x and returns the status code. */
	private int page(String page, Map<String, String> p, String base, StringBuilder x) {
		long uid = num(p, "user_id");
		int season = (int) num(p, "season_id");
		int limit = num(p, "cont") > 0 ? (int) num(p, "cont") : Integer.MAX_VALUE;
		User u = users.get(uid);
		Checkin c;
		switch (page) {
		case "reg_User":
			if (uid == 0) return INVALID_PARAM;
			if (u == null) {
				u = new User();
				u.id = uid;
				u.regtime = now();
				users.put(uid, u);
			}
			u.screenName = p.getOrDefault("screen_name", u.screenName);
			u.imgUrl = p.getOrDefault("img_url", u.imgUrl);
			x.append(row("user", "regtime", TIME.format(u.regtime)));
			return OK;
		case "get_Userinfo":
			if (u == null) return INVALID_PARAM;
			x.append(row("user", "screen_name", u.screenName, "img_url", u.imgUrl, "regtime", TIME.format(u.regtime)));
			return OK;
		case "set_CheckinInfo2":
			if (u == null) return INVALID_PARAM;
			c = new Checkin();
			c.id = checkins.size() + 1;
			c.user = uid;
			c.time = now();
			c.kind = (int) num(p, "kind");
			c.spot = (int) num(p, "spot_id");
			c.season = season != 0 ? season : (c.time.getMonthValue() >= 7 ? c.time.getYear() : c.time.getYear() - 1);
			c.rating = p.getOrDefault("rating", "");
			c.friends = ids(p.get("friends"));
			c.spotName = p.getOrDefault("spot_name", "");
			c.comment = p.getOrDefault("comment", "");
			checkins.add(c);
			x.append(row("checkin", "checkin_id", c.id, "checkin_url", base + "checkin.html?id=" + c.id));
			if (c.kind == 0 || c.kind == 1) {
				// Local hero: the same rule as get_myRankingTop, ties count as top.
				Map<Long, Integer> holders = holders(c.season, c.kind, c.spot);
				x.append(row("ranking", "ranking_top", isTop(holders, uid) ? 1 : 0, "cont", holders.get(uid)));
			}
			x.append(row("season", "days_count", days(uid, c.season), "resort_count", spots(uid, c.season, 0)));
			return OK;
		case "set_CheckinImage":
			if ((c = checkin(p)) == null) return INVALID_PARAM;
			c.imageUrl = p.getOrDefault("image_url", "");
			c.originalUrl = p.getOrDefault("original_url", "");
			return OK;
		case "get_CheckinInfo":
			if ((c = checkin(p)) == null) return INVALID_PARAM;
			StringBuilder names = new StringBuilder();
			for (long f : c.friends) {
				if (users.containsKey(f)) names.append(el("screen_name", users.get(f).screenName));
			}
			x.append(wrap("checkin", el("kind", c.kind) + el("spot_id", c.spot) + el("datetime", TIME.format(c.time))
					+ wrap("friends", names.toString()) + el("checkin_url", base + "checkin.html?id=" + c.id))).append('\n');
			return OK;
		case "get_CheckinFriends": {
			Set<Long> friends = follows.getOrDefault(uid, Collections.emptySet());
			int kind = (int) num(p, "kind"), spot = (int) num(p, "spot_id");
			long hours = num(p, "valid_time");
			LocalDateTime from = hours > 0 ? now().minusHours(hours) : LocalDateTime.MIN;
			for (int i = checkins.size() - 1; i >= 0; i--) {
				c = checkins.get(i);
				if (friends.contains(c.user) && c.kind == kind && c.spot == spot && (season == 0 || c.season == season) && !c.time.isBefore(from)) {
					x.append(row("friends", "user_id", c.user, "screen_name", users.get(c.user).screenName, "checkin_id", c.id));
				}
			}
			return OK;
		}
		case "get_FriendsList":
			for (long f : follows.getOrDefault(uid, Collections.emptySet())) x.append(row("friends", "user_id", f));
			return OK;
		case "set_Friends": {
			List<Long> batch = ids(p.get("friends"));
			if (num(p, "clear") == 1 || !follows.containsKey(uid)) follows.put(uid, new LinkedHashSet<>());
			follows.get(uid).addAll(batch);
			for (long f : batch) {
				User friend = users.get(f);
				if (friend != null) x.append(row("friends", "user_id", f, "screen_name", friend.screenName, "img_url", friend.imgUrl));
			}
			return OK;
		}
		case "get_SeasonInfo":
			x.append(row("season", "days_count", days(uid, season), "resort_count", spots(uid, season, 0)));
			return OK;
		case "get_SeasonInfoDetail": {
			StringBuilder ids = new StringBuilder();
			for (int i = checkins.size() - 1; i >= 0; i--) {
				c = checkins.get(i);
				if (c.user == uid && c.season == season) ids.append(el("checkin_id", c.id));
			}
			x.append(wrap("season", el("days_count", days(uid, season)) + el("resort_count", spots(uid, season, 0))
					+ el("dealer_cont", spots(uid, season, 1)) + el("days_ranking", place(uid, o -> days(o.id, season)))
					+ el("resort_ranking", place(uid, o -> spots(o.id, season, 0)))
					+ el("dealer_ranking", place(uid, o -> spots(o.id, season, 1))) + wrap("checkin", ids.toString()))).append('\n');
			return OK;
		}
		case "get_ResortUserRanking":
			for (User o : ranked(o -> spots(o.id, season, 0), limit)) {
				x.append(row("ranking", "user_id", o.id, "screen_name", o.screenName, "resort_cont", spots(o.id, season, 0)));
			}
			return OK;
		case "get_DaysUserRanking":
			for (User o : ranked(o -> days(o.id, season), limit)) {
				x.append(row("ranking", "user_id", o.id, "screen_name", o.screenName, "days_cont", days(o.id, season)));
			}
			return OK;
		case "get_DealerUserRanking":
			for (User o : ranked(o -> spots(o.id, season, 1), limit)) {
				x.append(row("ranking", "user_id", o.id, "screen_name", o.screenName, "dealer_cont", spots(o.id, season, 1)));
			}
			return OK;
		case "get_ResortRanking": {
			Map<Integer, Integer> count = new LinkedHashMap<>();
			for (Checkin k : checkins) {
				if (k.kind == 0 && k.season == season) count.merge(k.spot, 1, Integer::sum);
			}
			count.entrySet().stream().sorted(Map.Entry.<Integer, Integer>comparingByValue().reversed()).limit(limit)
					.forEach(e -> x.append(row("ranking", "resort_id", e.getKey(), "cont", e.getValue())));
			return OK;
		}
		case "get_ResortRating": {
			int resort = (int) num(p, "resort_id");
			int sum = 0, n = 0;
			for (Checkin k : checkins) {
				String total = k.rating.split(",")[0].trim();
				if (k.kind == 0 && k.spot == resort && (season == 0 || k.season == season) && total.matches("[1-9][0-9]*")) {
					sum += Integer.parseInt(total);
					n++;
				}
			}
			x.append(row("resort", "rating", n == 0 ? 0f : (float) sum / n));
			return OK;
		}
		case "get_RankingTopForSpot": {
			Map<Long, Integer> holders = holders(season, (int) num(p, "kind"), (int) num(p, "spot_id"));
			if (holders.isEmpty()) return NONE;
			holders.entrySet().stream().sorted(Map.Entry.<Long, Integer>comparingByValue().reversed()).limit(limit)
					.forEach(e -> x.append(row("ranking", "user_id", e.getKey(), "screen_name", users.get(e.getKey()).screenName, "cont", e.getValue())));
			return OK;
		}
		case "get_myRankingTop": {
			Set<List<Integer>> spots = new LinkedHashSet<>();
			for (Checkin k : checkins) {
				if (k.user == uid && k.season == season && (k.kind == 0 || k.kind == 1)) spots.add(List.of(k.kind, k.spot));
			}
			int n = 0;
			for (List<Integer> spot : spots) {
				Map<Long, Integer> holders = holders(season, spot.get(0), spot.get(1));
				if (isTop(holders, uid) && n++ < limit) {
					x.append(row("ranking", "kind", spot.get(0), "spot_id", spot.get(1), "cont", holders.get(uid)));
				}
			}
			return n == 0 ? NONE : OK;
		}
		default:
			return 404;
		}
	}

	private Stream<Checkin> of(long user, int season, int kind) {
		return checkins.stream().filter(c -> c.user == user && c.season == season && c.kind == kind);
	}

	/** Riding days: distinct dates with a resort check-in. */
	private int days(long user, int season) {
		return (int) of(user, season, 0).map(c -> c.time.toLocalDate()).distinct().count();
	}

	private int spots(long user, int season, int kind) {
		return (int) of(user, season, kind).map(c -> c.spot).distinct().count();
	}

	private List<User> ranked(ToIntFunction<User> count, int limit) {
		return users.values().stream().filter(u -> count.applyAsInt(u) > 0)
				.sorted(Comparator.comparingInt(count).reversed()).limit(limit).collect(Collectors.toList());
	}

	/** 1-based place with shared places for ties, as the ranking screens count; 0 without a record. */
	private int place(long user, ToIntFunction<User> count) {
		int mine = users.containsKey(user) ? count.applyAsInt(users.get(user)) : 0;
		return mine == 0 ? 0 : 1 + (int) users.values().stream().filter(o -> count.applyAsInt(o) > mine).count();
	}

	/** Check-ins per user at one spot in one season, in the order the users first checked in. */
	private Map<Long, Integer> holders(int season, int kind, int spot) {
		Map<Long, Integer> count = new LinkedHashMap<>();
		for (Checkin c : checkins) {
			if (c.season == season && c.kind == kind && c.spot == spot) count.merge(c.user, 1, Integer::sum);
		}
		return count;
	}

	private static boolean isTop(Map<Long, Integer> holders, long user) {
		Integer mine = holders.get(user);
		return mine != null && mine.intValue() == Collections.max(holders.values());
	}

	private Checkin checkin(Map<String, String> p) {
		long id = num(p, "checkin_id") != 0 ? num(p, "checkin_id") : num(p, "id");
		return id >= 1 && id <= checkins.size() ? checkins.get((int) id - 1) : null;
	}

	private String html(Checkin c) {
		StringBuilder s = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>")
				.append(esc(c.spotName)).append("</title></head><body><h1>").append(esc(c.spotName)).append("</h1><p>")
				.append(esc(users.get(c.user).screenName)).append(" / ").append(KIND_NAMES[Math.max(0, Math.min(3, c.kind))])
				.append(" / ").append(TIME.format(c.time)).append("</p>");
		String[] rating = c.rating.isEmpty() ? new String[0] : c.rating.split(",");
		for (int i = 0; i < rating.length && i < RATING_NAMES.length; i++) {
			s.append(i == 0 ? "<p>" : " ").append(RATING_NAMES[i]).append(": ").append(esc(rating[i]));
		}
		if (rating.length > 0) s.append("</p>");
		List<String> names = new ArrayList<>();
		for (long f : c.friends) {
			if (users.containsKey(f)) names.add(esc(users.get(f).screenName));
		}
		if (!names.isEmpty()) s.append("<p>一緒に: ").append(String.join(", ", names)).append("</p>");
		s.append("<p>").append(esc(c.comment)).append("</p>");
		if (!c.imageUrl.isEmpty()) {
			s.append("<p><a href=\"").append(esc(c.originalUrl)).append("\"><img src=\"").append(esc(c.imageUrl)).append("\"></a></p>");
		}
		return s.append("</body></html>").toString();
	}

	private LocalDateTime now() {
		return LocalDateTime.now(clock).truncatedTo(ChronoUnit.SECONDS);
	}

	private static void parseForm(String form, Map<String, String> into) {
		if (form == null) return;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (pair.isEmpty()) continue;
			into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	/** A missing or empty value is 0; other text that is no number is an invalid parameter. */
	private static long num(Map<String, String> p, String key) {
		String v = p.get(key);
		return v == null || v.isEmpty() ? 0 : Long.parseLong(v.trim());
	}

	private static List<Long> ids(String csv) {
		List<Long> ids = new ArrayList<>();
		for (String id : csv == null ? new String[0] : csv.split(",")) {
			if (!id.trim().isEmpty()) ids.add(Long.parseLong(id.trim()));
		}
		return ids;
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String el(String name, Object value) {
		return "<" + name + ">" + esc(value == null ? null : String.valueOf(value)) + "</" + name + ">";
	}

	private static String wrap(String name, String inner) {
		return "<" + name + ">" + inner + "</" + name + ">";
	}

	/** One top-level element of leaves, from name/value pairs, with the line break after it. */
	private static String row(String name, Object... leaves) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < leaves.length; i += 2) s.append(el((String) leaves[i], leaves[i + 1]));
		return wrap(name, s.toString()) + "\n";
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
