/*
 * Tests the search screen. An article search for one keyword returns a single result. The
 * community tab then searches forum topics, showing ten of the twelve seeded titles until the last
 * row is clicked to load the other two.
 */
package cn.taldabex.activity.checkgoto;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import cn.taldabex.TestServer;
import cn.taldabex.bbsclient.R;
import cn.taldabex.framework.library.widget.XListView.XListView;

import forum.Data;
import forum.ForumServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoreSearchActivityTest {

	@Test
	public void findsArticlesAndPagesThroughForumTopics() throws Exception {
		ForumServer server = TestServer.start();
		// Twelve matching topics, so that a first page of ten leaves two for the next page.
		for (int i = 1; i <= 12; i++) {
			server.data.insert("topics", Data.row("f_title", "宝宝睡眠问题" + i, "f_content", ""));
		}
		MoreSearchActivity screen = Robolectric.buildActivity(MoreSearchActivity.class).setup().get();
		EditText input = (EditText) screen.findViewById(R.id.search_editText);
		shadowOf(screen).setCurrentFocus(input);
		input.setText("辅食");
		// Calls the search handler directly with the input view, as a click in the layout would.
		screen.searchGO(input);
		// The single article result comes from the server's data; this test seeds only topics.
		TestServer.idleUntil(() -> results(screen).getCount() == 1);
		TextView title = (TextView) results(screen).getView(0, null, null).findViewById(R.id.knowledge_title);
		assertEquals("宝宝辅食添加的顺序", title.getText().toString());

		screen.findViewById(R.id.search_shequ).performClick();
		input.setText("睡眠");
		screen.searchGO(input);
		TestServer.idleUntil(() -> results(screen).getCount() == 10);
		ListAdapter list = ((XListView) screen.findViewById(R.id.search_xlistView)).getAdapter();
		// The adapter here is the wrapped one, so its last position is the footer row, and
		// clicking it loads the next page: 10 + 2 = 12.
		list.getView(list.getCount() - 1, null, null).performClick();
		TestServer.idleUntil(() -> results(screen).getCount() == 12);
	}

	/**
	 * Returns an empty HeaderViewListAdapter while no adapter is set, so getCount() in a wait
	 * gives 0 instead of failing on null.
	 */
	static ListAdapter results(MoreSearchActivity screen) {
		ListAdapter adapter = ((XListView) screen.findViewById(R.id.search_xlistView)).getAdapter();
		return adapter == null ? new HeaderViewListAdapter(null, null, null) : ((HeaderViewListAdapter) adapter).getWrappedAdapter();
	}
}
