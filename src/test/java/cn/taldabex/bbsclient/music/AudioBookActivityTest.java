/*
 * Robolectric tests of the audio-book list screen. In one, tapping a book must open the media
 * player screen while the music service plays the track from the test server and saves a copy on
 * the device. In the other, scrolling to the bottom must end with a no-more footer. Both tests
 * wait with TestServer.idleUntil until the list has more than two children before touching it.
 */
package cn.taldabex.bbsclient.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.taldabex.TestServer;
import cn.taldabex.bbsclient.R;
import cn.taldabex.bbsclient.shop.ShopActivityTest;
import cn.taldabex.service.MusicService;
import cn.taldabex.service.MusicServiceTest;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioBookActivityTest {

	@Test
	public void aBookOpensThePlayerWhichStreamsTheTrackFromTheServerAndKeepsItOnTheDevice() throws Exception {
		// The service is started before the activity because the playback that follows the click
		// is checked through the static MusicService.player and this service's fields.
		final MusicService service = MusicServiceTest.startMusicService();
		AudioBookActivity activity = Robolectric.buildActivity(AudioBookActivity.class).setup().get();
		final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerview);
		TestServer.idleUntil(() -> list.getChildCount() > 2);

		// Child 2 is the book row the test taps; the assertions below expect it to start track
		// "693".
		list.getChildAt(2).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MediaPlayerMusicActivity.class.getName(), next.getComponent().getClassName());
		TestServer.idleUntil(() -> MusicService.player.isPlaying());
		assertEquals("693", service.currentId);
		// The first online track, the one just streamed, must also exist as a file at its
		// localPath.
		assertTrue(new File(service.localPath(service.onlineList.get(0))).exists());
	}

	@Test
	public void scrolledToTheEndTheListSaysThereIsNoMore() throws Exception {
		TestServer.start();
		AudioBookActivity activity = Robolectric.buildActivity(AudioBookActivity.class).setup().get();
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerview);
		TestServer.idleUntil(() -> list.getChildCount() > 2);
		// The last child is taken as the footer once the first rows are shown. The wait below
		// polls this same view after the drags.
		ViewGroup footer = (ViewGroup) list.getChildAt(list.getChildCount() - 1);
		// Five slow upward drags of 400 pixels each move the list toward its end.
		for (int i = 0; i < 5; i++) {
			ShopActivityTest.drag(list, 400, 0);
		}
		TestServer.idleUntil(() -> footer.getChildAt(0) instanceof TextView);
		assertEquals("没有更多了", ((TextView) footer.getChildAt(0)).getText().toString());
	}
}
