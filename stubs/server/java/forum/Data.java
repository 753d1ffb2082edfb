/* Part of the forum API stand-in (stubs/server): the in-memory store. Tables of rows (maps), loaded from the seed files
 * in stubs/server/seed (each a JSON object of table name to rows) and changed by the actions; accounts and sessions;
 * uploaded files. */
package forum;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Data {
	private final Map<String, List<Map<String, Object>>> tables = new HashMap<String, List<Map<String, Object>>>();
	private final Map<String, Integer> lastIds = new HashMap<String, Integer>();
	final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final SecureRandom random = new SecureRandom();
	String baseUrl;

	@SuppressWarnings("unchecked")
	Data(File seedDir) throws IOException {
		File[] seeds = seedDir.listFiles();
		if (seeds == null) {
			throw new IOException("no seed folder " + seedDir);
		}
		Arrays.sort(seeds);
		for (File seed : seeds) {
			if (seed.getName().endsWith(".json")) {
				Map<String, Object> content = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8));
				for (Map.Entry<String, Object> e : content.entrySet()) {
					for (Object row : (List<Object>) e.getValue()) {
						table(e.getKey()).add(new LinkedHashMap<String, Object>((Map<String, Object>) row));
					}
				}
			}
		}
	}

	public List<Map<String, Object>> table(String name) {
		List<Map<String, Object>> table = tables.get(name);
		if (table == null) {
			table = new ArrayList<Map<String, Object>>();
			tables.put(name, table);
		}
		return table;
	}

	/** Adds the row with the next free f_id and returns it. */
	public Map<String, Object> insert(String name, Map<String, Object> row) {
		Integer last = lastIds.get(name);
		if (last == null) {
			last = 0;
			for (Map<String, Object> r : table(name)) {
				last = Math.max(last, number(r.get("f_id")));
			}
		}
		lastIds.put(name, last + 1);
		Map<String, Object> stored = new LinkedHashMap<String, Object>();
		stored.put("f_id", last + 1);
		stored.putAll(row);
		table(name).add(stored);
		return stored;
	}

	/** The first row whose field equals the value (compared as text), or null. */
	public Map<String, Object> find(String name, String key, Object value) {
		for (Map<String, Object> row : table(name)) {
			if (same(row.get(key), value)) {
				return row;
			}
		}
		return null;
	}

	/** The rows whose field equals the value (compared as text), in table order. */
	public List<Map<String, Object>> where(String name, String key, Object value) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> row : table(name)) {
			if (same(row.get(key), value)) {
				rows.add(row);
			}
		}
		return rows;
	}

	public static boolean same(Object a, Object b) {
		return String.valueOf(a).equals(String.valueOf(b));
	}

	public static int number(Object value) {
		try {
			return value == null ? 0 : Integer.parseInt(value.toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static int now() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	public String token() {
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
	}

	public String digits(int n) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < n; i++) {
			s.append(random.nextInt(10));
		}
		return s.toString();
	}

	/** Adds an account with its profile, baby and contact details empty, and returns its row (table users). */
	public Map<String, Object> newUser(String name, String password) {
		Map<String, Object> user = insert("users", row("f_loginname", name, "f_password", password, "f_phone", "", "f_avatar", "",
				"f_sex", "1", "f_birth", "", "f_province", 0, "f_city", 0, "f_hide_city", 0, "f_status", "4", "f_name", "",
				"f_fortune", 0, "f_regtime", now()));
		user.put("f_user_id", user.get("f_id"));
		user.put("baby", row("f_babybirth", "", "f_baby", row("name", "", "sex", "", "note", "")));
		user.put("contact", row("f_name", "", "f_address", "", "f_phone", "", "f_qq", "", "f_msn", ""));
		return user;
	}

	/** Books points to the user (negative to take them) in the ledger (table jifen) and returns the new balance (f_fortune). */
	public int addPoints(Map<String, Object> user, int points, String reason) {
		int balance = number(user.get("f_fortune")) + points;
		user.put("f_fortune", balance);
		insert("jifen", row("f_uid", user.get("f_id"), "f_score", points, "f_reason", reason, "f_timefield", now()));
		return balance;
	}

	/** Gives the user a new session and returns the answer keys the app stores: sid, uid, code, btime. */
	public Map<String, Object> login(Map<String, Object> user) {
		Map<String, Object> session = new LinkedHashMap<String, Object>();
		session.put("sid", token());
		session.put("uid", user.get("f_id"));
		session.put("code", token());
		session.put("btime", now());
		user.put("session", session);
		return answer(session);
	}

	/** The user whose session the request carries (userid or uid, sid, code, btime), else refused. */
	@SuppressWarnings("unchecked")
	public Map<String, Object> auth(Req r) {
		String uid = r.has("userid") ? r.str("userid") : r.str("uid");
		Map<String, Object> user = find("users", "f_id", uid);
		Map<String, Object> session = user == null ? null : (Map<String, Object>) user.get("session");
		if (session == null || !same(session.get("sid"), r.str("sid")) || !same(session.get("code"), r.str("code"))
				|| !same(session.get("btime"), r.str("btime"))) {
			throw new Refused(-1, "登录已失效，请重新登录");
		}
		return user;
	}

	/** The answer for an authenticated action: error 0 and the session echoed back. */
	@SuppressWarnings("unchecked")
	public Map<String, Object> answer(Map<String, Object> user, Object... keysAndValues) {
		Map<String, Object> answer = answer(keysAndValues);
		answer.putAll((Map<String, Object>) user.get("session"));
		return answer;
	}

	/** {"error":0,"msg":"", k1: v1, ...} */
	public static Map<String, Object> answer(Object... keysAndValues) {
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("error", 0);
		answer.put("msg", "");
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			answer.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return answer;
	}

	public static Map<String, Object> answer(Map<String, Object> keys) {
		Map<String, Object> answer = answer();
		answer.putAll(keys);
		return answer;
	}

	public static Map<String, Object> row(Object... keysAndValues) {
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			row.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return row;
	}

	/** Page `page` (0-based) of `size` rows. */
	public static <T> List<T> page(List<T> rows, int page, int size) {
		int from = Math.max(0, page) * size;
		return new ArrayList<T>(rows.subList(Math.min(from, rows.size()), Math.min(from + size, rows.size())));
	}

	/** How many pages of `size` the rows fill (at least 1). */
	public static int pages(List<?> rows, int size) {
		return Math.max(1, (rows.size() + size - 1) / size);
	}

	/** Keeps an uploaded file and returns the address it is served at. */
	public String storeFile(byte[] content, String fileName) {
		String ext = fileName != null && fileName.lastIndexOf('.') > 0 ? fileName.substring(fileName.lastIndexOf('.')) : "";
		String name = token() + ext;
		files.put(name, content);
		return baseUrl + "/files/" + name;
	}
}
