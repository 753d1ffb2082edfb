/*
 * Checks ApiClient against the stub forum server. A GET action stores its query fields in the
 * server's devices table, a multipart POST returns the server's JSON answer, and a request with no
 * server behind it raises IOException. The server is stopped after every test.
 */
package cn.taldabex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import cn.taldabex.TestServer;

import forum.ForumServer;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

	@After
	public void tearDown() {
		TestServer.stop();
	}

	@Test
	public void sendsTheActionWithItsFieldsAndGivesBackTheAnswer() throws Exception {
		ForumServer server = TestServer.start();
		Application app = RuntimeEnvironment.getApplication();
		ApiClient client = new ApiClient(app);

		// The fields go as one query fragment that begins with an ampersand; the server keeps them
		// as strings, as the checks below show.
		client.getRequest("identity", "&jpush=1&type=1&code=push42&province=2&city=100");
		Map<String, Object> device = server.data.find("devices", "code", "push42");
		assertEquals("2", device.get("province"));
		assertEquals("100", device.get("city"));

		// createEntity gives a multipart form, and each field is added to it as a UTF-8 string
		// part.
		MultipartEntity entity = client.createEntity();
		entity.addPart("province", new StringBody("2", Charset.forName("UTF-8")));
		entity.addPart("cityId", new StringBody("100", Charset.forName("UTF-8")));
		JSONObject answer = client.postForm("config", entity);
		// An error value of 0 and the expected screen_name show that the form reached the config
		// action.
		assertEquals(0, answer.getInt("error"));
		assertEquals("splash_beijing.png", answer.getString("screen_name"));
	}

	@Test
	public void anUnreachableServerIsAnIOException() throws Exception {
		TestServer.start();
		// Stopping right after starting means no server answers the request below.
		TestServer.stop();
		try {
			// The fields are null here, and only an IOException lets the test pass.
			new ApiClient(RuntimeEnvironment.getApplication()).request("GetTopicCategory", null);
			fail("answered without a server");
		} catch (IOException e) {
			// the callers catch IOException and show their network error
		}
	}
}
