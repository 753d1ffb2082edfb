/*
 * Robolectric test of the pass-name screen. It starts the local test server and opens the activity
 * with an "id" extra. It waits for the grid's rows to load, then checks the row count, the second
 * row's name and its hidden second layout. Finally it searches with a phone-number keyword and
 * waits for the list to narrow to a single row.
 */
package cn.taldabex.activity.bbs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import cn.taldabex.TestServer;
import cn.taldabex.bbsclient.R;
import cn.taldabex.framework.library.widget.XListView.XListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BBSPassNameActivityTest {

	@After
	public void tearDown() {
		TestServer.stop();
	}

	/**
	 * Returns the data adapter inside the HeaderViewListAdapter that XListView wraps it in, or
	 * null while no adapter is set, so waits can poll it until loading has finished.
	 */
	private static ListAdapter rows(BBSPassNameActivity activity) {
		XListView list = (XListView) activity.findViewById(R.id.pass_gridView);
		return list.getAdapter() == null ? null : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	@Test
	public void showsTheEventsPassedSignUpsFourARowAndSearchesThem() throws Exception {
		TestServer.start();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BBSPassNameActivity.class).putExtra("id", "1");
		BBSPassNameActivity activity = Robolectric.buildActivity(BBSPassNameActivity.class, intent).setup().get();
		// Rows load asynchronously, so the test waits for an adapter before reading counts.
		TestServer.idleUntil(() -> rows(activity) != null);
		assertEquals(2, rows(activity).getCount());
		View second = rows(activity).getView(1, null, null);
		assertEquals("刘妈妈", ((TextView) second.findViewById(R.id.pass_gridview_txt)).getText().toString());
		// With two entries, the second cell's pass_gridview_LayTwo part is expected to be
		// invisible rather than gone.
		assertEquals(View.INVISIBLE, second.findViewById(R.id.pass_gridview_LayTwo).getVisibility());

		EditText keyword = (EditText) activity.findViewById(R.id.pass_edittext);
		keyword.setText("13800000002");
		// The keyword field is made the focused view, as it would be after typing, before the
		// search click runs.
		shadowOf(activity).setCurrentFocus(keyword);
		activity.findViewById(R.id.pass_search).performClick();
		// The search queries the server again, and the wait ends only once exactly one row matches
		// the keyword.
		TestServer.idleUntil(() -> rows(activity).getCount() == 1);
		assertEquals("李妈妈", ((TextView) rows(activity).getView(0, null, null).findViewById(R.id.pass_gridview_txt)).getText().toString());
	}
}
