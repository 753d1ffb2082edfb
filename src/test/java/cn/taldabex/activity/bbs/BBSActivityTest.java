/*
 * A Robolectric test of the forum home screen against the server's seed data. It checks that the
 * mother module lists its one board and that the child boards of board "1" are saved on the
 * device. It also checks that tapping the board opens its topic list with fid "1" and pid 0.
 */
package cn.taldabex.activity.bbs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import cn.taldabex.TestServer;
import cn.taldabex.bbsclient.R;
import cn.taldabex.library.UserDataStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BBSActivityTest {

	/**
	 * Stopping the server after each test means the next start() builds a new one rather than
	 * resetting this one.
	 */
	@After
	public void tearDown() {
		TestServer.stop();
	}

	@Test
	public void showsTheBoardsOfEachModuleAndOpensABoard() throws Exception {
		TestServer.start();
		BBSActivity activity = Robolectric.buildActivity(BBSActivity.class).setup().get();
		ListView mothers = (ListView) activity.findViewById(R.id.motherList);
		TestServer.idleUntil(() -> mothers.getAdapter() != null);

		assertEquals(1, mothers.getAdapter().getCount());
		TextView title = (TextView) mothers.getAdapter().getView(0, null, mothers).findViewById(R.id.list_title);
		assertEquals("孕期妈妈", title.getText().toString());
		// Child boards are saved under "childs", keyed by parent board id. Board "1" is expected
		// to have 6.
		assertEquals(6, new UserDataStore(activity).getJsonObject("childs").getJSONArray("1").length());

		mothers.getAdapter().getView(0, null, mothers).performClick();
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(BBSListActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("1", opened.getStringExtra("fid"));
		assertEquals(0, opened.getIntExtra("pid", -1));
	}
}
