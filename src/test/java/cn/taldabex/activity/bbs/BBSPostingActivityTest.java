/*
 * Robolectric tests of the posting editor against the local forum server. Each test starts the
 * server, logs a user in and seeds the stored sub-board map, then opens the editor through an
 * intent built from string extras. The tests cover posting a topic with a photo picked in the
 * album and viewing it, choosing a board on the wheels, replying to a topic and to a reply,
 * refusing empty fields, and saving then reopening a draft. Assertions read the server's in-memory
 * tables and the logged-in user's row.
 */
package cn.taldabex.activity.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import cn.taldabex.TestServer;
import cn.taldabex.bbsclient.R;
import cn.taldabex.framework.library.widget.PhotoAlbum.imageloader.PhotoAlbumActivity;
import cn.taldabex.framework.library.widget.PhotoAlbum.imageloader.PhotoCeActivity;
import cn.taldabex.library.ApiClient;
import cn.taldabex.library.UserDataStore;
import cn.taldabex.library.WheelView;

import forum.ForumServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BBSPostingActivityTest {
	/**
	 * Started in setUp; tests seed its tables and read what the editor stored in them.
	 */
	private ForumServer server;
	/**
	 * Read again after posting without refetching, so the fortune assertions depend on this being
	 * the same map the server updates.
	 */
	private Map<String, Object> user;

	/** The device's pictures: the one file the test puts in DCIM/Camera. */
	public static class Pictures extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider instance itself; the photo test sets it
		 * before registering the provider.
		 */
		static String path;

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Every query, whatever its uri, projection or selection, answers one row whose DATA
			// column holds path, so the album screens see exactly one picture.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		public boolean onCreate() {
			return true;
		}

		public String getType(Uri uri) {
			return null;
		}

		/**
		 * Writes are not supported: insert returns null and delete and update report zero rows.
		 */
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void setUp() throws Exception {
		server = TestServer.start();
		// Keeps the logged-in user's row, which the fortune and draft-owner assertions read.
		user = TestServer.loggedIn("妈妈");
		// Under key "1" the map lists sub-board f_id 12 with a name; opening the editor with cid 1
		// and eid 12 shows that name on the type button, as the first test asserts.
		new UserDataStore(RuntimeEnvironment.getApplication()).putJsonObject(new JSONObject("{\"1\":[{\"f_id\":12,\"name\":\"孕早期\"}]}"), "childs");
	}

	@After
	public void tearDown() {
		TestServer.stop();
	}

	/**
	 * Extras come in key, value pairs: open("aid", "5", "title", "x") puts aid=5 and title=x. An
	 * odd count makes extras[i + 1] run past the end of the array.
	 */
	private static BBSPostingActivity open(String... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BBSPostingActivity.class);
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return Robolectric.buildActivity(BBSPostingActivity.class, intent).setup().get();
	}

	private static void write(BBSPostingActivity activity, String title, String content) {
		((EditText) activity.findViewById(R.id.editText_title)).setText(title);
		((EditText) activity.findViewById(R.id.editText_context)).setText(content);
	}

	/**
	 * Waits until the grid shows exactly one item, the single picture or album that Pictures
	 * reports, and then clicks it as a user would.
	 */
	private static void pick(GridView grid) throws Exception {
		TestServer.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
	}

	@Test
	public void postsATopicWithAPhotoPickedInTheAlbumAndTheTopicPageShowsIt() throws Exception {
		// Writes a real 8x8 JPEG so the album code finds a decodable file at the path the provider
		// reports.
		File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "DCIM/Camera");
		folder.mkdirs();
		Pictures.path = new File(folder, "baby.jpg").getPath();
		FileOutputStream out = new FileOutputStream(Pictures.path);
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// "media" is the MediaStore authority, so image queries reach Pictures; this must happen
		// before the album screens open.
		Robolectric.setupContentProvider(Pictures.class, "media");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// An empty title with cid 1 and eid 12 opens a new-topic editor under the seeded
		// sub-board.
		BBSPostingActivity editor = open("title", "", "cid", "1", "eid", "12");
		assertEquals("孕早期", ((TextView) editor.findViewById(R.id.btn_type)).getText().toString());

		// The album chooser is built on its own with a "class" extra naming the editor; clicking
		// its one album records an intent, which then builds the photo grid.
		PhotoCeActivity albums = Robolectric.buildActivity(PhotoCeActivity.class, new Intent().putExtra("class", "BBSPostingActivity")).setup().get();
		pick((GridView) albums.findViewById(R.id.photoce_id));
		PhotoAlbumActivity album = Robolectric.buildActivity(PhotoAlbumActivity.class, shadowOf(albums).getNextStartedActivity()).setup().get();
		pick((GridView) album.findViewById(R.id.id_gridView));
		// Sending from the album hands the picked photo to the editor that is already open, so its
		// count label reads 1.
		album.findViewById(R.id.button_go_send).performClick();
		assertEquals("1", ((TextView) editor.findViewById(R.id.textView_num)).getText().toString());

		write(editor, "宝宝的第一张照片", "满月啦");
		// Toggles the help flag, which the stored topic later shows as f_help 1.
		editor.findViewById(R.id.btn_help).performClick();
		editor.findViewById(R.id.button_go_send).performClick();
		// Posting runs asynchronously, so the test waits for the result dialog before checking its
		// message and the tables.
		TestServer.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("发帖成功", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Map<String, Object> topic = server.data.find("topics", "f_title", "宝宝的第一张照片");
		assertEquals("满月啦", topic.get("f_content"));
		assertEquals("1", topic.get("f_forum_id"));
		assertEquals("12", topic.get("f_eid"));
		assertEquals(1, topic.get("f_help"));
		assertEquals(1, ((List<?>) topic.get("f_images")).size());
		assertEquals(5, user.get("f_fortune"));

		// Opens the topic page by the new id; its HTML must hold the content and an img tag with
		// the image path the server stored.
		Intent show = new Intent(RuntimeEnvironment.getApplication(), BBSWebInfoActivity.class).putExtra("aid", topic.get("f_id").toString());
		WebView webView = (WebView) Robolectric.buildActivity(BBSWebInfoActivity.class, show).setup().get().findViewById(R.id.webView_info);
		TestServer.idleUntil(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null && shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("满月啦"));
		assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("<img src='" + ((List<?>) topic.get("f_images")).get(0) + "'>"));
	}

	@Test
	public void choosingOnlyTheTopBoardFilesTheTopicUnderTheSubBoardTheButtonShows() throws Exception {
		// Fetches the board tree from the server and stores its "top" and "childs" parts, where
		// the editor reads them from UserDataStore.
		JSONObject category = new ApiClient(RuntimeEnvironment.getApplication()).request("GetTopicCategory", (MultipartEntity) null);
		UserDataStore store = new UserDataStore(RuntimeEnvironment.getApplication());
		store.putJsonObject(category.getJSONObject("top"), "top");
		store.putJsonObject(category.getJSONObject("childs"), "childs");
		// No cid or eid is given, so no board is preselected and the wheels decide where the topic
		// goes.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BBSPostingActivity.class).putExtra("title", "").putExtra("is_form_bbs_publish_bt", true);
		BBSPostingActivity editor = Robolectric.buildActivity(BBSPostingActivity.class, intent).setup().get();
		editor.findViewById(R.id.btn_type).performClick();
		((WheelView) editor.findViewById(R.id.type_top)).setCurrentItem(1);
		editor.findViewById(R.id.button_type_ok).performClick();
		assertEquals("0-1岁", ((TextView) editor.findViewById(R.id.btn_type)).getText().toString());
		write(editor, "一岁宝宝学走路", "扶着能走几步了");
		editor.findViewById(R.id.button_go_send).performClick();
		TestServer.idleUntil(() -> server.data.find("topics", "f_title", "一岁宝宝学走路") != null);
		Map<String, Object> topic = server.data.find("topics", "f_title", "一岁宝宝学走路");
		// Both ids are joined into one string so that a failure shows both.
		assertEquals("2 21", topic.get("f_forum_id") + " " + topic.get("f_eid"));
	}

	@Test
	public void repliesToATopicAndToAReply() throws Exception {
		// Inserts the topic straight into the table, with author 7 and no replies yet.
		Map<String, Object> topic = Topics.topic(server, 1, 12, "宝宝发烧怎么办", 1000);
		String aid = topic.get("f_id").toString();
		BBSPostingActivity editor = open("aid", aid, "title", "宝宝发烧怎么办");
		// Because an aid is given, the editor is in reply mode and hides the title field.
		assertEquals(View.GONE, editor.findViewById(R.id.editText_title).getVisibility());
		write(editor, "", "多喝水");
		editor.findViewById(R.id.button_go_send).performClick();
		TestServer.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("回复成功", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Map<String, Object> reply = server.data.find("replies", "f_content", "多喝水");
		// A reply to the topic itself has f_pid 0, and the topic's map gains one reply in place.
		assertEquals(0, reply.get("f_pid"));
		assertEquals(1, topic.get("f_replies"));

		// The yid extra answers a reply, so the new row's f_pid is that reply's id.
		BBSPostingActivity answer = open("aid", aid, "yid", reply.get("f_id").toString());
		write(answer, "", "谢谢");
		answer.findViewById(R.id.button_go_send).performClick();
		TestServer.idleUntil(() -> server.data.find("replies", "f_content", "谢谢") != null);
		assertEquals(reply.get("f_id"), server.data.find("replies", "f_content", "谢谢").get("f_pid"));
		// Two replies leave the user's fortune at 4, against 5 after one topic in the photo test.
		assertEquals(4, user.get("f_fortune"));
		// User 7 is the topic author set by Topics.topic. The author has two system messages, one
		// per reply, and the first one is checked for its type, sender name, topic id and reply
		// id.
		List<Map<String, Object>> notices = server.data.where("sysmessages", "f_uid", 7);
		Map<?, ?> notice = (Map<?, ?>) notices.get(0).get("f_content");
		assertEquals("2 freply 妈妈 " + aid + " " + reply.get("f_id"), notices.size() + " " + notices.get(0).get("f_type") + " " + notice.get("uname") + " " + notice.get("topicid") + " " + notice.get("reviewid"));
	}

	@Test
	public void refusesATopicWithoutTitleOrText() throws Exception {
		// The count is taken first so the final check proves that neither rejected click created a
		// topic.
		int topics = server.data.table("topics").size();
		BBSPostingActivity editor = open("title", "", "cid", "1", "eid", "12");
		write(editor, "", "满月啦");
		editor.findViewById(R.id.button_go_send).performClick();
		// The toast is read straight after the click with no wait, so validation happens before
		// any request is sent.
		assertEquals("请输入标题", ShadowToast.getTextOfLatestToast());
		write(editor, "满月", "");
		editor.findViewById(R.id.button_go_send).performClick();
		assertEquals("请输入帖子内容", ShadowToast.getTextOfLatestToast());
		assertEquals(topics, server.data.table("topics").size());
	}

	@Test
	public void savesADraftOnLeavingAndReopensIt() throws Exception {
		BBSPostingActivity editor = open("title", "", "cid", "1", "eid", "12");
		write(editor, "草稿标题", "还没写完");
		// Backing out with text entered offers saving; btn_save saves the draft, and the activity
		// finishes once it is stored.
		editor.onBackPressed();
		editor.findViewById(R.id.btn_save).performClick();
		TestServer.idleUntil(() -> editor.isFinishing());
		Map<String, Object> draft = server.data.find("drafts", "f_title", "草稿标题");
		assertEquals("还没写完", draft.get("f_content"));
		assertEquals(user.get("f_id"), draft.get("f_user_id"));

		// The draftid extra reopens the draft. Its content arrives from the server asynchronously,
		// so the test waits on the content field before checking the title.
		BBSPostingActivity reopened = open("eid", "12", "cid", "1", "f_help", "0", "draftid", draft.get("f_id").toString());
		EditText content = (EditText) reopened.findViewById(R.id.editText_context);
		TestServer.idleUntil(() -> content.getText().toString().equals("还没写完"));
		assertEquals("草稿标题", ((EditText) reopened.findViewById(R.id.editText_title)).getText().toString());
	}
}
