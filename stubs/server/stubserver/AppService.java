/*
 * Part of the stand-in for the app's remote server (see StandInServer): the app's SOAP label
 * service and the outside weather service, working on in-memory state loaded from the data files
 * at each start.
 */
package stubserver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@SuppressWarnings("unchecked")
public class AppService {

	public static final String SERVICE_HOST = "http://www.service-host.example";
	public static final int PAGE_SIZE = 10;

	private final List<Object> labels;
	private final List<Object> knowledge;
	private final List<Object> users;
	private final List<Object> exchanges;
	private final Map<String, Object> pm;
	private final Map<String, Object> weather;
	private final Map<String, Object> app;
	private final Map<String, Integer> downloads = new HashMap<String, Integer>();
	/** userName|type|day -> times scored. */
	private final Map<String, Integer> scoreTimes = new HashMap<String, Integer>();
	final List<String> suggestions = Collections.synchronizedList(new ArrayList<String>());
	private int nextRecord = 1000;

	AppService(File dataDir) throws Exception {
		labels = (List<Object>) read(dataDir, "labels.json");
		knowledge = (List<Object>) read(dataDir, "knowledge.json");
		users = (List<Object>) read(dataDir, "users.json");
		exchanges = (List<Object>) read(dataDir, "exchange.json");
		pm = (Map<String, Object>) read(dataDir, "pm.json");
		weather = (Map<String, Object>) read(dataDir, "weather.json");
		app = (Map<String, Object>) read(dataDir, "app.json");
	}

	private static Object read(File dir, String name) throws Exception {
		return Json.parse(new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8));
	}

	String apkUrl() {
		return str(app.get("url"));
	}

	/**
	 * One SOAP call: method and its string parameter; null for an unknown method (a fault).
	 */
	synchronized String call(String method, String text) {
		try {
			switch (method) {
			case "addDownloadCount": return addDownloadCount(Json.obj(text));
			case "checkUpdate": return checkUpdate(Json.obj(text));
			case "getChildrenLabels": return getChildrenLabels(Json.obj(text));
			case "getKnowledgesByLabel": return getKnowledgesByLabel(Json.obj(text));
			case "getKnowlistByLabelIdAndKeywords": return searchKnowledge(Json.obj(text));
			case "getAppKnowledgeByKnowId": return getKnowledge(Json.obj(text));
			case "getPmByCityName": return getPm(text);
			case "login": return login(Json.obj(text));
			case "register": return register(Json.obj(text));
			case "uploadIcon": return uploadIcon(Json.obj(text));
			case "editUserInfo": return editUserInfo(Json.obj(text));
			case "editUserPhone": return editUserPhone(Json.obj(text));
			case "resetPassword": return resetPassword(Json.obj(text));
			case "addSuggestion": return addSuggestion(Json.obj(text));
			case "commonService": return commonService(Json.obj(text));
			default: return null;
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			return "error";
		}
	}

	// ---------------------------------------------------------------- app and labels

	private String addDownloadCount(Map<String, Object> req) {
		String type = str(req.get("type"));
		Integer n = downloads.get(type);
		downloads.put(type, n == null ? 1 : n + 1);
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("errorCode", "success");
		m.put("count", downloads.get(type));
		return Json.write(m);
	}

	private String checkUpdate(Map<String, Object> req) {
		int latest = num(app.get("versionCode"));
		int current = num(req.get("versionCode"));
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("isUpdate", current < latest);
		m.put("versionCode", latest);
		m.put("url", app.get("url"));
		return Json.write(m);
	}

	private String getChildrenLabels(Map<String, Object> req) {
		String parent = str(req.get("labelId"));
		List<Object> data = new ArrayList<Object>();
		for (Object o : labels) {
			Map<String, Object> l = (Map<String, Object>) o;
			if (parent.equals(l.get("parentId"))) {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("labelId", l.get("labelId"));
				m.put("labelName", l.get("labelName"));
				m.put("iconUrl", SERVICE_HOST + "/images/label/" + l.get("labelId") + ".png");
				data.add(m);
			}
		}
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("totla", data.size());
		m.put("data", data);
		return Json.write(m);
	}

	private List<String> subtree(String labelId) {
		List<String> ids = new ArrayList<String>();
		ids.add(labelId);
		for (int i = 0; i < ids.size(); i++) {
			for (Object o : labels) {
				Map<String, Object> l = (Map<String, Object>) o;
				if (ids.get(i).equals(l.get("parentId"))) {
					ids.add(str(l.get("labelId")));
				}
			}
		}
		return ids;
	}

	private String getKnowledgesByLabel(Map<String, Object> req) {
		String labelId = str(req.get("labelId"));
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for (Object o : knowledge) {
			if (labelId.equals(((Map<String, Object>) o).get("labelId"))) {
				found.add((Map<String, Object>) o);
			}
		}
		return page(found, num(req.get("pageNumber")));
	}

	private String searchKnowledge(Map<String, Object> req) {
		List<String> ids = subtree(str(req.get("labelId")));
		String keywords = str(req.get("keywords")).trim();
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for (Object o : knowledge) {
			Map<String, Object> k = (Map<String, Object>) o;
			if (ids.contains(k.get("labelId"))
					&& (str(k.get("title")).contains(keywords) || str(k.get("content")).contains(keywords))) {
				found.add(k);
			}
		}
		return page(found, num(req.get("pageNumber")));
	}

	/** Newest first, pages of PAGE_SIZE numbered from 1; count is the total of all pages. */
	private String page(List<Map<String, Object>> items, int pageNumber) {
		List<Map<String, Object>> sorted = new ArrayList<Map<String, Object>>(items);
		Collections.sort(sorted, (a, b) -> str(b.get("createTime")).compareTo(str(a.get("createTime"))));
		List<Object> data = new ArrayList<Object>();
		int from = (Math.max(pageNumber, 1) - 1) * PAGE_SIZE;
		for (int i = from; i < sorted.size() && i < from + PAGE_SIZE; i++) {
			Map<String, Object> k = sorted.get(i);
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("knowId", k.get("knowId"));
			m.put("title", k.get("title"));
			m.put("createTime", k.get("createTime"));
			data.add(m);
		}
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("count", sorted.size());
		m.put("data", data);
		return Json.write(m);
	}

	private String getKnowledge(Map<String, Object> req) {
		String knowId = str(req.get("knowId"));
		for (Object o : knowledge) {
			Map<String, Object> k = (Map<String, Object>) o;
			if (knowId.equals(k.get("knowId"))) {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("knowId", k.get("knowId"));
				m.put("title", k.get("title"));
				m.put("content", k.get("content"));
				m.put("createTime", k.get("createTime"));
				return Json.write(m);
			}
		}
		return "error";
	}

	private String getPm(String cityName) {
		Map<String, Object> c = (Map<String, Object>) pm.get(cityName == null ? "" : cityName.trim());
		if (c == null) {
			return "error";
		}
		int aqi = num(c.get("aqi"));
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("area", cityName.trim());
		m.put("aqi", aqi);
		m.put("pm2_5", c.get("pm2_5"));
		m.put("pm10", c.get("pm10"));
		m.put("quality", aqi <= 50 ? "优" : aqi <= 100 ? "良" : aqi <= 150 ? "轻度污染"
				: aqi <= 200 ? "中度污染" : aqi <= 300 ? "重度污染" : "严重污染");
		m.put("time_point", new SimpleDateFormat("yyyy-MM-dd HH:00:00").format(new java.util.Date()));
		List<Object> l = new ArrayList<Object>();
		l.add(m);
		return Json.write(l);
	}

	// ---------------------------------------------------------------- users

	private Map<String, Object> user(String userName) {
		for (Object o : users) {
			Map<String, Object> u = (Map<String, Object>) o;
			if (str(u.get("userName")).equals(userName)) {
				return u;
			}
		}
		return null;
	}

	/** A user holding this phone as name or bound phone, other than except. */
	private Map<String, Object> userByPhone(String phone, Map<String, Object> except) {
		for (Object o : users) {
			Map<String, Object> u = (Map<String, Object>) o;
			if (u != except && !phone.isEmpty() && (phone.equals(u.get("userName")) || phone.equals(u.get("phone")))) {
				return u;
			}
		}
		return null;
	}

	/** The user when the token (and type, when sent) match; null otherwise. */
	private Map<String, Object> auth(Object userName, Object type, Object token) {
		Map<String, Object> u = user(str(userName));
		if (u == null || str(token).isEmpty() || !str(token).equals(u.get("accessToken"))) {
			return null;
		}
		if (!str(type).isEmpty() && !str(type).equals(u.get("type"))) {
			return null;
		}
		return u;
	}

	private String login(Map<String, Object> req) {
		String name = str(req.get("userName"));
		Map<String, Object> u = user(name);
		if (u == null) {
			u = userByPhone(name, null);
		}
		if (u == null || !str(req.get("password")).equals(u.get("password"))) {
			return "noUser";
		}
		if (str(u.get("accessToken")).isEmpty()) {
			u.put("accessToken", UUID.randomUUID().toString());
		}
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("accessToken", u.get("accessToken"));
		m.put("userName", u.get("userName"));
		m.put("userPhone", u.get("phone"));
		m.put("userNickName", u.get("userNickName"));
		m.put("score", num(u.get("score")));
		m.put("icon", u.get("icon"));
		m.put("type", u.get("type"));
		m.put("phone", u.get("phone"));
		for (String k : new String[] {"age", "gender", "height", "weight"}) {
			m.put(k, num(u.get(k)));
		}
		for (String k : new String[] {"name", "address", "contactPhone", "code"}) {
			m.put(k, str(u.get(k)));
		}
		return Json.write(m);
	}

	/**
	 * A taken name answers hasUser, except for a third-party account of the same type, which
	 * signs in through register every time: its nickname and icon are refreshed.
	 */
	private String register(Map<String, Object> req) {
		String name = str(req.get("userName"));
		String type = str(req.get("type"));
		if (name.isEmpty()) {
			return "error";
		}
		Map<String, Object> u = user(name);
		if (u != null || ("default".equals(type) && userByPhone(name, null) != null)) {
			if (u != null && !"default".equals(type) && type.equals(u.get("type"))) {
				u.put("userNickName", str(req.get("nickName")));
				u.put("icon", str(req.get("userIcon")));
				return "success";
			}
			return "hasUser";
		}
		u = new LinkedHashMap<String, Object>();
		u.put("userName", name);
		u.put("password", str(req.get("password")));
		u.put("type", type);
		u.put("accessToken", "");
		u.put("userNickName", str(req.get("nickName")));
		u.put("phone", "default".equals(type) ? name : "");
		u.put("icon", str(req.get("userIcon")));
		u.put("score", 0L);
		u.put("records", new ArrayList<Object>());
		users.add(u);
		return "success";
	}

	private String uploadIcon(Map<String, Object> req) {
		Map<String, Object> u = auth(req.get("userName"), req.get("type"), req.get("accessToken"));
		if (u == null) {
			return "auth_fail";
		}
		u.put("icon", str(req.get("userIcon")));
		return "success";
	}

	private String editUserInfo(Map<String, Object> req) {
		Map<String, Object> u = auth(req.get("userName"), req.get("type"), req.get("accessToken"));
		if (u == null) {
			return "auth_fail";
		}
		u.put("userNickName", str(req.get("nickName")));
		for (String k : new String[] {"gender", "age", "height", "weight"}) {
			u.put(k, (long) num(req.get(k)));
		}
		return "success";
	}

	private String editUserPhone(Map<String, Object> req) {
		Map<String, Object> u = auth(req.get("userName"), req.get("type"), req.get("accessToken"));
		if (u == null) {
			return "auth_fail";
		}
		String phone = str(req.get("phone"));
		if (phone.isEmpty() || str(req.get("password")).isEmpty()) {
			return "error";
		}
		if (userByPhone(phone, u) != null) {
			return "hasUser";
		}
		u.put("phone", phone);
		u.put("password", str(req.get("password")));
		return "success";
	}

	private String resetPassword(Map<String, Object> req) {
		Map<String, Object> u = userByPhone(str(req.get("phone")), null);
		if (u == null || str(req.get("password")).isEmpty()) {
			return "error";
		}
		u.put("password", str(req.get("password")));
		return "success";
	}

	private String addSuggestion(Map<String, Object> req) {
		String content = str(req.get("content")).trim();
		if (content.isEmpty()) {
			return "error";
		}
		suggestions.add(content);
		return "success";
	}

	// ---------------------------------------------------------------- commonService

	private String commonService(Map<String, Object> req) {
		String action = str(req.get("action"));
		if ("getExchange".equals(action)) {
			return getExchange(req);
		}
		Map<String, Object> u = auth(req.get("userName"), req.get("userType"), req.get("token"));
		if (u == null) {
			return "auth_fail";
		}
		switch (action) {
		case "addScore": return addScore(u, num(req.get("type")));
		case "getUserScore": return String.valueOf(num(u.get("score")));
		case "editAddress":
			u.put("name", str(req.get("name")));
			u.put("contactPhone", str(req.get("phone")));
			u.put("code", str(req.get("code")));
			u.put("address", str(req.get("addressStr")));
			return "success";
		case "exchange": return exchange(u, str(req.get("exchangeId")));
		case "getExchangeRecord": {
			List<Object> l = new ArrayList<Object>((List<Object>) u.get("records"));
			Collections.reverse(l);
			return Json.write(l);
		}
		case "queRenShouHuo":
			for (Object o : (List<Object>) u.get("records")) {
				Map<String, Object> r = (Map<String, Object>) o;
				if (str(r.get("id")).equals(str(req.get("recordId"))) && num(r.get("status")) == 1) {
					r.put("status", 2L);
					return "success";
				}
			}
			return "error";
		default: return "error";
		}
	}

	/** Points and daily caps per type as the app's scoring rules give them. */
	static int points(int type) {
		switch (type) {
		case 1: case 8: case 9: return 5;
		case 2: case 3: return 2;
		case 4: return 10;
		case 5: case 6: case 7: case 12: case 13: return 3;
		case 10: case 11: case 14: return 1;
		default: return 0;
		}
	}

	static int dailyTimes(int type) {
		switch (type) {
		case 2: case 3: case 11: return 10;
		case 10: case 14: return 5;
		case 1: case 4: case 5: case 6: case 7: case 8: case 9: case 12: case 13: return 1;
		default: return 0;
		}
	}

	private String addScore(Map<String, Object> u, int type) {
		String key = u.get("userName") + "|" + type + "|" + LocalDate.now();
		int times = scoreTimes.containsKey(key) ? scoreTimes.get(key) : 0;
		if (times >= dailyTimes(type)) {
			return "outTimes";
		}
		scoreTimes.put(key, times + 1);
		int total = num(u.get("score")) + points(type);
		u.put("score", (long) total);
		return String.valueOf(total);
	}

	private String getExchange(Map<String, Object> req) {
		String limit = str(req.get("isLimit"));
		boolean isLimit = "true".equals(limit) || "1".equals(limit);
		List<Object> l = new ArrayList<Object>();
		for (Object o : exchanges) {
			if (Boolean.TRUE.equals(((Map<String, Object>) o).get("isLimit")) == isLimit) {
				l.add(o);
			}
		}
		return Json.write(l);
	}

	private String exchange(Map<String, Object> u, String exchangeId) {
		for (Object o : exchanges) {
			Map<String, Object> e = (Map<String, Object>) o;
			if (!exchangeId.equals(e.get("id"))) {
				continue;
			}
			int cost = num(e.get("score"));
			int score = num(u.get("score"));
			boolean expired = Boolean.TRUE.equals(e.get("isLimit"))
					&& str(e.get("endTime")).compareTo(LocalDate.now().toString()) < 0;
			if (expired || num(e.get("total")) <= 0 || score < cost) {
				return "error";
			}
			e.put("total", (long) num(e.get("total")) - 1);
			e.put("records", (long) num(e.get("records")) + 1);
			u.put("score", (long) (score - cost));
			Map<String, Object> r = new LinkedHashMap<String, Object>();
			r.put("id", "r" + (nextRecord++));
			r.put("score", cost);
			r.put("status", 0);
			r.put("reason", e.get("name"));
			r.put("orderId", "");
			r.put("orderType", "");
			r.put("exchangeTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
			((List<Object>) u.get("records")).add(r);
			return String.valueOf(score - cost);
		}
		return "error";
	}

	// ---------------------------------------------------------------- weather

	/** The weather service's answer for a city, its days dated from today; null for an unknown city (a failed answer). */
	synchronized String weather(String cityName) {
		Map<String, Object> c = (Map<String, Object>) weather.get(cityName == null ? "" : cityName.trim());
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		if (c == null) {
			return null;
		}
		LocalDate today = LocalDate.now();
		Map<String, Object> rt = (Map<String, Object>) c.get("realtime");
		Map<String, Object> w = new LinkedHashMap<String, Object>();
		w.put("temperature", rt.get("temperature"));
		w.put("humidity", rt.get("humidity"));
		w.put("info", rt.get("info"));
		w.put("img", rt.get("img"));
		Map<String, Object> wind = new LinkedHashMap<String, Object>();
		wind.put("direct", rt.get("direct"));
		wind.put("power", rt.get("power"));
		Map<String, Object> realtime = new LinkedHashMap<String, Object>();
		realtime.put("city_name", cityName.trim());
		realtime.put("date", today.toString());
		realtime.put("time", new SimpleDateFormat("HH:mm:ss").format(new java.util.Date()));
		realtime.put("week", today.getDayOfWeek().getValue() % 7);
		realtime.put("weather", w);
		realtime.put("wind", wind);
		Map<String, Object> life = new LinkedHashMap<String, Object>();
		life.put("date", today.toString());
		life.put("info", c.get("life"));
		List<Object> days = new ArrayList<Object>();
		List<Object> src = (List<Object>) c.get("days");
		for (int i = 0; i < src.size(); i++) {
			Map<String, Object> d = (Map<String, Object>) src.get(i);
			LocalDate date = today.plusDays(i);
			List<Object> day = new ArrayList<Object>((List<Object>) d.get("day"));
			day.add("05:30");
			List<Object> night = new ArrayList<Object>((List<Object>) d.get("night"));
			night.add("19:10");
			Map<String, Object> info = new LinkedHashMap<String, Object>();
			info.put("day", day);
			info.put("night", night);
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("date", date.toString());
			m.put("info", info);
			m.put("week", weekName(date.getDayOfWeek()));
			days.add(m);
		}
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("realtime", realtime);
		data.put("life", life);
		data.put("weather", days);
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("data", data);
		answer.put("reason", "successed!");
		answer.put("result", result);
		answer.put("error_code", 0);
		return Json.write(answer);
	}

	private static String weekName(DayOfWeek d) {
		return String.valueOf("一二三四五六日".charAt(d.getValue() - 1));
	}

	// ---------------------------------------------------------------- helpers

	static String str(Object o) {
		return o == null ? "" : o.toString();
	}

	/** A JSON number or a number in a string; 0 when neither. */
	static int num(Object o) {
		if (o instanceof Number) {
			return ((Number) o).intValue();
		}
		try {
			return Integer.parseInt(str(o).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
