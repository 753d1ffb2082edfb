/* The forum API stand-in (stubs/server): the forum's HTTP API can't be had, so this plain-JDK server answers the app.
 * It binds 127.0.0.1 on the port given as its first argument (default 8421), reads its seed data from the folder given
 * as the second (default stubs/server/seed), keeps everything in memory, and answers GET/POST /api?action=<action>[&k=v...]
 * with JSON. The action is the text before the first '&'; the query's other fields and the multipart or urlencoded
 * form fields are merged (non-empty form values win). Uploaded files are served back at /files/<name>. */
package forum;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class ForumServer {
	public static final int DEFAULT_PORT = 8421;

	public interface Action {
		Object handle(Req r) throws Exception;
	}

	private final Map<String, Action> actions = new HashMap<String, Action>();
	private final HttpServer http;
	private final File seedDir;
	public volatile Data data;

	public ForumServer(int port, File seedDir) throws IOException {
		this.seedDir = seedDir;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::exchange);
		reset();
		StartActions.register(this);
		AccountActions.register(this);
		ForumActions.register(this);
		UserCenterActions.register(this);
		PointsActions.register(this);
		RecommendActions.register(this);
		SettingsActions.register(this);
		MediaActions.register(this);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		File seeds = new File(args.length > 1 ? args[1] : "stubs/server/seed");
		new ForumServer(port, seeds).start();
		System.out.println("forum stand-in server on http://127.0.0.1:" + port + "/api?action=");
	}

	public void start() {
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	/** Forgets everything but the seed data. */
	public void reset() throws IOException {
		Data fresh = new Data(seedDir);
		fresh.baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
		data = fresh;
	}

	public void on(String action, Action handler) {
		actions.put(action, handler);
	}

	/** The handler registered for the action, or null; an area that answers another shape of it wraps this one. */
	public Action action(String action) {
		return actions.get(action);
	}

	private void exchange(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/files/")) {
				byte[] content = file(path.substring("/files/".length()));
				reply(ex, content == null ? 404 : 200, content == null ? new byte[0] : content, "application/octet-stream");
				return;
			}
			Req r = request(ex);
			Action action = actions.get(r.action);
			if (action == null) {
				System.out.println("unknown action: " + r);
				reply(ex, 404, ("unknown action " + r.action).getBytes(StandardCharsets.UTF_8), "text/plain");
				return;
			}
			Object answer;
			try {
				synchronized (this) {
					answer = action.handle(r);
				}
			} catch (Refused e) {
				answer = Data.answer("error", e.error, "msg", e.getMessage());
			}
			String text = answer instanceof String ? (String) answer : Json.write(answer);
			System.out.println(r + " -> " + text);
			reply(ex, 200, text.getBytes(StandardCharsets.UTF_8), answer instanceof String ? "text/plain; charset=utf-8" : "application/json; charset=utf-8");
		} catch (Exception e) {
			e.printStackTrace();
			reply(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
		}
	}

	private byte[] file(String name) throws IOException {
		byte[] content = data.files.get(name);
		File shipped = new File(new File(seedDir.getParentFile(), "files"), name);
		if (content == null && !name.contains("..") && shipped.isFile()) {
			content = Files.readAllBytes(shipped.toPath());
		}
		return content;
	}

	private static void reply(HttpExchange ex, int status, byte[] body, String type) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static Req request(HttpExchange ex) throws IOException {
		String query = ex.getRequestURI().getRawQuery();
		query = query == null ? "" : query;
		String[] pairs = query.split("&");
		String first = pairs[0];
		Req r = new Req(decode(first.contains("=") ? first.substring(first.indexOf('=') + 1) : first));
		for (int i = 1; i < pairs.length; i++) {
			int eq = pairs[i].indexOf('=');
			if (eq > 0) {
				r.params.put(decode(pairs[i].substring(0, eq)), decode(pairs[i].substring(eq + 1)));
			} else if (pairs[i].length() > 0) {
				r.params.put(decode(pairs[i]), "");
			}
		}
		byte[] body = readAll(ex.getRequestBody());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		Map<String, String> form = new HashMap<String, String>();
		if (type != null && type.startsWith("multipart/form-data")) {
			multipart(body, type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim(), r, form);
		} else if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0 && !form.containsKey(decode(pair.substring(0, eq)))) {
					form.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
				}
			}
		}
		for (Map.Entry<String, String> e : form.entrySet()) {
			if (!e.getValue().isEmpty() || !r.params.containsKey(e.getKey())) {
				r.params.put(e.getKey(), e.getValue());
			}
		}
		return r;
	}

	private static void multipart(byte[] body, String boundary, Req r, Map<String, String> form) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String delimiter = "--" + boundary;
		for (String part : text.split(java.util.regex.Pattern.quote(delimiter))) {
			int split = part.indexOf("\r\n\r\n");
			if (split < 0) {
				continue;
			}
			String headers = part.substring(0, split);
			String content = part.substring(split + 4);
			if (content.endsWith("\r\n")) {
				content = content.substring(0, content.length() - 2);
			}
			String name = attribute(headers, "name");
			String fileName = attribute(headers, "filename");
			if (name == null) {
				continue;
			}
			byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
			if (fileName != null) {
				r.files.put(name, bytes);
				r.fileNames.put(name, fileName);
			} else {
				String value = new String(bytes, StandardCharsets.UTF_8);
				if (!form.containsKey(name) || form.get(name).isEmpty()) {
					form.put(name, value);
				}
			}
		}
	}

	private static String attribute(String headers, String key) {
		int at = headers.indexOf(" " + key + "=\"");
		if (at < 0) {
			at = headers.indexOf(";" + key + "=\"");
		}
		if (at < 0) {
			return null;
		}
		int start = at + key.length() + 3;
		return headers.substring(start, headers.indexOf('"', start));
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
