/*
 * Shows the music player screen on top of a separately running MusicService. It reads the
 * service's static instance for position, duration, title, mode and cover, and only touches the
 * player directly to seek. Commands go out as broadcasts on one shared action carrying a msg
 * extra: play, pause, skip, mode change and download. syncWithService starts a Handler loop that
 * polls the service every 500 ms to refresh the labels, seek bar, cover and play button, while
 * RefreshReceiver starts or stops the disc spin on a refresh message. The sleep timer is picked in
 * an in-screen list that writes selectedTiming and is handed to OffService, and two AsyncTasks
 * fetch a cover and share info, each leaving its result in a field.
 */
package cn.taldabex.bbsclient.music;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import cn.taldabex.bbsclient.R;
import cn.taldabex.defineview.LoadingDialog;
import cn.taldabex.library.ApiClient;
import cn.taldabex.library.AppUtils;
import cn.taldabex.library.UserDataStore;
import cn.taldabex.model.Article;
import cn.taldabex.service.MusicService;
import cn.taldabex.service.OffService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaPlayerMusicActivity extends Activity {
	/**
	 * Shown in place of the timing list; the timer-cancel path and showTimingList hide it again.
	 */
	public TextView timeView;
	private RelativeLayout albumLayout;
	private TextView musicNameView;//正在播放的歌曲名字
	private TextView currentTimeView;// 当前音乐播放时间
	private TextView maxTimeView;// 音乐播放最大时间值
	private RefreshReceiver refreshReceiver;
	private Activity activity;
	/**
	 * Mirror of MusicService.instance.playbackRequested, refreshed by the poll loop, onResume and
	 * RefreshReceiver; the play button uses it to choose between PAUSE and PLAY.
	 */
	private boolean playing;
	/**
	 * Copied from the service only when the download button is tapped; it picks download versus
	 * redownload and which service list CoverLoadTask patches.
	 */
	private boolean isOnlineMusic;
	/**
	 * Holds one of MusicService.MODE_NORMAL, MODE_LOOP or MODE_RANDOM as read from the service's
	 * playType.
	 */
	private int playMode;//播放模式
	private SeekBar seekBar;
	/**
	 * These three are cached from the service on every poll tick and are null until the first tick
	 * that finds a service; download, cover and share requests read them.
	 */
	private String musicId;
	private String musicName;
	private String musicSize;
	private ImageView discImage;
	private RotateAnimation discAnimation;
	private RotateAnimation discAnimationAlt;
	private ListView timingList;

	private String[] timingOptions;
	/**
	 * Timing choice kept as the same text as a list option, so TimingAdapter can match it with
	 * equals; "0" means nothing chosen, and the OK button refuses that value.
	 */
	private String selectedTiming = "0";
	private Handler refreshHandler;
	private RelativeLayout discLayout;
	private RelativeLayout timingLayout;
	private Button listButton;
	private Button downloadButton;
	private Button shareButton;
	private Button closeTimingButton;
	private Button backButton;
	private Button nextButton;
	private Button preButton;
	private Button playButton;
	private Button sequenceButton;
	private Button timingOkButton;
	private GestureDetector gestureDetector;
	private TimingAdapter timingAdapter;
	/**
	 * Assigned in onCreate so the live screen can be reached statically.
	 */
	public static MediaPlayerMusicActivity instance;
	private RelativeLayout guideLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.gc(); 
		setContentView(R.layout.mediaplay_music);
		instance = this;
		activity = this;
		
		albumLayout = (RelativeLayout) activity.findViewById(R.id.relativeLayout_album);
		discLayout = (RelativeLayout) activity.findViewById(R.id.relativeLayout_disc);
		timingLayout = (RelativeLayout) activity.findViewById(R.id.relativeLayout_timing);
		guideLayout=(RelativeLayout)activity.findViewById(R.id.RelativeLayout_guide);
		musicNameView = (TextView) activity.findViewById(R.id.textView_music_name);
		currentTimeView = (TextView) activity.findViewById(R.id.time_this);
		maxTimeView = (TextView) activity.findViewById(R.id.time_max);
		timeView = (TextView) activity.findViewById(R.id.textView_time);
		seekBar = (SeekBar) activity.findViewById(R.id.SeekBar);
		
		discImage = (ImageView) activity.findViewById(R.id.imageView_disc);
		backButton = (Button) activity.findViewById(R.id.btn_back);
		playButton = (Button) activity.findViewById(R.id.btn_play);
		nextButton = (Button) activity.findViewById(R.id.btn_next);
		preButton = (Button) activity.findViewById(R.id.btn_pre);
		sequenceButton = (Button) activity.findViewById(R.id.btn_sequence);
		downloadButton = (Button) activity.findViewById(R.id.btn_download);
		shareButton = (Button) activity.findViewById(R.id.btn_share);
		listButton = (Button) activity.findViewById(R.id.btn_list);
		closeTimingButton = (Button) activity.findViewById(R.id.btn_close);
		timingOkButton = (Button) activity.findViewById(R.id.btn_ok);

		final UserDataStore userStore=new UserDataStore(this);
		// The guide overlay is made visible unless the stored flag is 1; one tap on it hides it
		// and stores 1, so later launches skip it.
		int guide_mediaplay=userStore.getInt("guide_mediaplay");
		if (guide_mediaplay!=1) {
			guideLayout.setVisibility(View.VISIBLE);
		}
		guideLayout.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				guideLayout.setVisibility(View.GONE);
				userStore.putInt(1, "guide_mediaplay");
			}
		});
		
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});

		// Progress is only recorded while dragging and applied on release, so the player seeks
		// once per drag instead of on every step.
		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			private int progress;

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				this.progress = progress;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (MusicService.instance != null) {
					// With no network or a non-online track, seek straight to the dragged point;
					// positionMs is set too because the poll loop copies it back into the seek bar
					// every tick.
					if (!AppUtils.isNetworkAvailable(activity)
							|| !MusicService.instance.isOnline) {
						if (MusicService.player != null)
							MusicService.player.seekTo(progress);
						MusicService.instance.positionMs = progress;
					} else {
						// 计算要缓冲的进度百分比
						MusicService.instance.bufferedPosition = progress;
						// Percent of the track the user dragged to, e.g. progress 30000 of
						// durationMs 120000 gives 30000 * 100 / 120000 = 25.
						MusicService.instance.bufferPercent = MusicService.instance.bufferedPosition * 100 / MusicService.instance.durationMs;

						// 判断要拖动进度大小，是否超过缓冲进度
						int maxProgress;
						// The seek limit is the downloaded share of the track: downloadProgress 40
						// of durationMs 200000 gives 0.40 * 200000 = 80000 ms.
						if (!MusicService.instance.isOnline)
							maxProgress = MusicService.instance.durationMs;
						else
							maxProgress = (int) (((double) MusicService.instance.downloadProgress / 100 * (double) MusicService.instance.durationMs));
						// A drag past the downloaded part is clamped to 200 ms before its end,
						// e.g. dragging to 150000 with a limit of 80000 seeks to 79800.
						if (progress > maxProgress) {
							MusicService.player.seekTo(maxProgress - 200);
							MusicService.instance.positionMs = maxProgress - 200;
						} else {
							MusicService.player.seekTo(progress);
							MusicService.instance.positionMs = progress;

						}
						
						if (MusicService.instance.isOnline) {
						
						}

						
					}
				}
			}
		});
		
		
		listButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(activity, MediaPlayerMusicListActivity.class);
				activity.startActivity(intent);
			}
		});
		
		downloadButton.setOnClickListener(new OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				// The online flag is refreshed at tap time so the broadcast asks for download on
				// an online track and redownload otherwise.
				if(MusicService.instance!=null)
					isOnlineMusic=MusicService.instance.isOnline;
				if (musicId != null && musicName != null) 
				{
					// On a non-wifi connection the same broadcast and toast only happen after the
					// user confirms in the dialog; on wifi they happen at once.
					if (!AppUtils.isWifiConnected(activity)) { 
						@SuppressWarnings("static-access")  
						final View confirmView = AppUtils.showConfirmBox(
							activity,
							"提示",
							"当前网络处在非wifi环境，'" + musicName + "'是否允许下载？",
							false);
						Button btnConfirm = (Button) confirmView
							.findViewById(R.id.btn_conflrm);
						Button btnCancel = (Button) confirmView
							.findViewById(R.id.btn_cancel);
		
						btnConfirm.setOnClickListener(new OnClickListener() {
		
							@Override
							public void onClick(View v) {							
								Intent intent = new Intent();
								intent.setAction("cn.taldabex.bbsclient");
								if(isOnlineMusic)
									intent.putExtra("msg", "download");
								else
									intent.putExtra("msg", "redownload");
								intent.putExtra("f_id", musicId);
								intent.putExtra("f_name", musicName);
								intent.putExtra("f_music_size", musicSize);
								intent.putExtra("f_file", "");
								activity.sendBroadcast(intent);
								AppUtils.showToast(activity, musicName+ " 添加离线播放列表成功");
		
								AppUtils.dismissConfirmBox(activity,
									confirmView);
							}
		
						});
						btnCancel.setOnClickListener(new OnClickListener() {
		
							@Override
							public void onClick(View v) {
								AppUtils.dismissConfirmBox(activity,
									confirmView);
							}
		
						});
					} else {						
						Intent intent = new Intent();
						intent.setAction("cn.taldabex.bbsclient");
						if(isOnlineMusic)
							intent.putExtra("msg", "download");
						else
							intent.putExtra("msg", "redownload");
						intent.putExtra("f_id", musicId);
						intent.putExtra("f_name", musicName);
						intent.putExtra("f_music_size", musicSize);
						intent.putExtra("f_file", "");
						activity.sendBroadcast(intent);
						
						AppUtils.showToast(activity, musicName+ " 添加"
							+ "离线播放列表成功");
					}
				} else {
					AppUtils.showMessageDialog(activity, "当前播放曲目为空！");
				}
			}
		});
		
		
		closeTimingButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				timingLayout.setVisibility(View.GONE);
			}
		});

		timingOkButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Integer.valueOf parses the selection; because this zero check comes first,
				// cancelling a running timer also needs a nonzero selectedTiming, which
				// initTimingView seeds from the remaining time.
				if (Integer.valueOf(selectedTiming) == 0) {
					AppUtils.showMessageDialog(activity, "请选择时间");
				} else {
					// With no live OffService instance the tap does nothing.
					if (OffService.instance != null) {
						// The button toggles: with no timer running (remaining 0) it starts one
						// for the selection; otherwise it cancels, resets the selection to "0" and
						// shows the list again.
						if (OffService.instance.getRemaining() == 0) {
							timingLayout.setVisibility(View.GONE);
							OffService.instance.setTiming(Integer.valueOf(selectedTiming));
							OffService.instance.startTiming();
							AppUtils.showMessageDialog(activity, "定时启动成功");
							timingOkButton.setText("关闭定时");
						} else {
							selectedTiming = "0";
							OffService.instance.setTiming(0);
							OffService.instance.cancelTiming();
							AppUtils.showMessageDialog(activity, "定时停止成功");
							timingOkButton.setText("启动定时");
							timingList.setVisibility(View.VISIBLE);
							timeView.setVisibility(View.GONE);
							timingAdapter.notifyDataSetChanged();
							timingLayout.setVisibility(View.GONE);
	
						}
					}

				}
			}
		});
		

		
		shareButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The single empty parameter is not read; fetchShareInfo takes musicId and
				// musicName from the activity.
				ShareInfoTask task = new ShareInfoTask();
				String[] params = new String[] {""};
				task.execute(params);
			}
		});
		
		// initTimingView needs timingOkButton, which is looked up above, because it may relabel
		// it.
		initTimingView();
		// The animations must exist before startDiscSpin below, which does nothing while
		// discAnimation is null.
		setupAnimations();
		// Binds the transport buttons, then starts the poll loop and registers the receiver.
		initPlayer();

		if(MusicService.instance!=null&&MusicService.instance.playbackRequested)
			startDiscSpin();
		
		
		// 屏幕手势
		gestureDetector = new GestureDetector(this, new SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2,
					float velocityX, float velocityY) {

				// Flings slower than 100 px/s vertically are swallowed. A downward move of more
				// than 200 px in raw screen coordinates closes the screen, for example from y 300
				// to y 600 at 800 px/s. An equally long upward fling is consumed with no action,
				// and shorter ones go to the default handler.
				if (Math.abs(velocityY) < 100) {
					return true;
				}
				if ((e2.getRawY() - e1.getRawY()) > 200) {// 向下滑动 
					
					finish();
					
					return true;
				} else {
					if ((e1.getRawY() - e2.getRawY()) > 200) {// 向上滑动
							
					} else {
						return super.onFling(e1, e2, velocityX, velocityY);
					}
				}
				return true;
			}
		});
		
		
		
		
	}
	
	/**
	 * 初始化 各种动画
	 * 
	 * */
	public void setupAnimations() {
		
		// One full turn about the layout's centre every 18 seconds at constant speed, repeated
		// 9999 times, which is about 50 hours; fillAfter keeps the last angle if the repeats ever
		// run out.
		discAnimation = new RotateAnimation(0,360,Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		discAnimation.setInterpolator(new LinearInterpolator());
		discAnimation.setRepeatCount(9999);
		discAnimation.setFillAfter(true);
		discAnimation.setDuration(18000);
		

		discAnimationAlt = new RotateAnimation(0,360,Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		discAnimationAlt.setInterpolator(new LinearInterpolator());
		discAnimationAlt.setRepeatCount(9999);
		discAnimationAlt.setFillAfter(true);
		discAnimationAlt.setDuration(18000);
	}
	
	/**
	 * 
	 * 开始执行dis 旋转动画
	 * 
	 * */
	public void startDiscSpin() {
		
		// Calling this again restarts the rotation from its first frame, so next and previous taps
		// reset the disc angle.
		if(discAnimation!=null)
			discLayout.startAnimation(discAnimation);
		
		if(discAnimationAlt!=null)
		{}
		
	}
	
	/**
	 * 
	 * 暂停执行dis 旋转动画
	 * 
	 * */
	public void stopDiscSpin() {
		
		// clearAnimation removes the rotation, so the disc returns to its unrotated pose instead
		// of pausing at its current angle.
		if(discAnimation!=null)
			discLayout.clearAnimation();
		
		if(discAnimationAlt!=null)
		{}	
	}
	
	
	
	public void initPlayer(){
		bindControlButtons();
		syncWithService();
	}
	
	
	public void syncWithService(){
		// playMode is read once here to set the mode icon; the mode button reads it from the
		// service again on each tap.
		if (MusicService.instance != null)
			playMode=MusicService.instance.playType;	
		updateSequenceButton();
		
		
		
		final Handler handler = new Handler();
		// Kept so onDestroy can remove the self-reposting runnable; otherwise the loop would keep
		// touching views after the screen closes.
		refreshHandler = handler;
		// The runnable reposts itself every 500 ms as its last step whether or not a service
		// exists, so it picks the service up as soon as one appears.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				
				if (MusicService.instance != null) {
					
					playing=MusicService.instance.playbackRequested;
					
					// Time labels are only updated when both texts exist, so a missing one leaves
					// the previous text shown.
					if (MusicService.instance.durationText != null
						&& MusicService.instance.positionText != null) {
					String max = MusicService.instance.durationText;
					String current = MusicService.instance.positionText;
						maxTimeView.setText(max);
						currentTimeView.setText(current);
					}
					playing=MusicService.instance.playbackRequested;

					if (MusicService.instance != null) {
						seekBar.setMax(MusicService.instance.durationMs);
						seekBar.setProgress(MusicService.instance.positionMs);
					}

					
					String name = MusicService.instance.statusText;
					// Name, cover and related work only change when the service's status text
					// differs from the label, so the cover is not reloaded on every tick.
					if (!name.equals(musicNameView.getText())) {
						musicNameView.setText(name);
						// For any name but the welcome text, the cover comes from albumUrl when
						// the service has one. Otherwise the default disc is shown and
						// CoverLoadTask asks the server, except while the name contains the
						// buffering marker.
						if(!name.equals("欢迎使用")){
							if (MusicService.instance.albumUrl != null) {
								AppUtils.displayRoundImage(
									MusicService.instance.albumUrl,
									discImage, null, false, 40,
									activity);
							}else{
								if (musicNameView.getText().toString().indexOf("缓冲")==-1) {
									
									discImage.setImageResource(R.drawable.mediaplay_img_disc_default);

									CoverLoadTask task = new CoverLoadTask();
									String[] params = new String[] { "" };
									task.execute(params);
								}
								
							}
						}
						
						
					}
					updatePlayButton();
					// Cached every tick for the download, cover and share actions; musicSize takes
					// the service's duration text.
					musicId=MusicService.instance.currentMusicId;
					musicName=name;
					musicSize=MusicService.instance.durationText;
	
					// The loop only stops the spin; starting it is left to button taps, onResume
					// and RefreshReceiver.
					if (!playing)
						stopDiscSpin();
					
				}
				handler.postDelayed(this, 500);
			}
		}, 500);

		// 注册广播接收器
		refreshReceiver = new RefreshReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.taldabex.bbsclient");
		// Every broadcast on the shared action reaches this receiver, including the commands this
		// screen sends; RefreshReceiver acts only on msg refresh.
		AppUtils.registerAppReceiver(this, refreshReceiver, filter);
	}
	
	public void bindControlButtons(){
		
		playButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction("cn.taldabex.bbsclient");
				// Chooses PAUSE or PLAY from the cached flag and changes the spin at once; the
				// icon follows on the next poll tick through updatePlayButton.
				if (playing) {
					intent.putExtra("msg", "PAUSE");
					stopDiscSpin();
				} else {
					intent.putExtra("msg", "PLAY");
					startDiscSpin();
				}

				activity.sendBroadcast(intent);
			}
		});
		// 下一首
		nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction("cn.taldabex.bbsclient");
				intent.putExtra("msg", "NEXT");
				// The spin starts before the service reacts; the poll loop stops it again if
				// playback turns out not to be requested.
				startDiscSpin();
				activity.sendBroadcast(intent);
			}
		});
		// 上一首
		preButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction("cn.taldabex.bbsclient");
				intent.putExtra("msg", "PRE");
				startDiscSpin();
				activity.sendBroadcast(intent);
			}
		});
		// 顺序播放、单曲循环、随机播放按钮
		sequenceButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Mode is read fresh from the service, and the command asks for the next mode in
				// the cycle normal, loop, random, normal; icon and toast change before the service
				// applies it.
				playMode=MusicService.instance.playType;
				Intent intent = new Intent();
				intent.setAction("cn.taldabex.bbsclient");

				if (playMode == MusicService.MODE_NORMAL) {
					intent.putExtra("msg", "Loop");
					Toast.makeText(activity, "单曲循环", Toast.LENGTH_SHORT).show();
					sequenceButton.setBackgroundDrawable(activity
						.getResources().getDrawable(
							R.drawable.mediaplay_tabber_play_once));
				} else if (playMode == MusicService.MODE_LOOP) {
					intent.putExtra("msg", "Random");
					Toast.makeText(activity, "随机播放", Toast.LENGTH_SHORT).show();
					sequenceButton.setBackgroundDrawable(activity
						.getResources().getDrawable(
							R.drawable.mediaplay_tabber_play_random));
				} else if (playMode == MusicService.MODE_RANDOM) {
					intent.putExtra("msg", "Normal");
					
					Toast.makeText(activity, "顺序播放", Toast.LENGTH_SHORT).show();
					sequenceButton.setBackgroundDrawable(activity
						.getResources().getDrawable(
							R.drawable.mediaplay_tabber_play_random));
				}
				
				

				activity.sendBroadcast(intent);

			}

		});
	}
	
	public void updatePlayButton() {
		// Pause icon while playback is requested, play icon otherwise; called on every poll tick.
		if (playing) {
			playButton.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.mediaplay_btn_pause));
		} else {
			playButton.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.mediaplay_btn_play));
		}
	}
	public void updateSequenceButton() {
		// Sets the mode icon from the cached playMode when the screen syncs; the mode button
		// listener changes it after that.
		if (playMode ==MusicService.MODE_NORMAL) {
			sequenceButton.setBackgroundDrawable(activity.getResources().getDrawable(
					R.drawable.mediaplay_tabber_play_random));
		} else if (playMode ==MusicService.MODE_LOOP) {
			sequenceButton.setBackgroundDrawable(activity.getResources().getDrawable(
					R.drawable.mediaplay_tabber_play_once));
		} else if ((playMode ==MusicService.MODE_RANDOM)) {
			sequenceButton.setBackgroundDrawable(activity.getResources().getDrawable(
					R.drawable.mediaplay_tabber_play_random));
		}
	}
	
	
	
	/**
	 * 设置定时播放项目
	 * 
	 * */
	public void initTimingView() {

		// 定时播放的 时间选项列表
		timingOptions=new String[12];
		// Twelve options from 5 to 60 in steps of 5, stored as text so they compare directly with
		// selectedTiming.
		timingOptions[0]="5";
		timingOptions[1]="10";
		timingOptions[2]="15";
		timingOptions[3]="20";
		timingOptions[4]="25";
		timingOptions[5]="30";
		timingOptions[6]="35";
		timingOptions[7]="40";
		timingOptions[8]="45";
		timingOptions[9]="50";
		timingOptions[10]="55";
		timingOptions[11]="60";
		
		// 初始化 定时器界面
		if (OffService.instance != null) {
			// Seeds the selection with the running timer's remaining value so a matching option is
			// highlighted and the OK button can cancel; with no timer running this gives "0".
			selectedTiming=""+OffService.instance.getRemaining();
		}

		// 如果定时已经启动，则显示“关闭定时”文本
		if (OffService.instance != null
			&& OffService.instance.getRemaining() != 0) {
			timingOkButton.setText("关闭定时");
		}

		timingList = (ListView) activity.findViewById(R.id.listView);
		// The adapter does not keep the ListView; its rows come from timingOptions through
		// getCount and getView.
		timingAdapter = new TimingAdapter(activity, timingList);
		timingList.setAdapter(timingAdapter);
	}

	
	
	@Override
	public void finish(){
		super.finish();
		// Applies the screen's custom exit animation on every finish, including the downward-fling
		// close.
		overridePendingTransition(R.anim.activity_open,
				R.anim.activity_close);
	}
	
	/**
	 * 显示定时列表
	 * */
	public void showTimingList() {
		// Switches the timing panel back to the choice list and relabels the OK button for
		// starting a timer.
		timingList.setVisibility(View.VISIBLE);
		timeView.setVisibility(View.GONE);
		timingOkButton.setText("启动定时");
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch goes through the gesture detector first; its result is not used, so normal
		// touch handling still runs.
		gestureDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Refreshes playing on return because the service may have changed state while the screen
		// was hidden; with no service the last cached value decides.
		if (MusicService.instance != null)
			playing=MusicService.instance.playbackRequested;
		if(!playing)
			stopDiscSpin();
		else
			startDiscSpin();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the poll runnable so it stops rescheduling itself once the screen is gone.
		if (refreshHandler != null)
			refreshHandler.removeCallbacksAndMessages(null);
		unregisterReceiver(refreshReceiver);
	}


	/**
	 * 刷新按键状态的广播接收器
	 * 
	 * */
	class RefreshReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			// Reads msg from the extras; only refresh is handled, so the other commands on the
			// shared action are ignored.
			String action = intent.getExtras().getString("msg");
			if (action.equals("refresh")) {
				if (MusicService.instance != null)
					playing=MusicService.instance.playbackRequested;
				if(!playing)
					stopDiscSpin();
				else
					startDiscSpin();
			}

		}
	}
	
	
	/**
	 * 设置定时 列表
	 * 
	 * */
	public class TimingAdapter extends ArrayAdapter<Object> {
		private final Activity context;

		public TimingAdapter(Activity context, ListView listView) {
			super(context, 0);
			this.context = context;
		}

		public View getView(final int position, View convertview,
				ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflates a new row for each position and highlights the button whose text equals
			// selectedTiming, so the highlight follows the current selection after each
			// notifyDataSetChanged.
			View row = inflater.inflate(
				R.layout.mediaplay_music_timing_cell, null);
			final Button btn_time = (Button) row.findViewById(R.id.btn_time);

			final String option = timingOptions[position];
			btn_time.setText(option);
			
			// 标记选中的项必选
			if (option.equals(selectedTiming)) {
				btn_time.setTextColor(Color.parseColor("#f26685"));
				btn_time.setBackgroundResource(R.drawable.mediaplay_timing_selected_bg);
			}

			btn_time.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Stores the tapped option's text and redraws the list, so only that option
					// carries the highlight.
					selectedTiming = option;
					timingAdapter.notifyDataSetChanged();					
				}
			});

			return row;
		}

		public int getCount() {
			// Overridden because the adapter is built with no items of its own.
			return timingOptions.length;
		}
	}
	
	
	
	/**
	 * 获取歌曲封面 线程
	 * 
	 * */
	private class CoverLoadTask extends AsyncTask {

		/**
		 * Set on the background thread and read in applyCover on the main thread; it stays null
		 * when musicId is null or the request throws.
		 */
		JSONArray musicInfo;
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		@Override
		protected void onPreExecute() {
		}	
		@Override
		protected Object doInBackground(Object[] params) {
			// The returned value is always null; the fetched data travels through musicInfo.
			return fetchCover((String[]) params);
		}
		@Override
		protected void onPostExecute(Object result) {
			applyCover((String) result);
		}
		protected String fetchCover(String... params) {
			ApiClient api = new ApiClient(activity);
			MultipartEntity reqEntity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			try {
				// Sends id, userid (the stored uid when logged in, else 0) and token (stored
				// userId unless it is none, else 0) as UTF-8 multipart fields to GetMusicById.
				if (musicId != null) {
					reqEntity.addPart("id", new StringBody(musicId,
							Charset.forName("UTF-8")));
					UserDataStore ds = new UserDataStore(activity);
					if (AppUtils.isLoggedIn(activity)) {
						reqEntity.addPart(
								"userid",
								new StringBody(ds.getString("uid"), Charset
										.forName("UTF-8")));
					} else {
						reqEntity.addPart("userid", new StringBody("0",
								Charset.forName("UTF-8")));
					}
					if (!ds.getString("userId").equals("none")) {
						reqEntity.addPart(
								"token",
								new StringBody(ds.getString("userId"), Charset
										.forName("UTF-8")));
					} else {
						reqEntity.addPart("token", new StringBody("0", Charset
								.forName("UTF-8")));
					}
					musicInfo = api.requestMultipartArray("GetMusicById",
							reqEntity);
				}

			} catch (UnsupportedEncodingException e1) {
				// Each failure only prints a stack trace, leaving musicInfo null so applyCover
				// does nothing.
				e1.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}
		protected void applyCover(String result) {
			if (musicInfo != null) {				
				// Takes musicCover from the first entry and shows it on the disc. It then stores
				// it as the link of every Article whose title equals musicId, in the online or
				// offline list picked by isOnlineMusic.
				JSONObject obj = musicInfo.optJSONObject(0);
				String cover = obj.optString("musicCover");
				AppUtils.displayRoundImage(
						cover, discImage, null, false, 40, activity);
				if(isOnlineMusic){
					ArrayList<Article> list=MusicService.instance.onlineList;
					for (int i = 0; i < list.size(); i++) {
						if(list.get(i).getTitle().equals(musicId))
						{
							list.get(i).setLink(cover);
						}
					}
				}
				else{
					ArrayList<Article> list=MusicService.instance.offlineList;
					for (int i = 0; i < list.size(); i++) {
						if(list.get(i).getTitle().equals(musicId))
						{
							list.get(i).setLink(cover);
						}
					}
				}

			}
		}
	}
	
	/**
	 * 音乐分享
	 * 
	 * */
	private class ShareInfoTask extends AsyncTask {
		JSONObject shareInfo;
		LoadingDialog ld;
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		@Override
		protected void onPreExecute() {
			// The loading dialog opens before the request and is dismissed in showShareResult
			// whatever the outcome.
			ld = AppUtils.createLoadingDialog(activity);
		}	
		@Override
		protected Object doInBackground(Object[] params) {
			return fetchShareInfo((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showShareResult((String) result);

		}

		protected String fetchShareInfo(String... params) {
			ApiClient api = new ApiClient(activity);
			UserDataStore ds=new UserDataStore(activity);

			try {
				// With a current track, stores Y and the id under sharefrom and shareid and
				// requests that track's share info; otherwise it requests generic share info and
				// clears both keys.
				if (musicId != null && musicName != null) {
					ds.putString("Y","sharefrom");
					ds.putString(musicId,"shareid");
					shareInfo = api.requestJsonObject("GetShareInfo&from=Y&id="
							+ musicId);
				} else {
					shareInfo = api.requestJsonObject("GetShareInfo");
					ds.putString("","sharefrom");
					ds.putString("","shareid");
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}

		protected void showShareResult(String result) {
			AppUtils.dismissLoadingDialog(ld);
			// A null shareInfo means the request threw. Error 0 passes title, content, url and
			// picurl from info to AppUtils.shareContentWithTitle, and any other error shows the
			// server's msg.
			if (shareInfo == null) {
				AppUtils.showToast(activity, "分享失败您的网络状态似乎不太好");
			} else if (shareInfo.optInt("error") == 0) {

				// 显示信息
				JSONObject info = shareInfo.optJSONObject("info");
				AppUtils.shareContentWithTitle(activity,
						info.optString("title"), info.optString("content"),
						info.optString("url"), info.optString("picurl"));
			} else {
				AppUtils.showToast(activity, shareInfo.optString("msg"));
			}

		}
	}
	
}
