/*
 * Tests the app list: it waits for the server's apps to load, checks the title at adapter position
 * 1, and checks that clicking it starts a VIEW intent with that app's link.
 */
package cn.taldabex.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.taldabex.TestServer;
import cn.taldabex.bbsclient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoreAppActivityTest {

	@Test
	public void listsTheServersAppsAndARowOpensItsLink() throws Exception {
		TestServer.start();
		MoreAppActivity activity = Robolectric.buildActivity(MoreAppActivity.class).setup().get();
		final ListView list = activity.findViewById(R.id.more_app_xListView);
		TestServer.idleUntil(() -> list.getAdapter() != null);
		// Position 1 is used both to build the row and to click it, so the click goes to the row
		// whose title was checked.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("孕期助手", ((TextView) row.findViewById(R.id.tool_title)).getText().toString());

		list.performItemClick(row, 1, 0);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://apps.site.example/yunyu", opened.getDataString());
	}
}
