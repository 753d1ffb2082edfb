/*
 * Robolectric tests of the player screen against a fresh music service, which startMusicService
 * creates before each test. Commands are broadcast with MusicServiceTest.send, the screen's
 * buttons are clicked, and the test waits on the service's currentId, playbackRequested and
 * isOnline fields and on the static player until the expected state holds. The cases cover play,
 * pause and stepping that wraps around, saving a streamed track for offline play and playing it
 * from the offline list, and sharing the playing track.
 */
package cn.taldabex.bbsclient.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import cn.taldabex.TestServer;
import cn.taldabex.bbsclient.R;
import cn.taldabex.service.MusicService;
import cn.taldabex.service.MusicServiceTest;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerMusicActivityTest {
	/**
	 * Set before each test; startMusicService also clears the static MusicService.player at that
	 * point.
	 */
	private MusicService service;

	@Before
	public void startService() throws Exception {
		service = MusicServiceTest.startMusicService();
	}

	@Test
	public void theButtonsPlayPauseAndStepThroughTheTracksAndAfterTheLastComesTheFirst() throws Exception {
		// Two queued tracks are enough to see next and previous wrap: 693, then 694, then back to
		// 693.
		MusicServiceTest.send("addMusic", "693", "莫扎特：浪漫小夜曲");
		MusicServiceTest.send("addMusic", "694", "巴赫：G弦上的咏叹调");
		MediaPlayerMusicActivity activity = Robolectric.buildActivity(MediaPlayerMusicActivity.class).setup().get();
		activity.findViewById(R.id.btn_play).performClick();
		playing("693");
		// Runs the main looper for one simulated second so the screen can show the name of the
		// playing track.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("莫扎特：浪漫小夜曲", ((TextView) activity.findViewById(R.id.textView_music_name)).getText().toString());
		activity.findViewById(R.id.btn_next).performClick();
		playing("694");
		activity.findViewById(R.id.btn_next).performClick();
		playing("693");
		// From the first track, 693, previous wraps to the last one, 694.
		activity.findViewById(R.id.btn_pre).performClick();
		playing("694");
		activity.findViewById(R.id.btn_play).performClick();
		// The second play click pauses, and the test waits for playbackRequested to clear before
		// it checks the player.
		TestServer.idleUntil(() -> !service.playbackRequested);
		assertFalse(MusicService.player.isPlaying());
	}

	@Test
	public void aStreamedTrackSavedForOfflinePlayIsPlayedFromTheDeviceThroughTheTrackList() throws Exception {
		MusicServiceTest.send("addAndPlayMusic", "693", "莫扎特：浪漫小夜曲");
		// The streamed copy must be on the device before the offline save is asked for.
		TestServer.idleUntil(() -> new File(service.localPath(service.onlineList.get(0))).exists());
		MediaPlayerMusicActivity activity = Robolectric.buildActivity(MediaPlayerMusicActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		activity.findViewById(R.id.btn_download).performClick();
		// Confirming the save dialog should add one entry to the offline list, which the next line
		// waits for.
		activity.findViewById(R.id.btn_conflrm).performClick();
		TestServer.idleUntil(() -> service.offlineList.size() == 1);

		activity.findViewById(R.id.btn_list).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		// The list screen is built from the intent that the list button started, so any extras it
		// carries reach that screen.
		MediaPlayerMusicListActivity list = Robolectric.buildActivity(MediaPlayerMusicListActivity.class, next).setup().get();
		list.findViewById(R.id.radio_button_offline).performClick();
		assertEquals("共1首", ((TextView) list.findViewById(R.id.textView_music_num)).getText().toString());
		ListView tracks = (ListView) list.findViewById(R.id.listView);
		// The row is made directly by the adapter rather than taken from laid-out children, and
		// its name label is clicked.
		tracks.getAdapter().getView(0, null, tracks).findViewById(R.id.textView_nusicname).performClick();
		// isOnline false together with a playing player shows the track now plays from the local
		// copy.
		TestServer.idleUntil(() -> !service.isOnline && MusicService.player.isPlaying());
		assertEquals("693", service.currentId);
	}

	@Test
	public void theShareButtonHandsThePlayingTrackToTheShareScreen() throws Exception {
		MusicServiceTest.send("addAndPlayMusic", "693", "莫扎特：浪漫小夜曲");
		playing("693");
		MediaPlayerMusicActivity activity = Robolectric.buildActivity(MediaPlayerMusicActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		activity.findViewById(R.id.btn_share).performClick();
		// The share screen starts asynchronously; peek waits without taking the intent, so the get
		// on the next line still finds it.
		TestServer.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals("cn.taldabex.bbsclient.ShareIBActivity", share.getComponent().getClassName());
		assertEquals("莫扎特：浪漫小夜曲", share.getStringExtra("title"));
	}

	/**
	 * Waits until the given id is current and the player is playing, and both must hold at the
	 * same time.
	 */
	private void playing(String id) throws Exception {
		TestServer.idleUntil(() -> id.equals(service.currentId) && MusicService.player.isPlaying());
	}
}
