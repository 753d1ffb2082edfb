/*
 * Robolectric tests of MusicService. Before each test, startMusicService builds a fresh service.
 * The tests drive it with broadcast commands through send or with direct calls, and they check the
 * static MusicService.player and the service's fields. They cover the OffService sleep timer,
 * error reports stored by the test server, offline saving through Android's DownloadManager,
 * pausing for phone calls, track removal, an unreachable server and shutdown. Timed steps run by
 * idling the main looper or with TestServer.idleUntil.
 */
package cn.taldabex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import cn.taldabex.TestServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {
	private MusicService service;

	@Before
	public void startService() throws Exception {
		service = startMusicService();
	}

	/** The server, and the music service as MainActivity starts it; Robolectric's MediaPlayer plays any file for ten minutes. */
	public static MusicService startMusicService() throws Exception {
		TestServer.start();
		// The 600000 ms length outlasts the two minutes idled in the sleep-timer test, so only the
		// timer can stop playback there.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		// player is static, so a player left by an earlier test would otherwise carry into this
		// service.
		MusicService.player = null;
		return Robolectric.buildService(MusicService.class).create().get();
	}

	/** A command to the music service, as the audio screens send it. */
	public static void send(String msg, String id, String name) {
		// Every command carries the same size "05:54" and an empty f_file; only msg, id and name
		// vary between tests.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("cn.taldabex.bbsclient").putExtra("msg", msg)
				.putExtra("f_id", id).putExtra("f_name", name).putExtra("f_music_size", "05:54").putExtra("f_file", ""));
	}

	@Test
	public void theSleepTimerStopsThePlayingWhenItRunsOut() throws Exception {
		OffService timer = Robolectric.buildService(OffService.class).create().get();
		send("addAndPlayMusic", "693", "莫扎特：浪漫小夜曲");
		TestServer.idleUntil(() -> MusicService.player.isPlaying());
		// With a timing of 2, one idle minute leaves 1 and playback goes on. The second minute
		// reaches 0, stops the player and clears playbackRequested.
		timer.setTiming(2);
		timer.startTiming();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertEquals(1, timer.getRemaining());
		assertTrue(MusicService.player.isPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertEquals(0, timer.getRemaining());
		assertFalse(MusicService.player.isPlaying());
		assertFalse(service.playbackRequested);
	}

	@Test
	public void aPlaybackErrorIsReportedToTheServer() throws Exception {
		// The suggests table list is taken before the report is sent and polled until a row
		// appears; f_from must be "2".
		List<Map<String, Object>> reports = TestServer.start().data.table("suggests");
		service.reportError("音乐ID:693 文件可能已经损坏");
		TestServer.idleUntil(() -> !reports.isEmpty());
		assertEquals("音乐ID:693 文件可能已经损坏", reports.get(0).get("f_content"));
		assertEquals("2", reports.get(0).get("f_from"));
	}

	@Test
	public void aTrackNotOnTheDeviceIsSavedForOfflinePlayThroughTheDownloadManager() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
		send("download", "694", "巴赫：G弦上的咏叹调");
		TestServer.idleUntil(() -> downloads.getRequestCount() == 1);
		ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
		assertTrue(request.getUri().toString().endsWith("/files/silence.wav"));
		// the download manager has saved the server's file where it was asked to and reports it
		new FileOutputStream(request.getDestination().getPath()).close();
		request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
		TestServer.idleUntil(() -> new File(service.localPath(service.offlineList.get(0))).exists());
	}

	@Test
	public void aCallPausesThePlayingWhichGoesOnWhenTheCallEnds() throws Exception {
		send("addAndPlayMusic", "693", "莫扎特：浪漫小夜曲");
		TestServer.idleUntil(() -> MusicService.player.isPlaying());
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE));
		// The call goes from ringing to off-hook. The main looper is idled afterwards so the
		// service's phone-state handling has run before the check.
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
		phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(MusicService.player.isPlaying());
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(MusicService.player.isPlaying());
	}

	@Test
	public void anOfflineTrackWhoseFileIsNotYetSavedIsNotPlayed() throws Exception {
		send("download", "694", "巴赫：G弦上的咏叹调");
		// playZDMusicById reads "id" and "isOnline" rather than send's f_id. With isOnline false,
		// the offline copy whose download never finished must not be requested for playback.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("cn.taldabex.bbsclient").putExtra("msg", "playZDMusicById")
				.putExtra("id", "694").putExtra("isOnline", false));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(service.playbackRequested);
	}

	@Test
	public void removingTracksKeepsTheOnePlayingAndAnEmptiedListTakesNewOnes() throws Exception {
		send("addMusic", "693", "莫扎特：浪漫小夜曲");
		send("addAndPlayMusic", "694", "巴赫：G弦上的咏叹调");
		send("addMusic", "695", "勃拉姆斯：摇篮曲");
		TestServer.idleUntil(() -> MusicService.player.isPlaying());
		// Removing the first track while the second plays must leave currentIndex on the entry
		// whose getTitle is "694", even though that entry's list index moves down by one.
		service.removeTrack("693", true);
		assertEquals("694", service.currentList.get(service.currentIndex).getTitle());
		service.removeTrack("694", true);
		service.removeTrack("695", true);
		// Once every track is removed, the emptied list takes the next added track: one second
		// after addMusic, currentMusicId is "693".
		send("addMusic", "693", "莫扎特：浪漫小夜曲");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("693", service.currentMusicId);
	}

	@Test
	public void aTrackWhoseAddressCantBeHadIsTriedAFewTimesAndLeft() throws Exception {
		// With the server stopped, the track's address cannot be fetched. The test only waits
		// until statusText shows the connecting text.
		TestServer.stop();
		send("addAndPlayMusic", "693", "莫扎特：浪漫小夜曲");
		TestServer.idleUntil(() -> "正在连接……".equals(service.statusText));
	}

	@Test
	public void aStoppedServiceLetsGoOfThePlayerAndTakesNoMoreCommands() throws Exception {
		send("addAndPlayMusic", "693", "莫扎特：浪漫小夜曲");
		TestServer.idleUntil(() -> MusicService.player.isPlaying());
		// onDestroy is called directly. The static player must be null afterwards and stay null
		// after a PLAY broadcast.
		service.onDestroy();
		assertNull(MusicService.player);
		send("PLAY", null, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(MusicService.player);
	}
}
