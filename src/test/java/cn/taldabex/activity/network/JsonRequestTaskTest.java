/*
 * Tests JsonRequestTask against the local server. It builds a multipart request from a logged-in
 * session, runs GetMyMessages and collects the JSON handed to the indexed callback along with the
 * looper the callback ran on. A matching sid yields error 0, a system count of 1 and the sid
 * echoed back; a wrong sid yields error -1.
 */
package cn.taldabex.activity.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.os.Looper;

import cn.taldabex.TestServer;
import cn.taldabex.library.ApiClient;

import forum.Data;
import forum.ForumServer;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonRequestTaskTest {

	@Test
	public void handsTheAnswerToItsCallbackOnTheMainThreadAndTheServerChecksTheSession() throws Exception {
		ForumServer server = TestServer.start();
		Map<String, Object> user = server.data.insert("users", Data.row("f_loginname", "妈妈"));
		Map<String, Object> session = server.data.login(user);
		// One unread system message, so the answer's "system" count is 1.
		server.data.insert("sysmessages", Data.row("f_uid", user.get("f_id"), "f_isread", 0));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		JSONObject good = request(activity, session, String.valueOf(session.get("sid")));
		assertEquals(0, good.getInt("error"));
		assertEquals(1, good.getInt("system"));
		assertEquals(String.valueOf(session.get("sid")), good.getString("sid"));

		JSONObject wrong = request(activity, session, "not-the-sid");
		assertEquals(-1, wrong.getInt("error"));
	}

	/**
	 * Sends the session's uid under the name "userid" and code and btime under their own names.
	 * The sid is passed separately so that a caller can send a wrong one.
	 */
	private static JSONObject request(Activity activity, Map<String, Object> session, String sid) throws Exception {
		MultipartEntity entity = new ApiClient(activity).createEntity();
		for (String key : new String[] { "uid", "code", "btime" }) {
			entity.addPart(key.equals("uid") ? "userid" : key, new StringBody(String.valueOf(session.get(key)), Charset.forName("UTF-8")));
		}
		entity.addPart("sid", new StringBody(sid, Charset.forName("UTF-8")));
		// Final lists give the anonymous callback somewhere to write its answer and looper.
		final List<JSONObject> answers = new ArrayList<JSONObject>();
		final List<Looper> loopers = new ArrayList<Looper>();
		new JsonRequestTask(activity, "GetMyMessages", entity, 123).withPageCallback(new JsonRequestTask.IndexedCallback() {
			public void onIndexedResult(JSONObject jobj, int requestIndex) {
				// The index given to the constructor, 123, must come back unchanged.
				assertEquals(123, requestIndex);
				answers.add(jobj);
				loopers.add(Looper.myLooper());
			}
		}).execute();
		TestServer.idleUntil(() -> !answers.isEmpty());
		// The callback must run on the main looper, not on the worker that made the request.
		assertSame(Looper.getMainLooper(), loopers.get(0));
		return answers.get(0);
	}
}
