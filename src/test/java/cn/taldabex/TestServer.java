package cn.taldabex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.taldabex.bbsclient.R;
import cn.taldabex.library.UserDataStore;

import forum.ForumServer;

import java.io.File;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/** Starts the forum stand-in server (stubs/server) at the address the app's setting api_url names, and waits for the app. */
public class TestServer {
	private static ForumServer server;

	/** The running server, holding only its seed data. */
	public static ForumServer start() throws Exception {
		// One server per JVM. The first call binds the port from api_url, and later calls reset
		// the data to the seed rather than binding the same port again.
		if (server == null) {
			URL url = new URL(RuntimeEnvironment.getApplication().getString(R.string.api_url));
			server = new ForumServer(url.getPort(), new File("stubs/server/seed"));
			server.start();
		} else {
			server.reset();
		}
		return server;
	}

	/** A new account on the server, logged in on this device as the login screen does it (uid, sid, code, btime, uname). */
	public static Map<String, Object> loggedIn(String name) {
		// The account is created directly in the server data. The session keys stored below are
		// the ones the base activities send.
		Map<String, Object> user = server.data.newUser(name, "secret1");
		Map<String, Object> session = server.data.login(user);
		UserDataStore store = new UserDataStore(RuntimeEnvironment.getApplication());
		for (String key : new String[] { "sid", "uid", "code", "btime" }) {
			// putString takes the value first and the key second.
			store.putString(String.valueOf(session.get(key)), key);
		}
		store.putString(name, "uname");
		return user;
	}

	/** Stops the server, as when it can't be reached; the next start() starts a new one. */
	public static void stop() {
		if (server != null) {
			server.stop();
			// Cleared so that the next start() binds a new server instead of resetting a stopped
			// one.
			server = null;
		}
	}

	/** Runs the main looper until the condition holds (the app's background work has answered), at most 15 s. */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		// The condition is checked after each idle, so a condition that already holds returns at
		// once.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for the app");
			}
			// The real sleep gives background threads time to answer between idles.
			Thread.sleep(20);
		}
	}
}
