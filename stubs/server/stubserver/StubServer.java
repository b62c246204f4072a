/*
 * A stand-in for the app's backend server (the "medical" API), for tests and local runs.
 * It implements the contract in API.md with plain JDK HTTP (com.sun.net.httpserver) and org.json:
 * state lives in memory, is seeded from stubs/server/seed.json (paths relative to the working
 * directory) and every reply is computed from that state. Files under /medical/upload/NAME come from
 * stubs/server/files/NAME (uploads are kept in memory); any other GET path gets a small HTML page:
 * the session user's feedback (medical/phone/sug/sg) or credits (train/certificate.html), else the path.
 *
 * Tests: StubServer.start(8080), reset() before each test, stop(). Alone: java stubserver.StubServer [port].
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {

	private static final Path SEED = Paths.get("stubs/server/seed.json");
	private static final Path FILES = Paths.get("stubs/server/files");
	private static final int PAGE_SIZE = 20;
	private static final Pattern API = Pattern.compile("/medical/api/1\\.[01]/(.+?)/?");
	private static final Pattern SESSION = Pattern.compile(";jsessionid=([^;?&/#]*)", Pattern.CASE_INSENSITIVE);
	private static final String[] USER_FIELDS = {"mobile", "username", "nickname", "realname", "sex", "hospital",
			"deparment", "title", "address", "cardId", "function", "education", "areaCode", "postalCode", "email", "qq"};

	private static StubServer running;

	private final HttpServer http;
	private final ExecutorService pool;

	// In-memory state, guarded by "this".
	private final Map<String, List<JSONObject>> tables = new HashMap<>();
	private JSONObject service = new JSONObject();
	private final Map<String, Integer> sessions = new HashMap<>();
	private final Map<String, String> authCodes = new HashMap<>();
	private final Map<String, byte[]> uploads = new HashMap<>();
	private final Random random = new Random();
	private int serial;
	private long lastTime;

	/** The loopback address the app's host name points at (a hosts file setting), else 127.0.0.1. */
	static InetAddress appHost() {
		try {
			InetAddress a = InetAddress.getByName("api.sample-service.example");
			if (a.isLoopbackAddress()) return a;
		} catch (IOException e) {
			// not pointed at this machine
		}
		return InetAddress.getLoopbackAddress();
	}

	/** Starts the server on the app's host address (see appHost) and port, or returns the one already running in this JVM. */
	public static synchronized StubServer start(int port) {
		if (running == null) {
			try {
				running = new StubServer(port);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return running;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		start(port);
		System.out.println("stub server on http://" + appHost().getHostAddress() + ":" + port + "/medical/api/1.0/");
		Thread.currentThread().join();
	}

	private StubServer(int port) throws IOException {
		reset();
		http = HttpServer.create(new InetSocketAddress(appHost(), port), 0);
		pool = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", this::handle);
		http.start();
	}

	public void stop() {
		synchronized (StubServer.class) {
			http.stop(0);
			pool.shutdownNow();
			if (running == this) running = null;
		}
	}

	/** Reloads the seed: every table, session, auth code and upload goes back to the start. */
	public synchronized void reset() {
		try {
			JSONObject seed = new JSONObject(new String(Files.readAllBytes(SEED), StandardCharsets.UTF_8));
			tables.clear();
			for (String key : seed.keySet()) {
				JSONArray ary = seed.optJSONArray(key);
				List<JSONObject> rows = new ArrayList<>();
				for (int i = 0; ary != null && i < ary.length(); i++) expand(ary.getJSONObject(i), rows);
				if (ary != null) tables.put(key, rows);
			}
			service = seed.optJSONObject("service") != null ? seed.optJSONObject("service") : new JSONObject();
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("cannot read the seed " + SEED.toAbsolutePath(), e);
		}
		sessions.clear();
		authCodes.clear();
		uploads.clear();
		serial = 1000;
	}

	/** A seed row with "repeat": n becomes n rows: "{i}" in texts is 1..n, each "step" key adds i*step. */
	private static void expand(JSONObject row, List<JSONObject> out) throws JSONException {
		int n = row.optInt("repeat", 0);
		if (n <= 0) {
			out.add(row);
			return;
		}
		JSONObject step = row.optJSONObject("step");
		for (int i = 1; i <= n; i++) {
			JSONObject copy = new JSONObject();
			for (String k : row.keySet()) {
				Object v = row.get(k);
				if (k.equals("repeat") || k.equals("step")) continue;
				if (v instanceof String) v = ((String) v).replace("{i}", "" + i);
				if (step != null && step.has(k)) v = row.getLong(k) + i * step.getLong(k);
				copy.put(k, v instanceof JSONArray ? new JSONArray(v.toString()) : v);
			}
			out.add(copy);
		}
	}

	// ------------------------------------------------------------------ HTTP

	private static final class Upload {
		final String name;
		final byte[] bytes;

		Upload(String name, byte[] bytes) {
			this.name = name;
			this.bytes = bytes;
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String full = ex.getRequestURI().getRawPath();
			if (ex.getRequestURI().getRawQuery() != null) full += "?" + ex.getRequestURI().getRawQuery();
			// The session may sit anywhere: "x;jsessionid=S?a=1" or "x?a=1;jsessionid=S".
			String sid = null;
			Matcher m = SESSION.matcher(full);
			while (m.find()) sid = m.group(1);
			full = m.replaceAll("");
			int q = full.indexOf('?');
			String path = URLDecoder.decode(q < 0 ? full : full.substring(0, q), "UTF-8");
			Map<String, String> params = new HashMap<>();
			if (q >= 0) parseForm(full.substring(q + 1), params);
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			Upload upload = null;
			if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
				upload = parseMultipart(body, type, params);
			} else {
				parseForm(new String(body, StandardCharsets.UTF_8), params);
			}
			String host = ex.getRequestHeaders().getFirst("Host");
			String base = "http://" + (host != null ? host : "127.0.0.1:" + http.getAddress().getPort());

			Matcher api = API.matcher(path);
			if (api.matches()) {
				JSONObject reply;
				synchronized (this) {
					reply = api(api.group(1), params, sid, upload, base);
				}
				send(ex, 200, "application/json;charset=UTF-8", reply.toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/medical/upload/")) {
				serveFile(ex, path.substring("/medical/upload/".length()));
			} else {
				String page;
				synchronized (this) {
					page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>page</title></head><body>"
							+ webPage(path, params, sid) + "</body></html>";
				}
				send(ex, 200, "text/html;charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			ex.close(); // the client went away
		} catch (Exception e) {
			e.printStackTrace();
			if (ex.getResponseCode() < 0) {
				send(ex, 500, "text/plain;charset=UTF-8", ("stub server error: " + e).getBytes(StandardCharsets.UTF_8));
			} else {
				ex.close();
			}
		}
	}

	private void serveFile(HttpExchange ex, String name) throws IOException {
		byte[] bytes = null;
		if (name.startsWith("consultation/")) {
			synchronized (this) {
				bytes = uploads.get(name.substring("consultation/".length()));
			}
		} else if (!name.contains("..") && !name.contains("/") && Files.isRegularFile(FILES.resolve(name))) {
			bytes = Files.readAllBytes(FILES.resolve(name));
		}
		if (bytes == null) {
			send(ex, 404, "text/plain;charset=UTF-8", ("not found: " + name).getBytes(StandardCharsets.UTF_8));
			return;
		}
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		Map<String, String> types = Map.of("png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg",
				"pdf", "application/pdf", "doc", "application/msword", "xls", "application/vnd.ms-excel",
				"ppt", "application/vnd.ms-powerpoint", "mp4", "video/mp4", "avi", "video/x-msvideo",
				"apk", "application/vnd.android.package-archive");
		send(ex, 200, types.getOrDefault(ext, "application/octet-stream"), bytes);
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
		if (head) ex.getResponseHeaders().set("Content-Length", "" + body.length);
		ex.sendResponseHeaders(code, head ? -1 : body.length); // every body here is non-empty
		if (!head) {
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		}
		ex.close();
	}

	private static void parseForm(String s, Map<String, String> out) throws IOException {
		for (String kv : s.split("&")) {
			if (kv.isEmpty()) continue;
			int i = kv.indexOf('=');
			out.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"),
					i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
		}
	}

	/** Minimal multipart/form-data: plain fields go to params, the first part with a filename is returned. */
	private static Upload parseMultipart(byte[] body, String type, Map<String, String> params) {
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE).matcher(type);
		if (!b.find()) return null;
		byte[] delim = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		byte[] next = ("\r\n--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		Upload first = null;
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) break;
			start += 2; // CRLF after the delimiter
			int end = indexOf(body, next, start);
			int headEnd = indexOf(body, blank, start);
			if (end < 0 || headEnd < 0 || headEnd > end) break;
			String headers = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(body, headEnd + 4, end);
			Matcher name = Pattern.compile(";\\s*name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE).matcher(headers);
			Matcher file = Pattern.compile("filename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE).matcher(headers);
			if (file.find()) {
				if (first == null) first = new Upload(file.group(1), content);
			} else if (name.find()) {
				params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
			}
			pos = end + 2;
		}
		return first;
	}

	private static int indexOf(byte[] data, byte[] pat, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - pat.length; i++) {
			for (int j = 0; j < pat.length; j++) if (data[i + j] != pat[j]) continue outer;
			return i;
		}
		return -1;
	}

	private static String para(String text) {
		return "<p>" + text.replace("&", "&amp;").replace("<", "&lt;") + "</p>";
	}

	/** A WebView page's body: the session user's feedback or credit for a training (API.md), else the path. */
	private String webPage(String path, Map<String, String> p, String sid) {
		boolean feedback = path.equals("/medical/phone/sug/sg");
		if (!feedback && !path.equals("/medical/phone/train/certificate.html")) return para(path);
		Integer uid = sid == null ? null : sessions.get(sid);
		if (uid == null) return para("会话已失效，请重新登录");
		StringBuilder out = new StringBuilder();
		if (feedback) {
			List<JSONObject> mine = where("suggestions", x -> x.optInt("uid") == uid);
			mine.sort(newestFirst("createTime"));
			for (JSONObject x : mine) out.append(para(x.optString("content")));
			return out.length() > 0 ? out.toString() : para("暂无反馈");
		}
		JSONObject t = find("trainings", "trainNo", p.get("train_no"));
		for (JSONObject c : where("credits", x -> x.optInt("uid") == uid && t != null
				&& x.optString("trainName").equals(t.optString("trainName"))))
			out.append(para(c.optString("trainName") + " 学分: " + c.optInt("credit")));
		return out.length() > 0 ? out.toString() : para("该培训暂无学分");
	}

	// ------------------------------------------------------------------ replies

	private static JSONObject reply(boolean success, int errorCode, String errorMsg, JSONArray data) throws JSONException {
		return new JSONObject().put("success", success).put("errorCode", errorCode).put("errorMsg", errorMsg)
				.put("data", data != null ? data : new JSONArray());
	}

	private static JSONObject ok(JSONArray data) throws JSONException {
		return reply(true, 0, "", data);
	}

	private static JSONObject ok(JSONObject row) throws JSONException {
		return ok(new JSONArray().put(row));
	}

	private static JSONObject fail(String msg) throws JSONException {
		return reply(false, 0, msg, null);
	}

	/** A copy of the given keys of a row; hrefs stored as "/..." become absolute URLs on this server. */
	private static JSONObject pick(JSONObject row, String base, String... keys) throws JSONException {
		JSONObject out = new JSONObject();
		for (String k : keys) {
			Object v = row.opt(k);
			if (v instanceof String && k.toLowerCase().endsWith("href")) v = abs(base, (String) v);
			if (v != null) out.put(k, v);
		}
		return out;
	}

	private static String abs(String base, String href) {
		return href.startsWith("/") ? base + href : href;
	}

	/** Rows of one page; page numbers start at "first" (1, or 0 for the common questions). */
	private static JSONArray page(List<JSONObject> rows, Map<String, String> p, int first) {
		int page = Math.max(num(p.get("page_number"), first) - first, 0);
		JSONArray out = new JSONArray();
		for (int i = page * PAGE_SIZE; i < rows.size() && i < (page + 1) * PAGE_SIZE; i++) out.put(rows.get(i));
		return out;
	}

	private static int num(String s, int dflt) {
		try {
			return s == null || s.trim().isEmpty() ? dflt : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	private static boolean empty(String s) {
		return s == null || s.trim().isEmpty();
	}

	private List<JSONObject> rows(String table) {
		return tables.computeIfAbsent(table, k -> new ArrayList<>());
	}

	private List<JSONObject> where(String table, Predicate<JSONObject> test) {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject r : rows(table)) if (test.test(r)) out.add(r);
		return out;
	}

	private JSONObject find(String table, String key, Object value) {
		for (JSONObject r : rows(table)) if (r.has(key) && String.valueOf(r.opt(key)).equals(String.valueOf(value))) return r;
		return null;
	}

	private String name(String table, int id) {
		JSONObject r = find(table, "id", id);
		return r == null ? "" : r.optString("name");
	}

	private long now() {
		lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
		return lastTime;
	}

	/** The departmentId filter: -1, 0 or absent is all; a top-level id also matches its sub-departments. */
	private boolean inDepartment(JSONObject row, Map<String, String> p) {
		int want = num(p.get("departmentId"), -1);
		if (want <= 0) return true;
		int dep = row.optInt("departmentId", row.optInt("deparment"));
		JSONObject d = find("departments", "id", dep);
		return dep == want || (d != null && d.optInt("pid") == want);
	}

	private boolean inTrain(JSONObject row, Map<String, String> p) {
		return empty(p.get("train_no")) || p.get("train_no").equals(row.optString("trainNo"));
	}

	private static Comparator<JSONObject> newestFirst(String key) {
		return (a, b) -> Long.compare(b.optLong(key), a.optLong(key));
	}

	// ------------------------------------------------------------------ endpoints

	private JSONObject api(String ep, Map<String, String> p, String sid, Upload upload, String base) throws JSONException {
		Integer uid = sid == null ? null : sessions.get(sid);
		JSONObject me = uid == null ? null : find("users", "id", uid);
		switch (ep) { // endpoints that need no session
		case "user/login":
			return login(p);
		case "department/get_department":
			return ok(new JSONArray(rows("departments")));
		case "user/get_title":
			return ok(new JSONArray(rows("titles")));
		case "user/get_auth_code": {
			if (empty(p.get("mobile"))) return fail("请输入手机号");
			String code = String.format("%06d", random.nextInt(1000000));
			authCodes.put(p.get("mobile").trim(), code);
			return ok(new JSONObject().put("authcode", code));
		}
		case "user/regist":
			return regist(p);
		case "user/reset_pwd": {
			JSONObject u = empty(p.get("mobile")) ? null : find("users", "mobile", p.get("mobile").trim());
			if (u == null) return fail("该手机号未注册");
			if (empty(p.get("pwd"))) return fail("请输入新密码");
			u.put("password", p.get("pwd"));
			return ok(new JSONArray());
		}
		case "user/get_user":
			if (empty(p.get("uid"))) {
				JSONObject u = empty(p.get("mobile")) ? null : find("users", "mobile", p.get("mobile").trim());
				return u == null ? fail("该手机号未注册") : ok(new JSONArray());
			}
			break;
		default:
		}
		if (me == null) return reply(true, 1, "会话已失效，请重新登录", null);
		int myId = me.getInt("id");

		switch (ep) { // session endpoints (S)
		case "user/get_user": {
			JSONObject u = find("users", "id", num(p.get("uid"), -1));
			if (u == null) return fail("用户不存在");
			return ok(pick(u, base, "realname", "hospital", "sex")
					.put("deparmentStr", name("departments", u.optInt("deparment")))
					.put("titleStr", name("titles", u.optInt("title"))));
		}
		case "user/modify_user":
			return modifyUser(me, p, base);
		case "user/getMyCredit": {
			List<JSONObject> mine = where("credits", c -> c.optInt("uid") == myId);
			mine.sort(newestFirst("trainTime"));
			int one = 0, two = 0;
			JSONArray data = new JSONArray();
			for (JSONObject c : mine) {
				if (c.optInt("creditType") == 1) one += c.optInt("credit");
				else if (c.optInt("creditType") == 2) two += c.optInt("credit");
				data.put(pick(c, base, "trainTime", "trainName", "credit", "creditType"));
			}
			return ok(data).put("allCredit", one + two).put("oneCredit", one).put("twoCredit", two);
		}
		case "advertisement/getad": {
			JSONArray data = new JSONArray();
			for (JSONObject a : where("ads", a -> a.optInt("type") == num(p.get("type"), 1)))
				data.put(pick(a, base, "adName", "href", "imageHref"));
			return ok(data);
		}
		case "train/newtrainlist": {
			List<JSONObject> list = where("trainings", t -> t.optInt("status") != 3);
			list.sort(newestFirst("startTime"));
			List<JSONObject> out = new ArrayList<>();
			for (JSONObject t : list) out.add(train(t, null, base));
			return ok(page(out, p, 1));
		}
		case "train/trainlist": {
			List<JSONObject> out = new ArrayList<>();
			for (JSONObject r : where("registrations", r -> r.optInt("uid") == myId)) {
				JSONObject t = find("trainings", "trainNo", r.optString("trainNo"));
				if (t != null) out.add(train(t, r, base));
			}
			out.sort(newestFirst("startTime"));
			return ok(page(out, p, 1));
		}
		case "train/cancle_train": {
			JSONObject r = registration(myId, p.get("train_no"));
			if (r == null) return fail("您没有报名该培训");
			rows("registrations").remove(r);
			return ok(new JSONArray());
		}
		case "train/checkin": {
			JSONObject r = registration(myId, p.get("train_no"));
			JSONObject t = r == null ? null : find("trainings", "trainNo", r.optString("trainNo"));
			if (r == null || t == null) return fail("您没有报名该培训");
			int status = r.optInt("user_status");
			if (status == 4) return fail("您已签到");
			if (status == 1) return fail("报名审核中，不能签到");
			if (status != 2) return fail("报名未通过或培训已结束，不能签到");
			if (t.optInt("status") == 3) return fail("培训已结束，不能签到");
			r.put("user_status", 4);
			return ok(train(t, r, base));
		}
		case "datum/get_datum_list": {
			List<JSONObject> list = where("materials", d -> d.optInt("type") == num(p.get("type"), 1)
					&& inTrain(d, p) && inDepartment(d, p));
			list.sort(newestFirst("createTime"));
			List<JSONObject> out = new ArrayList<>();
			for (JSONObject d : list)
				out.add(pick(d, base, "datumNo", "datumName", "datumInfo", "createTime", "type", "fileType",
						"datunHref", "loadTimes", "priceNum"));
			return ok(page(out, p, 1));
		}
		case "datum/add_priceNum": {
			JSONObject d = find("materials", "datumNo", p.get("datum_no"));
			if (d == null) return fail("资料不存在");
			d.put("priceNum", d.optInt("priceNum") + 1);
			return ok(pick(d, base, "datumNo", "priceNum"));
		}
		case "survey/get_survey_list":
		case "survey/get_my_survey": {
			boolean mine = ep.endsWith("get_my_survey");
			List<JSONObject> list = where("surveys", s -> inTrain(s, p) && inDepartment(s, p)
					&& (!mine || !where("shares", x -> x.optInt("uid") == myId
							&& x.optString("surveyNo").equals(s.optString("surveyNo"))).isEmpty()));
			list.sort(newestFirst("createTime"));
			List<JSONObject> out = new ArrayList<>();
			for (JSONObject s : list)
				out.add(pick(s, base, "surveyNo", "surveyName", "createTime", "surveyObject", "surveyHref", "loadTimes")
						.put("departmentName", name("departments", s.optInt("departmentId"))));
			return ok(page(out, p, 1));
		}
		case "survey/survey_user": {
			JSONObject s = find("surveys", "surveyNo", p.get("survey_no"));
			if (s == null) return fail("问卷不存在");
			if (where("shares", x -> x.optInt("uid") == myId && x.optString("surveyNo").equals(s.optString("surveyNo"))).isEmpty())
				rows("shares").add(new JSONObject().put("uid", myId).put("surveyNo", s.optString("surveyNo")));
			s.put("loadTimes", s.optInt("loadTimes") + 1);
			return ok(pick(s, base, "surveyNo", "loadTimes"));
		}
		case "expert/get_expert_list": {
			List<JSONObject> out = new ArrayList<>();
			for (JSONObject e : where("experts", e -> inTrain(e, p) && inDepartment(e, p)))
				out.add(pick(e, base, "realname", "logoHref", "fileHref", "bak", "hospital")
						.put("titleStr", name("titles", e.optInt("title")))
						.put("departmentStr", name("departments", e.optInt("departmentId"))));
			return ok(page(out, p, 1));
		}
		case "consultation/get_consultation_list": {
			int type = num(p.get("type"), 0);
			List<JSONObject> out = new ArrayList<>();
			for (JSONObject c : rows("consultations")) {
				JSONObject row = consultation(c, myId, base);
				if ((type == 1 && c.optInt("createId") != myId) || (type == 2 && row.getInt("isAttention") != 1)
						|| (type == 3 && row.getInt("isConsultation") != 1)) continue;
				out.add(row);
			}
			out.sort(newestFirst("updateTime"));
			return ok(page(out, p, 1));
		}
		case "consultation/upload": {
			if (upload == null || upload.bytes.length == 0) return fail("没有收到文件");
			String ext = upload.name.matches(".*\\.[A-Za-z0-9]{1,5}") ? upload.name.substring(upload.name.lastIndexOf('.')) : ".jpg";
			String name = "u" + (++serial) + ext.toLowerCase();
			uploads.put(name, upload.bytes);
			return ok(new JSONObject().put("href", base + "/medical/upload/consultation/" + name));
		}
		case "consultation/new_consultation": {
			if (empty(p.get("c_title")) || empty(p.get("c_content"))) return fail("请输入会诊主题和详细描述");
			JSONArray hrefs = new JSONArray();
			for (String h : p.getOrDefault("file_paths", "").split(",")) if (!h.trim().isEmpty()) hrefs.put(h.trim());
			JSONObject c = new JSONObject().put("cNo", "C" + (++serial)).put("cTitle", p.get("c_title"))
					.put("cContent", p.get("c_content")).put("createId", myId).put("cType", num(p.get("c_type"), 1))
					.put("cLabel", num(p.get("c_label"), 1)).put("departmentId", num(p.get("departmentid"), 0))
					.put("hrefs", hrefs).put("createTime", now());
			rows("consultations").add(c);
			return ok(consultation(c, myId, base));
		}
		case "consultation/get_reply_list": {
			if (find("consultations", "cNo", p.get("c_no")) == null) return fail("会诊不存在");
			List<JSONObject> list = where("replies", r -> r.optString("cNo").equals(p.get("c_no")));
			list.sort(newestFirst("createTime").reversed());
			List<JSONObject> out = new ArrayList<>();
			for (JSONObject r : list) out.add(replyOut(r));
			return ok(page(out, p, 1));
		}
		case "consultation/new_reply": {
			if (find("consultations", "cNo", p.get("c_no")) == null) return fail("会诊不存在");
			if (empty(p.get("content"))) return fail("回复内容不能为空");
			JSONObject r = new JSONObject().put("cNo", p.get("c_no")).put("createId", myId)
					.put("content", p.get("content")).put("createTime", now());
			rows("replies").add(r);
			return ok(replyOut(r));
		}
		case "suggestion/get_com_suggestion":
			return ok(page(rows("questions"), p, 0));
		case "suggestion/newSuggestion": {
			if (empty(p.get("content"))) return fail("内容不能为空");
			rows("suggestions").add(new JSONObject().put("uid", myId).put("content", p.get("content")).put("createTime", now()));
			return ok(new JSONArray());
		}
		case "version/getVersion": {
			JSONObject latest = null;
			for (JSONObject v : rows("versions"))
				if (latest == null || v.optInt("versionCode") > latest.optInt("versionCode")) latest = v;
			if (latest == null || latest.optInt("versionCode") <= num(p.get("version"), 0)) return fail("已是最新版本");
			return ok(pick(latest, base, "versionCode", "versionName", "softHref"));
		}
		default:
			return fail("未知接口: " + ep);
		}
	}

	private JSONObject login(Map<String, String> p) throws JSONException {
		String name = p.getOrDefault("username", "").trim();
		JSONObject u = null;
		for (JSONObject r : rows("users"))
			if (!name.isEmpty() && (name.equals(r.optString("username")) || name.equals(r.optString("mobile")))) u = r;
		if (u == null || !u.optString("password").equals(p.get("password"))) return fail("用户名或密码错误");
		String sid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		sessions.put(sid, u.getInt("id"));
		return ok(userOut(u)).put("jsessionid", sid);
	}

	private JSONObject userOut(JSONObject u) throws JSONException {
		JSONObject out = new JSONObject(u.toString());
		out.remove("password");
		for (String k : service.keySet()) out.put(k, service.get(k));
		return out;
	}

	private JSONObject regist(Map<String, String> p) throws JSONException {
		String mobile = p.getOrDefault("mobile", "").trim();
		if (mobile.isEmpty() || empty(p.get("pwd"))) return fail("请输入手机号和密码");
		if (empty(p.get("real_name"))) return fail("请输入姓名");
		if (find("users", "mobile", mobile) != null || find("users", "username", mobile) != null) return fail("该手机号已经注册");
		int id = 0;
		for (JSONObject r : rows("users")) id = Math.max(id, r.optInt("id"));
		JSONObject u = new JSONObject().put("id", id + 1).put("password", p.get("pwd")).put("userType", 1);
		for (String k : USER_FIELDS) u.put(k, p.getOrDefault(k, "").trim());
		u.put("username", mobile).put("mobile", mobile).put("realname", p.get("real_name").trim())
				.put("sex", num(p.get("sex"), 1)).put("deparment", num(p.get("deparment"), 0)).put("title", num(p.get("title"), 0));
		rows("users").add(u);
		authCodes.remove(mobile);
		return ok(userOut(u));
	}

	private JSONObject modifyUser(JSONObject me, Map<String, String> p, String base) throws JSONException {
		String mobile = p.get("mobile");
		if (!empty(mobile)) {
			JSONObject other = find("users", "mobile", mobile.trim());
			if (other != null && other != me) return fail("该手机号已被其他用户使用");
		}
		for (String k : USER_FIELDS) {
			if (!p.containsKey(k)) continue;
			boolean number = k.equals("sex") || k.equals("deparment") || k.equals("title");
			me.put(k, number ? (Object) num(p.get(k), me.optInt(k)) : p.get(k).trim());
		}
		if (!empty(p.get("pwd"))) me.put("password", p.get("pwd"));
		return ok(userOut(me));
	}

	private JSONObject registration(int uid, String trainNo) {
		for (JSONObject r : rows("registrations"))
			if (r.optInt("uid") == uid && r.optString("trainNo").equals(trainNo)) return r;
		return null;
	}

	/** A training row; with a registration it also carries the user's status, certificate and place. */
	private JSONObject train(JSONObject t, JSONObject reg, String base) throws JSONException {
		String no = t.optString("trainNo");
		JSONObject out = pick(t, base, "trainNo", "trainName", "trainBak", "startTime", "status")
				.put("trainHref", base + "/medical/phone/train/detail.html?train_no=" + no);
		if (reg != null) {
			out.put("user_status", reg.optInt("user_status"))
					.put("certificateHref", base + "/medical/phone/train/certificate.html?train_no=" + no)
					.put("baiduCoordinateX", t.opt("baiduCoordinateX")).put("baiduCoordinateY", t.opt("baiduCoordinateY"));
		}
		return out;
	}

	/** A consultation row as the list shows it; counts and flags follow its replies. */
	private JSONObject consultation(JSONObject c, int myId, String base) throws JSONException {
		String cNo = c.optString("cNo");
		int createId = c.optInt("createId");
		int expertNum = 0, originNum = 0, doctorNum = 0, attention = 0;
		long update = c.optLong("createTime");
		for (JSONObject r : where("replies", r -> r.optString("cNo").equals(cNo))) {
			int by = r.optInt("createId");
			JSONObject u = find("users", "id", by);
			if (u != null && u.optInt("userType") == 2) expertNum++;
			else if (by == createId) originNum++;
			else doctorNum++;
			if (by == myId) attention = 1;
			update = Math.max(update, r.optLong("createTime"));
		}
		JSONArray hrefs = new JSONArray();
		JSONArray stored = c.optJSONArray("hrefs");
		for (int i = 0; stored != null && i < stored.length(); i++) hrefs.put(abs(base, stored.optString(i)));
		JSONObject creator = find("users", "id", createId);
		return pick(c, base, "cNo", "cTitle", "cContent", "createId", "cType", "createTime")
				.put("createName", creator == null ? "" : creator.optString("realname")).put("cIcon", "")
				.put("hrefs", hrefs).put("updateTime", update).put("expertNum", expertNum).put("originNum", originNum)
				.put("doctorNum", doctorNum).put("isAttention", attention).put("isConsultation", expertNum > 0 ? 1 : 0);
	}

	private JSONObject replyOut(JSONObject r) throws JSONException {
		JSONObject u = find("users", "id", r.optInt("createId"));
		return new JSONObject().put("content", r.optString("content")).put("createId", r.optInt("createId"))
				.put("createName", u == null ? "" : u.optString("realname")).put("createTime", r.optLong("createTime"))
				.put("userType", u == null ? 1 : u.optInt("userType", 1));
	}
}
