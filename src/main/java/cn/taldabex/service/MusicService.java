/*
 * Runs background music playback over two persisted track lists, one streamed from the server and
 * one downloaded to local storage, and drives a single static MediaPlayer. Commands arrive as
 * broadcasts on the action cn.taldabex.bbsclient, and CommandReceiver maps them to play, pause,
 * skip, mode and list changes; the service answers on the same action with refresh and music_clear
 * messages. A track plays from the music directory when its file exists. Otherwise, for an online
 * track, the URL is fetched, FileDownloader writes the file into the tmp directory, and playback
 * starts there once enough has buffered. Offline tracks are queued with the system
 * DownloadManager. A 500 ms polling runnable keeps the public status, position and duration fields
 * current.
 */
package cn.taldabex.service;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import cn.taldabex.activity.network.DownloadQuery;
import cn.taldabex.defineview.ConfirmVariantDialog;
import cn.taldabex.library.AlbumFileHelper;
import cn.taldabex.library.ApiClient;
import cn.taldabex.library.AppUtils;
import cn.taldabex.library.UserDataStore;
import cn.taldabex.model.Article;
import cn.taldabex.model.ArticleHolder;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * The service is its own completion listener, so every player built here reports the end of a
 * track to onCompletion. The static instance field points at the service as soon as onCreate runs,
 * and nested classes use it as their context.
 */
public class MusicService extends Service implements MediaPlayer.OnCompletionListener {
    /**
     * Acquired once in onCreate and released in onDestroy, so the Wi-Fi radio stays up while a
     * stream downloads.
     */
    private WifiManager.WifiLock wifiLock;
    /**
     * Holds the one pending check from scheduleBufferCheck; scheduling a new check cancels the old
     * one first.
     */
    private Timer bufferTimer;
    /**
     * MediaPlayer组件
     */
    public static MediaPlayer player = null;
    public static MusicService instance;
    /**
     * Play modes kept in playType and persisted under the key playType. MODE_LOOP also makes
     * startPlayback set the player to loop, and MODE_RANDOM makes playNext pick a random index.
     */
    public static int MODE_NORMAL = 0;
    public static int MODE_LOOP = 1;
    public static int MODE_RANDOM = 2;
    public int playType = MODE_NORMAL;
    //当前播放的对象
    public int currentIndex = 0;
    //当前列表
    public ArrayList<Article> currentList;//读取时区分online与offline
    //在线列表
    public ArrayList<Article> onlineList;
    //本地列表
    public ArrayList<Article> offlineList;
    //播放历史
    public ArrayList<Article> historyList;
    //正在解析的下载列表
    public ArrayList<Article> resolvedList;
    //当前播放的ID
    public String currentId;
    //缓冲播放位置
    public int bufferedPosition = 0;
    //缓冲百分比
    public int bufferPercent = 0;
    //下载进度
    public int downloadProgress = 0;
    /**
     * Loads and saves the three lists; persistLists creates a new one if this is null.
     */
    public ApiClient store;
    //记录状态
    public String statusText;
    //记录时长文本
    public String durationText;
    //记录位置文本
    public String positionText;
    //当前ID
    public String currentMusicId;
    //记录播放信息时期望控制器的状态
    public boolean playbackRequested = false;
    /**
     * Set while a stream is being fetched, so FileDownloader progress may start playback from the
     * tmp file. Cleared by pause and whenever startPlayback plays a music-directory file.
     */
    public boolean shouldResume = false;
    public String albumUrl;
    public boolean isOnline = true;
    /**
     * Milliseconds. positionMs only moves while the player is playing, and startPlayback seeks to
     * it, so a stream rebuilt from a longer tmp file resumes where it stopped.
     */
    public int positionMs = 0;
    public int durationMs = 0;
    /**
     * 0 selects onlineList and any other value selects offlineList. applyListType keeps this
     * field, isOnline and currentList in step.
     */
    public int listType;//0在线，1本地下载
    /**
     * While true, the polling runnable leaves statusText alone, so buffering messages written by
     * the download callbacks stay visible.
     */
    private boolean buffering = false;
    //通话时暂停，挂断后恢复
    private boolean pausedByCall = false;
    private CallStateListener callStateListener;
    //连续跳过的本地不存在的曲目数
    private int skippedTracks = 0;
    //获取地址失败时的重试次数与间隔
    private static final int URL_TRIES = 3;
    /**
     * Pause between attempts. With URL_TRIES at 3, a request that keeps failing is tried three
     * times, with two 2000 ms sleeps in between.
     */
    private static final long URL_RETRY_DELAY = 2000;
    /**
     * Title of the last track queued with DownloadManager. addTrack does not fetch again when that
     * same title is added to the offline list.
     */
    private String lastDownloadId;
    private CommandReceiver commandReceiver;
    //下载管理
    private DownloadManager downloadManager;
    /**
     * Pairs each DownloadManager id with its track. A finished download can then be copied to the
     * right music file, and removeTrack can cancel it.
     */
    private List<ArticleHolder> downloadRecords;
    private DownloadCompleteReceiver downloadReceiver;
    private DownloadObserver observer;
    //用户设置
    private UserDataStore prefs;
    //文件任务
    private Map<Article, FileDownloader> downloaderMap = new HashMap<Article, FileDownloader>();
    //下载任务
    private BaseDownloadTask downloadTask;
    /**
     * Created without a looper argument, so it binds to the thread that constructs the service,
     * and the polling runnable runs there.
     */
    final Handler handler = new Handler();
    /**
     * Written only by the two non-Wi-Fi prompts in onCreate.
     */
    public boolean mobilePlayAllowed = false;
    /**
     * Ticks every 500 ms. Each tick re-points currentList from isOnline, so a flag change made
     * elsewhere takes effect within half a second. It then fills statusText, currentMusicId and
     * the formatted time texts from the entry at currentIndex.
     */
    final Runnable progressRunnable = new Runnable() {
        public boolean running = true;

        @Override
        public void run() {
            int position;
            if (player != null) {
                try {
                    // A player in an invalid state throws here. The tick then returns without
                    // calling schedule, so no further tick is posted.
                    position = player.getCurrentPosition();
                } catch (IllegalStateException ex) {
                    return;
                }
            } else {
                position = 0;
            }
            if (isOnline) {
                currentList = onlineList;
            } else {
                currentList = offlineList;
            }
            // With an empty list the status shows the welcome text. Both time fields are formatted
            // before being zeroed, so the old times show for one more tick before reading 00:00.
            if (currentList.size() != 0) {
                if (!buffering) {
                    statusText = currentList.get(currentIndex).getSummary();
                    currentMusicId = currentList.get(currentIndex).getTitle();
                }
                durationText = AppUtils.formatDuration(durationMs);
                positionText = AppUtils.formatDuration(positionMs);
            } else {
                if (currentList.size() == 0) {
                    statusText = "欢迎使用";
                    currentMusicId = null;
                } else {
                    statusText = currentList.get(currentIndex).getSummary();
                    currentMusicId = currentList.get(currentIndex).getTitle();
                }
                durationText = AppUtils.formatDuration(durationMs);
                positionText = AppUtils.formatDuration(positionMs);
                durationMs = 0;
                positionMs = 0;
            }
            // A null player still reschedules. The running flag gates only the normal path below.
            if (player == null) {
                schedule();
                return;
            }
            // A paused or buffering player keeps the last positionMs, which startPlayback later
            // seeks to.
            if (player.isPlaying()) {
                positionMs = position;
            }
            if (running) {
                schedule();
            }
        }

        public void schedule() {
            handler.postDelayed(this, 500);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The lock is created and acquired only once per service instance, even if onCreate logic
        // is reached again.
        if (wifiLock == null) {
            WifiManager wm = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
            wifiLock = wm.createWifiLock("MusicBox");
            wifiLock.acquire();
        }
        // instance must be set before the receiver and the UserDataStore below, which use it as
        // their context.
        instance = this;
        registerCommandReceiver();
        prefs = new UserDataStore(instance);
        /*
		 * 检查数据目录
		 */
        File musicDirectory = new File(
                AppUtils.getAppDirectory(instance) + "music");
        // The music, tmp and album directories must exist before localPath, tmpPath or the
        // downloaders write into them.
        if (!musicDirectory.exists()) {
            musicDirectory.mkdirs();
        }
        File tmpDirectory = new File(
                AppUtils.getAppDirectory(instance) + "tmp");
        if (!tmpDirectory.exists()) {
            tmpDirectory.mkdirs();
        }
        File albumDirectory = new File(
                AppUtils.getAppDirectory(instance) + "album");
        if (!albumDirectory.exists()) {
            albumDirectory.mkdirs();
        }
        store = new ApiClient(this);
        // Empty lists are created first. Saved lists then replace them, and a null load leaves a
        // new empty list.
        if (currentList == null) {
            initLists();
        }
        onlineList = store.loadOnlineList(instance);
        if (onlineList == null) {
            initOnlineList();
        }
        offlineList = store.loadOfflineList(instance);
        if (offlineList == null) {
            initOfflineList();
        }
        /*
		 * 下载
		 */
        downloadRecords = new ArrayList<ArticleHolder>();
        UserDataStore store = new UserDataStore(instance);
        // Restores the cursor, play mode and list choice saved by playTrack, setPlayType and
        // applyListType.
        currentIndex = store.getInt("cursor");
        playType = store.getInt("playType");
        listType = store.getInt("listType");
        // A saved cursor past the end of the chosen list is reset; for example, cursor 7 with five
        // tracks becomes 0.
        if (currentIndex > (listType == 0 ? onlineList : offlineList).size() - 1) {
            currentIndex = 0;
        }
        if (listType == 0) {
            currentList = onlineList;
            isOnline = true;
        } else {
            currentList = onlineList;
            isOnline = false;
        }
        // applyListType makes the final choice of currentList and isOnline, clamps the index again
        // and re-saves listType.
        applyListType(listType);
        historyList = new ArrayList<Article>();
        resolvedList = new ArrayList<Article>();
        // Starts the polling loop after a 500 ms delay.
        handler.postDelayed(progressRunnable, 500);
		/*
		 * 检测网络，非wifi环境时提示
		 */
        if (AppUtils.isNetworkAvailable(instance)) {
            if (!AppUtils.isWifiConnected(instance)) {
                // isNotice 0 shows the prompt on every start. isNotice 1 shows it only while
                // noticeNum is 0 and then stores 1 there, so it appears once. Any other value
                // shows nothing.
                int isNotice = store.getInt("isNotice");
                if (isNotice == 0) {
                    Activity activity = AppUtils.getCurrentActivity();
                    if (activity != null) {
                        ConfirmVariantDialog dialog = new ConfirmVariantDialog(activity, "提示",
                                "当前网络处在非wifi环境，是否允许在线播放？", "是",
                                "否", true, new ConfirmVariantDialog.ConfirmVariantListener() {
                            @Override
                            public void onConfirm() {
                                // The first button switches the service to the offline list and
                                // clears mobilePlayAllowed; the second button only sets
                                // mobilePlayAllowed.
                                mobilePlayAllowed = false;
                                currentList = offlineList;
                                isOnline = false;
                            }

                            @Override
                            public void onCancel() {
                                mobilePlayAllowed = true;
                            }
                        });
                        dialog.show();
                    }
                } else if (isNotice == 1) {
                    int noticeNum = store.getInt("noticeNum");
                    if (noticeNum == 0) {
                        Activity activity = AppUtils.getCurrentActivity();
                        if (activity != null) {
                            ConfirmVariantDialog dialog = new ConfirmVariantDialog(activity, "提示",
                                    "当前网络处在非wifi环境，是否允许在线播放？", "是",
                                    "否", true, new ConfirmVariantDialog.ConfirmVariantListener() {
                                @Override
                                public void onConfirm() {
                                    mobilePlayAllowed = false;
                                    currentList = offlineList;
                                    isOnline = false;
                                }

                                @Override
                                public void onCancel() {
                                    mobilePlayAllowed = true;
                                }
                            });
                            dialog.show();
                        }
                        store.putInt(1, "noticeNum");
                    }
                }
            }
        }
        //监听通话状态
        listenPhoneState();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Binding returns no binder; clients steer the service only through broadcasts.
        return null;
    }

    /**
     * Every new playback goes through here. The old player is stopped and released, listeners get
     * music_clear, and a fresh idle player with this completion listener takes its place. pause
     * and resume rely on player being non-null afterwards.
     */
    private void resetPlayer() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
        Intent musicReset = new Intent();
        musicReset.setAction("cn.taldabex.bbsclient");
        musicReset.putExtra("msg", "music_clear");
        instance.sendBroadcast(musicReset);
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
    }

    /*
	 * ===========下载管理======================
	 */
    private void registerDownloadListeners(Article article) {
        // Only one completion receiver and one observer are kept. If unregistering throws
        // IllegalArgumentException because the receiver is not registered, the field is cleared,
        // and fresh ones are registered below either way.
        if (downloadReceiver != null) {
            try {
                unregisterReceiver(downloadReceiver);
            } catch (IllegalArgumentException ex) {
                downloadReceiver = null;
            }
        }
        if (observer != null) {
            getContentResolver().unregisterContentObserver(observer);
        }
        if (downloadRecords == null) {
            downloadRecords = new ArrayList<ArticleHolder>();
        }

        downloadManager = (DownloadManager) this.getSystemService(DOWNLOAD_SERVICE);
        downloadReceiver = new DownloadCompleteReceiver();
        registerReceiver(
                downloadReceiver,
                new IntentFilter(
                        DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // The observer's onChange does nothing. Its registration on the downloads URI is paired
        // with the receiver, so onDestroy removes both together.
        observer = new DownloadObserver(null);
        getContentResolver().registerContentObserver(DownloadQuery.DOWNLOADS_URI,
                true, observer);
    }

    /*
	 * 监听电话状态
	 */
    private void listenPhoneState() {
        TelephonyManager phoneState = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        callStateListener = new CallStateListener();
        // Call states go to CallStateListener until onDestroy switches it to LISTEN_NONE.
        phoneState.listen(callStateListener,
                PhoneStateListener.LISTEN_CALL_STATE);
    }

    private void initLists() {
        currentList = new ArrayList<Article>();
        historyList = new ArrayList<Article>();
    }

    private void initOnlineList() {
        onlineList = new ArrayList<Article>();
    }

    private void initOfflineList() {
        offlineList = new ArrayList<Article>();
    }

    /**
     * Every list switch passes through here. Missing lists are created, currentList and isOnline
     * are re-pointed, an index past the end goes back to 0, and the choice is saved under
     * listType.
     */
    private void applyListType(int listType) {
        if (currentList == null) {
            initLists();
        }
        if (onlineList == null) {
            initOnlineList();
        }
        if (offlineList == null) {
            initOfflineList();
        }
        if (listType == 0) {
            currentList = onlineList;
            isOnline = true;
        } else {
            currentList = offlineList;
            isOnline = false;
        }
        this.listType = listType;
        if (currentIndex >= currentList.size()) {
            currentIndex = 0;
        }
        new UserDataStore(instance).putInt(this.listType,
                "listType");
    }

    /**
     * Resets the player and switches to the requested list. It then scans for the entry whose
     * title equals id, sets currentIndex to it and plays it. The result is always false.
     */
    private boolean playById(String id, Boolean isOnline) {
        resetPlayer();
        if (id == null) {
            playTrack(
                    currentList.get(currentIndex), true);
        }
        if (isOnline) {
            applyListType(0);
        } else {
            applyListType(1);
        }
        int listIndex;
        for (listIndex = 0; listIndex < currentList.size(); listIndex++) {
            if (currentList.get(listIndex).getTitle().equals(id)) {
                currentIndex = listIndex;
                playTrack(currentList.get(listIndex), true);
            }
        }

        return false;
    }

    /**
     * Starts a track from the top with position 0 and bufferPercent 10; bufferPercent is the
     * download percentage the stream must reach before playback. The length is parsed from the
     * track's date field.
     */
    private void playTrack(Article track, boolean record) {
        if (currentList == null || currentList.size() == 0 || track == null
                ) {
            return;
        }
        playbackRequested = true;
        positionMs = 0;
        bufferPercent = 10;
        bufferedPosition = 0;
        durationMs = AppUtils.parseDurationMs(track.getDate());
        // An entry is added to the history only when its title differs from the last entry.
        // Because of this, playPrevious can replay the last history entry without adding it again.
        if (historyList.size() > 0) {
            if (track != null
                    && !historyList.get(historyList.size() - 1).getTitle()
                    .equals(track.getTitle())) {
                historyList.add(track);
            }
        } else {
            historyList.add(track);
        }
        // Saves the cursor before playback, so a restart reopens the same position in the list.
        new UserDataStore(instance).putInt(currentIndex,
                "cursor");
        // A local file plays directly. An offline track without a file goes to startPlayback,
        // which skips it. An online track without a file has its URL fetched and is streamed.
        if (AppUtils.fileExists(localPath(track))) {
            if (isOnline) {
                startPlayback(track, false, record);
                buffering = false;
            } else {
                startPlayback(track, false, record);
                buffering = true;
            }
        } else if (!isOnline) {
            startPlayback(track, false, record);
            buffering = true;
        } else {
            buffering = true;
            fetchPlayUrl(track);
        }
        currentId = currentList.get(currentIndex).getTitle();
    }

    /**
     * A live player is simply restarted. Without one, a player is rebuilt and the current track
     * runs through playTrack.
     */
    private void resume() {
        if (currentList == null || currentList.size() == 0) {
            return;
        }
        playbackRequested = true;
        shouldResume = true;
        if (currentList == null || currentList.size() == 0) {
            return;
        }
        if (player != null) {
            player.start();
        } else {
            resetPlayer();
            playTrack(
                    currentList.get(currentIndex), true);
        }
    }

    /**
     * Clears both request flags, so the call-state listener and the download callbacks do not
     * restart playback. It then broadcasts refresh.
     */
    private void pause() {
        playbackRequested = false;
        shouldResume = false;
        if (player != null) {
            player.pause();
        } else {
            resetPlayer();
        }
        Intent musicReset = new Intent();
        musicReset.setAction("cn.taldabex.bbsclient");
        musicReset.putExtra("msg", "refresh");
        instance.sendBroadcast(musicReset);
    }

    /**
     * Moves forward according to playType, and recurses until it reaches a title different from
     * currentId.
     */
    private void playNext() {
        System.gc();
        if (currentList == null || currentList.size() == 0) {
            return;
        }
        /*
		 * 如果列表只有一首，则重新播放这一首
		 */
        if (currentList.size() == 1) {
            playTrack(
                    currentList.get(currentIndex), true);
        } else if (playType == MODE_NORMAL || playType == MODE_LOOP) {
            /*
			 * 如果播放列表是最后一首，则到第一首位置开始播放
			 */
            if ((currentList.size() - 1) == currentIndex) {
                currentIndex = 0;
            } else {
                currentIndex++;
            }
            // If the new index holds the title already playing, it advances again, so a repeated
            // title is not played twice in a row.
            if (currentId != null && currentList.get(currentIndex).getTitle().equals(currentId)) {
                playNext();
            } else {
                currentId = currentList.get(currentIndex).getTitle();
                playTrack(
                        currentList.get(currentIndex), true);
            }
        } else if (playType == MODE_RANDOM) {
            int size = currentList.size();
            Random rand = new Random();
            // nextInt(size) already gives 0 to size-1, so the modulo leaves it unchanged; size 5
            // yields 0 to 4. Landing on currentId makes the call recurse and draw again.
            int randomIndex = rand.nextInt(size) % (size + 1);
            if (currentList.get(randomIndex).getTitle().equals(currentId)) {
                playNext();
            } else {
                currentIndex = randomIndex;
                currentId = currentList.get(currentIndex).getTitle();
                playTrack(
                        currentList.get(currentIndex), true);
            }
        }
    }

    /**
     * After 3 s on a Timer thread, advances to the next track if no buffering message is showing,
     * playback is requested, and the player is not playing. Only the latest scheduled check
     * survives.
     */
    private void scheduleBufferCheck() {
        TimerTask nextTask = new TimerTask() {
            public void run() {
                // "缓冲" appears in every buffering status, so a stream that is still loading is not
                // skipped.
                if (statusText.indexOf("缓冲") == -1) {
                    if (playbackRequested) {
                        if (!player.isPlaying()) {
                            playNext();
                        }
                    }
                }
            }
        };
        if (bufferTimer != null) {
            bufferTimer.cancel();
        }
        bufferTimer = new Timer();
        bufferTimer.schedule(nextTask, 3000);

    }

    /**
     * Steps back according to playType and plays without recording, so startPlayback keeps
     * skipping backwards if the file is missing.
     */
    private void playPrevious() {
        int index;
        if (currentList == null || currentList.size() == 0) {
            return;
        }
		/*
		 * 播放方式依照播放类型指定
		 */
        if (playType == MODE_NORMAL || playType == MODE_LOOP) {
			/*
			 * 如果当前是第一首，则到最后一首位置开始播放
			 */
            if (currentIndex == 0) {
                currentIndex = currentList.size() - 1;
            } else {
                currentIndex--;
            }
            // The previous track plays only when its title differs from currentId. The last
            // history entry is dropped first, so history follows the backward step.
            if (currentId == null || !currentList.get(currentIndex).getTitle().equals(currentId)) {
                currentId = currentList.get(currentIndex).getTitle();
                if (historyList.size() != 0) {
                    historyList.remove(historyList.size() - 1);
                }
                playTrack(
                        currentList.get(currentIndex), false);
            }
        } else if (playType == MODE_RANDOM) {
            // With no earlier history the random mode falls back to the index order. Otherwise it
            // pops the current entry, replays the one before it, and then finds that title's index
            // so currentIndex matches again.
            if (historyList.size() == 0 || historyList.size() == 1) {
                if (currentIndex == 0) {
                    currentIndex = currentList.size() - 1;
                } else {
                    currentIndex--;
                }
                playTrack(
                        currentList.get(currentIndex), false);
            } else {
                historyList.remove(historyList.size() - 1);
                playTrack(
                        historyList.get(historyList.size() - 1), false);
                /*
				 * 重置currentList指针
				 */
                for (index = 0; index < currentList.size(); index++) {
                    if (historyList.get(historyList.size() - 1).getTitle()
                            .equals(currentList.get(index).getTitle())) {
                        currentIndex = index;
                    }
                }
            }
        }
    }

    /**
     * 播放控制
     */
    private void startPlayback(Article track, boolean isTmp, boolean record) {

        // Builds a player for the music file, or for the tmp file when isTmp is true, seeks to
        // positionMs and starts it. On a missing local file it skips in the direction given by
        // record.
        String filePath;
        if (currentList == null || currentList.size() == 0) {
            return;
        }

        // Forced to 100 before the file is chosen, so the check against 10 times the played
        // fraction in onCompletion treats this file as fully available.
        downloadProgress = 100;

        resetPlayer();
        /*
         * isTmp为真时播放缓存目录中的文件，否则播放本地音乐文件
         */
        if (isTmp) {
            filePath = tmpPath(track);
        } else {
            filePath = localPath(track);
            shouldResume = false;
        }
        Uri uri = Uri.parse(filePath);
        durationMs = AppUtils.parseDurationMs(track.getDate());
        // Reduces to file exists or isOnline. An online track without a music file can still play
        // its tmp file.
        if (AppUtils.fileExists(localPath(track))
                || (!AppUtils.fileExists(localPath(track)) && isOnline)) {
            // MediaPlayer.create returns null when it cannot prepare the file. The bad file is
            // then deleted, and resume retries after 3000 ms on a Timer thread.
            player = MediaPlayer.create(this, uri);
            if (player == null) {
                player = new MediaPlayer();
                AppUtils.deleteFile(filePath);
                statusText = "文件错误，正在重试播放";
                Timer downTimer = new Timer();
                TimerTask downTask = new TimerTask() {
                    public void run() {
                        resume();
                        cancel();
                    }
                };
                downTimer.schedule(downTask, 3000);
            } else {
                // Seeking to positionMs resumes a rebuilt stream where the previous player
                // stopped; for a new track playTrack has already set it to 0.
                player.seekTo(positionMs);
                player.setOnCompletionListener(this);
                player.start();
                playbackRequested = true;
                skippedTracks = 0;
				/*
				 * 单曲循环
				 */
                if (playType == MODE_LOOP) {
                    player.setLooping(true);
                }
                // The current entry is flagged hidden and the lists are saved. The public texts
                // and albumUrl then switch to this track before listeners are told to refresh.
                currentList.get(currentIndex)
                        .setHidden(true);
                persistLists();
                statusText = currentList.get(currentIndex)
                        .getSummary();
                currentMusicId = currentList.get(currentIndex)
                        .getTitle();
                albumUrl = currentList.get(currentIndex).getLink();
                durationText = AppUtils
                        .formatDuration(durationMs);
                positionText = AppUtils.formatDuration(positionMs);
                player.start();
                Intent musicIntent = new Intent();
                musicIntent.setAction("cn.taldabex.bbsclient");
                musicIntent.putExtra("msg", "refresh");
                instance.sendBroadcast(musicIntent);
            }
        } else {
			/*
			 * 本地文件不存在，跳过这一首；整个列表都没有文件时停下
			 */
            if (player != null) {
                resetPlayer();
            }
            // Counts consecutive misses. With four tracks and no files, the fourth skip resets the
            // counter and stops, instead of cycling forever.
            if (++skippedTracks >= currentList.size()) {
                skippedTracks = 0;
                playbackRequested = false;
                return;
            }
			/*
			 * 按方向播放下一首或上一首
			 */
            if (record) {
                // record is true for forward plays and false for playPrevious, so the skip
                // continues in the same direction.
                playNext();
            } else {
                playPrevious();
            }
        }

    }

    /*
	 * ===========提取播放地址======================
	 */
    private void fetchPlayUrl(Article article) {
        // Does nothing without a network after resetting the player. Otherwise it marks a stream
        // as requested and starts PlayUrlTask, unless the music file has appeared, in which case
        // the track plays directly.
        if (currentList == null || currentList.size() == 0) {
            return;
        }
        resetPlayer();
        if (!AppUtils.isNetworkAvailable(instance)) {
            return;
        }
        playbackRequested = true;
        shouldResume = true;
        downloadProgress = 0;
        statusText = "正在获取播放地址……";
        if (!AppUtils.fileExists(localPath(article))) {
            int isLock = prefs.getInt("is_lock");
            if (isLock == 1) {
                onLockRequired();
            }
            PlayUrlTask task = new PlayUrlTask();
            task.execute(article);
        } else {
            playTrack(currentList.get(currentIndex),
                    true);
        }
        currentMusicId = currentList.get(currentIndex).getTitle();
        Intent musicIntent = new Intent();
        musicIntent.setAction("cn.taldabex.bbsclient");
        musicIntent.putExtra("msg", "refresh");
        instance.sendBroadcast(musicIntent);
    }

    private void onLockRequired() {
    }

    /**
     * Takes effect for the next track started; looping is only applied in startPlayback.
     */
    private void setPlayType(int type) {
        playType = type;
        new UserDataStore(instance).putInt(playType,
                "playType");
    }

    /**
     * Removes a title from the active list and history when that list is the target, then from the
     * named list. The music file is deleted only when neither list still holds the title.
     */
    public void removeTrack(String id, Boolean isOnline) {
        int listIndex;
        // Playback stops first if the title being removed is the one at currentIndex.
        if (this.isOnline == isOnline) {
            if (currentList != null && currentList.size() != 0
                    && currentList.get(currentIndex).getTitle().equals(id)) {
                playbackRequested = false;
                if (player != null) {
                    player.stop();
                }
                resetPlayer();
            }
            for (listIndex = 0; listIndex < currentList.size(); listIndex++) {
                if (currentList.get(listIndex).getTitle().equals(id)) {
                    currentList.remove(listIndex);
                    // Keeps currentIndex on the same track: removing index 1 while at 3 gives 2.
                    // An index left past the end is clamped to the last entry, or 0 when the list
                    // is empty.
                    if (listIndex < currentIndex) {
                        currentIndex--;
                    }
                    if (currentList.size() <= currentIndex) {
                        currentIndex = Math.max(currentList.size() - 1, 0);
                    }
                }
            }
            for (listIndex = 0; listIndex < historyList.size(); listIndex++) {
                if (historyList.get(listIndex).getTitle().equals(id)) {
                    historyList.remove(listIndex);
                }
            }
        }
        if (isOnline) {
            for (listIndex = 0; listIndex < onlineList.size(); listIndex++) {
                if (onlineList.get(listIndex).getTitle().equals(id)) {
                    resetPlayer();
                    onlineList.remove(listIndex);
                }
            }
            // Removing an online title pauses every FileDownloader task, including any stream of
            // the current track.
            FileDownloader.getImpl().pauseAll();
        } else {
            for (listIndex = 0; listIndex < offlineList.size(); listIndex++) {
                if (offlineList.get(listIndex).getTitle().equals(id)) {
                    offlineList.remove(listIndex);
                }
            }
            // Cancels any DownloadManager job recorded for this title.
            for (listIndex = 0; listIndex < downloadRecords.size(); listIndex++) {
                ArticleHolder holder = downloadRecords.get(listIndex);
                if (id.equals(holder.getArticle().getTitle())) {
                    downloadManager.remove(holder.getValue());
                }
            }
        }
        Boolean hasMusic = false;
        for (listIndex = 0; listIndex < onlineList.size(); listIndex++) {
            if (onlineList.get(listIndex).getTitle().equals(id)) {
                hasMusic = true;
            }
        }
        for (listIndex = 0; listIndex < offlineList.size(); listIndex++) {
            if (offlineList.get(listIndex).getTitle().equals(id)) {
                hasMusic = true;
            }
        }
        if (!hasMusic) {
            //删除记录文件
            AlbumFileHelper.deleteFile(AppUtils.getAppDirectory(instance)
                    + "music/" + id + ".taldabex");
        }
        persistLists();
    }

    /**
     * 添加文章到播放器
     *
     * @param article 文章
     */
    private boolean addTrack(Article article,
                             Boolean isOnline) {
        // Adds a track to the online or offline list unless that list already has the title, in
        // which case it returns false. The active list is then re-pointed and everything saved.
        int listIndex;
        if (currentList == null) {
            initLists();
        }
        if (onlineList == null) {
            initOnlineList();
        }
        if (offlineList == null) {
            initOfflineList();
        }
        if (isOnline) {
            for (listIndex = 0; listIndex < onlineList.size(); listIndex++) {
                if (onlineList.get(listIndex).getTitle()
                        .equals(article.getTitle())) {
                    return false;
                }
            }
            onlineList.add(article);
        } else {
            for (listIndex = 0; listIndex < offlineList.size(); listIndex++) {
                if (offlineList.get(listIndex).getTitle()
                        .equals(article.getTitle())) {
                    return false;
                }
            }
            offlineList.add(article);
            // A new offline track without a music file starts a download, except when it is the
            // title queued last.
            if (!AppUtils.fileExists(localPath(article))) {
                //需要下载
                if (lastDownloadId == null || !lastDownloadId.equals(article.getTitle())) {
                    UrlFetchTask fetchTask = new UrlFetchTask();
                    fetchTask.execute(article);
                }
            }
        }
        applyListType(listType);
        persistLists();
        return true;
    }

    /**
     * Unlike addTrack, this fetches whether or not a file exists and ignores lastDownloadId.
     * UrlFetchTask still drops titles already in resolvedList.
     */
    private void redownload(Article article) {
        UrlFetchTask fetchTask = new UrlFetchTask();
        fetchTask.execute(article);
    }

    /**
     * 自然播放完毕后操作
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // With no network the times are cleared and scheduleBufferCheck decides after 3 s whether
        // to move on.
        if (!AppUtils.isNetworkAvailable(instance)) {
            positionMs = 0;
            durationMs = 0;
            bufferPercent = 10;
            scheduleBufferCheck();
        } else {
            // A completion counts as the real end only from 2 s in and within 2 s of the length.
            // For example, 179000 of 180000 ms gives 181000 ≥ 180000, so the next track plays, or
            // the same one in loop mode.
            if (positionMs >= 2000) {
                if (positionMs + 2000 >= durationMs) {
                    if (playbackRequested) {
                        bufferedPosition = 0;
                        positionMs = 0;
                        durationMs = 0;
                        if (playType == MODE_LOOP) {
                            playById(
                                    currentList.get(currentIndex).getTitle(), isOnline);
                        } else {
                            playNext();
                        }
                    }
                } else {
                    // An early end means the player ran out of data. Unless FileDownloader reports
                    // status 3 for the task id kept in the track's count, the mismatch is
                    // reported, and the code moves on when playback is requested.
                    Article targetArticle = currentList.get(currentIndex);
                    if (FileDownloader.getImpl().getStatus(targetArticle.getCount()) != 3) {
                        reportError("音乐ID:" + targetArticle.getTitle() + " 歌曲名称：" + targetArticle.getSummary() + " 音乐时间与实际不符，文件可能已经损坏");
                        if (playbackRequested) {
                            bufferedPosition = 0;
                            positionMs = 0;
                            durationMs = 0;
                            if (playType == MODE_LOOP) {
                                playById(
                                        currentList.get(currentIndex).getTitle(), isOnline);
                            } else {
                                playNext();
                            }
                        }
                    }
                    bufferedPosition = positionMs;
                    // The stream resumes from the tmp file once download progress is ahead of the
                    // played part. For example, stopping at 60000 of 180000 ms gives fraction
                    // 0.333, bufferPercent 43, and a restart when downloadProgress exceeds 3.33.
                    double percent = ((double) positionMs / durationMs);
                    bufferPercent = (int) (percent * 100 + 10);
                    statusText = "正在缓冲";
                    if (downloadProgress > 10 * percent) {
                        startPlayback(targetArticle, true, true);
                    }
                }
            }

        }
    }

    /**
     * Queues the stream URL, held in the content field, for download into the tmp path and visible
     * in the downloads UI. The returned id is recorded with the track for handleDownloadStatus.
     */
    private void enqueueDownload(Article article) {
        DownloadManager.Request request = new DownloadManager.Request(
                Uri.parse(article.getContent()));
        request.setDestinationUri(Uri.fromFile(new File(tmpPath(article))));
        request.setTitle(article.getSummary());
        request.setDescription(article.getSummary());
        request.setShowRunningNotification(true);
        request.setVisibleInDownloadsUi(true);
        request.setMimeType("application/cn.ibabyzonedownload.file");
        long id = downloadManager.enqueue(request);
        lastDownloadId = article.getTitle();

        ArticleHolder holder = new ArticleHolder();
        holder.setValue(id);
        holder.setArticle(article);

        downloadRecords.add(holder);
    }

    /**
     * Music files are named by title, so two tracks with the same title share one file.
     */
    public String localPath(Article track) {
        return AppUtils.getAppDirectory(instance) + "music/"
                + track.getTitle() + ".taldabex";
    }

    /**
     * Same name as localPath, but in tmp; finished downloads are copied from here to the music
     * directory.
     */
    public String tmpPath(Article track) {
        return AppUtils.getAppDirectory(instance) + "tmp/" + track.getTitle()
                + ".taldabex";
    }

    /**
     * Reads one DownloadManager row by id. On success it copies the tmp file of every record with
     * that id into the music directory. Success and failure both remove the job.
     */
    private void handleDownloadStatus(long downloadId) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor c = downloadManager.query(query);
        if (c != null && c.moveToFirst()) {
            int status = c.getInt(c
                    .getColumnIndex(DownloadManager.COLUMN_STATUS));
            int totalColumn = c
                    .getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
            int currentColumn = c
                    .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
            int totalSize = c.getInt(totalColumn);
            int currentSize = c.getInt(currentColumn);
            // For example, 512000 of 2048000 bytes gives 25.
            downloadProgress = (int) Math.floor(((double) currentSize / totalSize) * 100);
            switch (status) {
                case DownloadManager.STATUS_SUCCESSFUL:
                    for (int i = 0; i < downloadRecords.size(); i++) {
                        ArticleHolder downloadRecord = downloadRecords.get(i);
                        if (downloadRecord.getValue() == downloadId) {
                            Article tmpTrack = downloadRecord.getArticle();
                            AppUtils.copyFile(tmpPath(tmpTrack),
                                    localPath(tmpTrack));
                        }
                    }
                    // The copy must come before remove, because removing a finished download also
                    // deletes its file.
                    downloadManager.remove(downloadId);
                    break;
                case DownloadManager.STATUS_FAILED:
                    downloadManager.remove(downloadId);
                    break;
            }
        }
    }

    /**
     * Resets the player only when the current entry has the same summary as the given article. Any
     * exception, such as an index outside the list, is printed and ignored.
     */
    public void resetIfCurrent(Article article) {
        try {
            if (currentList.get(currentIndex) == null) {
                return;
            }
            if (!currentList.get(currentIndex).getSummary().equals(article.getSummary())) {
                return;
            }
            if (player != null) {
                player.reset();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Saves all three lists, so callers need not know which one changed.
     */
    private void persistLists() {
        if (store == null) {
            store = new ApiClient(this);
        }
        store.saveCurrentList(currentList);
        store.saveOnlineList(onlineList, instance);
        store.saveOfflineList(offlineList, instance);
    }

    /**
     * Commands and the service's own refresh and music_clear broadcasts share one action. Messages
     * that match no branch in CommandReceiver are ignored.
     */
    public void registerCommandReceiver() {
        commandReceiver = new CommandReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.taldabex.bbsclient");
        AppUtils.registerAppReceiver(this, commandReceiver, filter);
    }

    /*
     * ===========CALLSTATELISTENER START=============
     */
    class CallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            // The OFFHOOK case has no break and continues into RINGING. Its own branch has already
            // cleared playbackRequested, so the RINGING check does nothing there.
            switch (state) {
                /*
                 * 电话状态为无状态时，执行播放
                 */
                case TelephonyManager.CALL_STATE_IDLE:
                    // Playback resumes after a call only if the call paused it; a track the user
                    // paused stays paused.
                    if (pausedByCall) {
                        pausedByCall = false;
                        player.start();
                        playbackRequested = true;
                    }
                    break;
                /*
                 * 电话状态为通话状态时，停止播放
                 */
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    if (instance.playbackRequested) {
                        player.pause();
                        playbackRequested = false;
                        pausedByCall = true;
                    }
                /*电话状态为响铃状态时，如果播放状态为是,则停止播放*/
                case TelephonyManager.CALL_STATE_RINGING:
                    if (instance.playbackRequested) {
                        player.pause();
                        playbackRequested = false;
                        pausedByCall = true;
                    }
                    break;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Teardown mirrors onCreate: lock, receivers, observer, phone listener, polling, timer and
        // player. The download receiver and observer exist only after a download was started.
        if (wifiLock.isHeld()) {
            wifiLock.release();
        }
        unregisterReceiver(commandReceiver);
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
            getContentResolver().unregisterContentObserver(observer);
        }
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(callStateListener,
                PhoneStateListener.LISTEN_NONE);
        // Stops the polling loop, so no tick touches a released player.
        handler.removeCallbacks(progressRunnable);
        if (bufferTimer != null) {
            bufferTimer.cancel();
        }
        if (player != null) {
            player.release();
            player = null;
        }
    }

    class CommandReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            // The msg extra chooses the action. Every branch compares against a fixed string, and
            // unknown values fall through untouched.
            String msg = arg1.getExtras().getString("msg");
            if (msg.equals("PLAY")) {
                resume();
            } else if (msg.equals("PAUSE")) {
                pause();
            } else if (msg.equals("playZDMusicById")) {
                String id = arg1.getExtras().getString("id");
                // Tracks are treated as online when the isOnline extra is missing.
                Boolean isOnline = arg1.getExtras().getBoolean("isOnline", true);
                playById(id, isOnline);
            } else if (msg.equals("NEXT")) {
                playNext();
            } else if (msg.equals("PRE")) {
                playPrevious();
            } else if (msg.equals("Normal")) {
                setPlayType(MODE_NORMAL);
            } else if (msg.equals("STOP")) {
                pause();
            } else if (msg.equals("Loop")) {
                setPlayType(MODE_LOOP);
            } else if (msg.equals("Random")) {
                setPlayType(MODE_RANDOM);
            } else if (msg.equals("download")) {
                // Builds a track from the f_id, f_name, f_music_size and f_file extras. A missing
                // name becomes the text "null", and f_music_size goes into the date field that
                // playback parses for the length.
                Article article = new Article();
                article.setTitle(arg1.getExtras().getString("f_id"));
                article.setSummary(arg1.getExtras().getString("f_name") + "");
                article.setDate(arg1.getExtras().getString(
                        "f_music_size"));
                article.setPicture(arg1.getExtras().getString("f_file"));
                addTrack(article, false);
            } else if (msg.equals("redownload")) {
                Article article = new Article();
                article.setTitle(arg1.getExtras().getString("f_id"));
                article.setSummary(arg1.getExtras().getString("f_name") + "");
                article.setDate(arg1.getExtras().getString(
                        "f_music_size"));
                article.setPicture(arg1.getExtras().getString("f_file"));
                redownload(article);
            } else if (msg.equals("errplay")) {
                // 不做处理
            } else if (msg.equals("addMusic")) {
                Article article = new Article();
                article.setTitle(arg1.getExtras().getString("f_id"));
                article.setSummary(arg1.getExtras().getString("f_name") + "");
                article.setDate(arg1.getExtras().getString(
                        "f_music_size"));
                article.setPicture(arg1.getExtras().getString("f_file"));
                addTrack(article, true);
            } else if (msg.equals("addAndPlayMusic")) {
                Article article = new Article();
                article.setTitle(arg1.getExtras().getString("f_id"));
                article.setSummary(arg1.getExtras().getString("f_name") + "");
                article.setDate(arg1.getExtras().getString(
                        "f_music_size"));
                article.setPicture(arg1.getExtras().getString("f_file"));
                Boolean isOnline = arg1.getExtras().getBoolean("isOnline", true);
                addTrack(article, isOnline);
                // The add may be refused as a duplicate, but the title is played either way
                // because playById looks it up by title.
                playById(article.getTitle(), isOnline);
            }
        }

    }

    class DownloadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing id gives 0, which matches no download row, so handleDownloadStatus does
            // nothing.
            long id = intent.getLongExtra(
                    DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            handleDownloadStatus(id);
        }
    }

    class DownloadObserver extends ContentObserver {
        public DownloadObserver(Handler handler) {
            super(handler);
        }

        public void onChange(boolean selfChange) {
        }
    }

    /**
     * Sends one error report in the background. Network and JSON failures are swallowed, and the
     * result is always null.
     */
    private class FeedbackTask extends AsyncTask<String, Void, String> {
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(String result) {
            onFeedbackSent(result);
        }

        /**
         * 提交错误报告
         *
         * @param urls
         * @return
         */
        @Override
        protected String doInBackground(String... urls) {
            String content = urls[0];
            ApiClient client = new ApiClient(instance);
            try {
                // The report text is URL-encoded into the Suggest action's content parameter.
                client.postAction("Suggest" + "&mail="
                        + "musicerror@mail.example" + "&content=" + URLEncoder.encode(content) + "&from=2");
            } catch (JSONException e) {
            } catch (IOException e) {
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        protected void onFeedbackSent(String result) {

        }

    }

    /**
     * 提交播放错误报告
     *
     * @param errLog 错误内容
     */
    public void reportError(String errLog) {
        // Each report starts its own task.
        FeedbackTask task = new FeedbackTask();
        task.execute(errLog);
    }

    /**
     * Fetches the stream URL for one track and hands it to startDownloadTask. The tries field is
     * shared by the recursive retries below.
     */
    private class PlayUrlTask extends AsyncTask<Article, Void, String> {
        Article article;
        int tries = 0;

        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(String result) {
            // Whatever the outcome, the status becomes the connecting text once the task finishes.
            showConnecting(result);
        }

        /**
         * 请求播放地址并开始下载，失败时隔一会儿重试，最多试 URL_TRIES 次
         *
         * @param Articles
         * @return
         */
        @Override
        protected String doInBackground(Article... Articles) {
            article = Articles[0];
            // Trace: the first call raises tries to 1 and does not wait. Each failure calls again,
            // raising tries to 2 and then 3 with a 2000 ms sleep each time. A fourth call finds 4
            // > 3 and gives up.
            if (tries++ > 0) {
                if (tries > URL_TRIES) {
                    return null;
                }
                SystemClock.sleep(URL_RETRY_DELAY);
            }
            ApiClient client = new ApiClient(instance);
            try {
                if (article.getTitle() != null) {//请求下载地址
                    client.requestAction("GetMusicURL", article.getTitle());
                    article.setContent(client.getResultString());
                    // The URL stored in the content field also identifies the track in the
                    // progress callbacks.
                    startDownloadTask(article);
                    int isLock = prefs.getInt("is_lock");
                    if (!AppUtils.isLoggedIn(instance)) {
                        if (isLock == 1) {//未登录时记录试听次数
                            int tryPlay = prefs.getInt("notloginplaynumber");
                            // The counter goes up by one per stream while not logged in with
                            // is_lock 1. It is left unchanged when it equals 999.
                            if (tryPlay != 999) {
                                tryPlay += 1;
                                prefs.putInt(tryPlay,
                                        "notloginplaynumber");
                            }
                        }
                    }
                }
            } catch (ClientProtocolException e) {
                statusText = "获取播放地址失败，正在重试……";
                // Retries on the same background thread by recursion, so the retry limit above
                // also bounds the depth.
                doInBackground(article);

            } catch (JSONException e) {
                statusText = "获取播放地址失败，正在重试……";
                doInBackground(article);
            } catch (IOException e) {
                statusText = "获取播放地址失败，正在重试……";
                doInBackground(article);
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        protected void showConnecting(String result) {
            statusText = "正在连接……";
        }

    }

    /**
     * Streams a track into its tmp file with FileDownloader. The listener starts playback once
     * enough has arrived and copies the file to the music directory when it finishes.
     */
    private void startDownloadTask(final Article article) {
        String sourceUrl = article.getContent();
        // Pauses all other tasks, so only the newest stream keeps downloading.
        FileDownloader.getImpl().pauseAll();
        downloadTask = FileDownloader.getImpl().create(sourceUrl);
        downloadTask.setPath(tmpPath(article));
        downloadTask.setMinIntervalUpdateSpeed(1000);
        downloadTask.setListener(new FileDownloadListener() {
            @Override
            protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            }

            @Override
            protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                // Progress counts only for the current track, matched by its content URL, and only
                // while a player exists.
                if (player == null || currentList.size() == 0 || !article.getContent().equals(currentList.get(currentIndex).getContent())) {
                    return;
                }
                downloadProgress = (int) (((double) soFarBytes / totalBytes) * 100);
                // Below bufferPercent the status shows buffering and the times read zero. For
                // example, with bufferPercent 10, 5% shows the buffering percentage, and 12%
                // starts playback from the tmp file if it is not playing and a stream is wanted.
                if (downloadProgress < bufferPercent) {
                    statusText = "正在缓冲" + downloadProgress + "%";
                    durationText = "00:00";
                    positionText = "00:00";
                    durationMs = 100;
                    positionMs = 0;
                    buffering = true;
                } else {
                    if (player != null && !player.isPlaying() && shouldResume) {
                        startPlayback(currentList.get(currentIndex), true, true);
                    }
                    buffering = false;
                }
            }

            @Override
            protected void blockComplete(BaseDownloadTask task) {
            }

            @Override
            protected void retry(final BaseDownloadTask task, final Throwable ex, final int retryingTimes, final int soFarBytes) {
            }

            @Override
            protected void completed(BaseDownloadTask task) {
                // A finished stream becomes a local file, so later plays of this title skip the
                // network.
                AppUtils.copyFile(tmpPath(article), localPath(article));
                article.setHidden(true);
                store.saveCurrentList(currentList);
                if (player != null && !player.isPlaying() && shouldResume) {
                    startPlayback(currentList.get(currentIndex), true, true);
                }
                buffering = false;
            }

            @Override
            protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            }

            @Override
            protected void error(BaseDownloadTask task, Throwable e) {
                // A failed download moves to the next track.
                statusText = "获取播放地址失败，该地址已经失效";
                playNext();
            }

            @Override
            protected void warn(BaseDownloadTask task) {
            }

        });
        // The task id returned by start is kept in the track's count field, and onCompletion
        // queries its status from there.
        article.setCount(downloadTask.start());
        store.saveCurrentList(currentList);
    }

    /**
     * Fetches a download URL and queues it with DownloadManager. It uses the same counted retries
     * as PlayUrlTask.
     */
    private class UrlFetchTask extends AsyncTask<Article, Void, String> {
        Article article;
        int tries = 0;

        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(String result) {
            onFetchDone(result);
        }

        /**
         * 请求下载地址并加入系统下载，失败时隔一会儿重试，最多试 URL_TRIES 次
         *
         * @param Articles
         * @return
         */
        @Override
        protected String doInBackground(Article... Articles) {
            article = Articles[0];
            if (tries++ > 0) {
                if (tries > URL_TRIES) {
                    return null;
                }
                SystemClock.sleep(URL_RETRY_DELAY);
            }
            ApiClient client = new ApiClient(instance);
            try {
                client.requestAction("GetMusicURL", article.getTitle());
                article.setContent(client.getResultString());
                // The URL is requested first. A title already in resolvedList then stops here, so
                // a track is queued at most once per service run.
                for (int i = 0; i < resolvedList.size(); i++) {
                    if (resolvedList.get(i).getTitle().equals(article.getTitle())) {
                        return null;
                    }
                }
                // Listeners are re-registered before each enqueue, so the completion broadcast for
                // this id reaches handleDownloadStatus.
                registerDownloadListeners(article);
                enqueueDownload(article);
                resolvedList.add(article);
            } catch (ClientProtocolException e) {
                doInBackground(article);

            } catch (JSONException e) {
                doInBackground(article);
            } catch (IOException e) {
                doInBackground(article);
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        protected void onFetchDone(String result) {

        }

    }


}
