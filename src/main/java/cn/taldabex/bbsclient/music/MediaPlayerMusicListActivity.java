/*
 * Shows the music player's track list, taken from MusicService.instance's online or offline list.
 * From it the user can play, download, share and delete tracks, or switch to a multi-select edit
 * mode. The screen keeps its own online flag, seeded from the network state and the service's
 * isOnline, and loadMusicList rebuilds the adapter whenever that flag changes. Play and download
 * requests are broadcast with action "cn.taldabex.bbsclient" and a "msg" extra such as
 * "playZDMusicById", "download" or "redownload", using the track's title as its id. Selection for
 * batch download and delete lives on each Article's pinned flag, and a track whose local file was
 * found is marked through its hidden flag.
 */
package cn.taldabex.bbsclient.music;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.taldabex.bbsclient.R;
import cn.taldabex.defineview.LoadingDialog;
import cn.taldabex.library.ApiClient;
import cn.taldabex.library.AppUtils;
import cn.taldabex.library.UserDataStore;
import cn.taldabex.model.Article;
import cn.taldabex.service.MusicService;

import com.baidu.mobstat.StatService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaPlayerMusicListActivity extends Activity {
	private Activity activity;
	public MusicListAdapter adapter;
	/**
	 * Points at the service's onlineList or offlineList object itself, not a copy, so changes the
	 * service makes to that list show up here on the next redraw.
	 */
	private ArrayList<Article> musicList;
	/**
	 * Which of the two lists this screen shows; it is compared with MusicService.instance.isOnline
	 * before highlighting the current track or refusing Play All, and the two can differ.
	 */
	private boolean online = true;
	private ListView listView;
	private Button goBackButton, backButton, playAllButton, editButton,
			downloadButton, deleteButton, cancelButton;
	private RadioButton onlineRadio, offlineRadio;
	private TextView musicNumText;
	private CheckBox selectAllBox;
	private LinearLayout listLayout, editLayout;
	/**
	 * When true, getView draws checkbox rows and editLayout replaces listLayout; every toggle is
	 * followed by notifyDataSetChanged so rows are re-inflated in the new style.
	 */
	private boolean editMode;
	private boolean fromPlayer;
	/**
	 * Kept so onDestroy can unregister the same instance that registerRefreshReceiver registered.
	 */
	private RefreshReceiver refreshReceiver;

	/**
	 * Binds views and click handlers, settles the online flag from the network and the service,
	 * then builds the list and starts listening for refresh broadcasts; loadMusicList reads
	 * MusicService.instance without a null check, so the service instance must exist by then.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mediaplay_list);
		activity = this;
		goBackButton = (Button) activity.findViewById(R.id.button_go_back);
		backButton = (Button) activity.findViewById(R.id.btn_back);
		playAllButton = (Button) activity.findViewById(R.id.btn_playall);
		editButton = (Button) activity.findViewById(R.id.btn_edit);
		downloadButton = (Button) activity.findViewById(R.id.btn_download);
		deleteButton = (Button) activity.findViewById(R.id.btn_del);
		cancelButton = (Button) activity.findViewById(R.id.btn_quxiao);
		onlineRadio = (RadioButton) activity
				.findViewById(R.id.radio_button_online);
		offlineRadio = (RadioButton) activity
				.findViewById(R.id.radio_button_offline);
		selectAllBox = (CheckBox) activity.findViewById(R.id.checkBox_all);
		musicNumText = (TextView) activity.findViewById(R.id.textView_music_num);
		listLayout = (LinearLayout) activity.findViewById(R.id.linearLayout_list);
		editLayout = (LinearLayout) activity.findViewById(R.id.linearLayout_edit);
		// The back arrow steps out of edit mode before it ever closes the screen, so in edit mode
		// it takes a second press to finish the activity.
		goBackButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (editMode) {
					listLayout.setVisibility(View.VISIBLE);
					editLayout.setVisibility(View.GONE);
					editMode = false;
					adapter.notifyDataSetChanged();
				} else {
					activity.finish();
					if (MediaPlayerMusicActivity.instance != null) {
						MediaPlayerMusicActivity.instance.onResume();
					}
				}
			}
		});
		// With fromPlayer false the second back button closes the player screen as well as this
		// one; the else branch closes only this one.
		if (fromPlayer == false) {
			backButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.finish();
					if (MediaPlayerMusicActivity.instance != null) {
						MediaPlayerMusicActivity.instance.finish();
					}
				}
			});
		} else {
			backButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.finish();
				}
			});
		}
		// On mobile data, switching to the online list needs confirmation. Confirming sets the
		// service's mobilePlayAllowed. Declining clears it, moves the service to its offline list
		// and checks the offline radio so the UI matches the list actually loaded.
		onlineRadio.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!AppUtils.isWifiConnected(activity)) {
					final View dialog = AppUtils.showConfirmBox(activity, "提示",
							"当前网络处在非wifi环境，是否允许在线播放？", false);
					Button confirmButton = (Button) dialog
							.findViewById(R.id.btn_conflrm);
					confirmButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (MusicService.instance != null) {
								MusicService.instance.mobilePlayAllowed = true;
							}
							online = true;
							loadMusicList(online);
							AppUtils.dismissConfirmBox(activity, dialog);
						}
					});
					Button dismissButton = (Button) dialog
							.findViewById(R.id.btn_cancel);
					dismissButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (MusicService.instance != null) {
								MusicService.instance.mobilePlayAllowed = false;
								MusicService.instance.isOnline = false;
								MusicService.instance.currentList = MusicService.instance.offlineList;
							}
							online = false;
							offlineRadio.setChecked(true);
							loadMusicList(online);
							AppUtils.dismissConfirmBox(activity, dialog);
						}
					});
				} else {
					online = true;
					loadMusicList(online);
				}
			}
		});
		offlineRadio.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				online = false;
				loadMusicList(online);
			}
		});
		// Without any connection the screen falls back to offline and pushes that into the
		// service, so the isOnline read just below agrees; with a connection the service's flag
		// overrides the default true. Example: connected and service isOnline false, so the
		// offline radio ends up checked.
		if (!isNetworkConnected(activity)) {
			AppUtils.showToast(activity, "网络尚未连接播放器将切换为离线模式");
			online = false;
			offlineRadio.setChecked(true);
			if (MusicService.instance != null) {
				MusicService.instance.isOnline = online;
			}
		}
		if (MusicService.instance != null) {
			online = MusicService.instance.isOnline;
		}
		if (online) {
			onlineRadio.setChecked(true);
		} else {
			offlineRadio.setChecked(true);
		}
		editButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (editMode) {
					listLayout.setVisibility(View.VISIBLE);
					editLayout.setVisibility(View.GONE);
					editMode = false;
				} else {
					listLayout.setVisibility(View.GONE);
					editLayout.setVisibility(View.VISIBLE);
					editMode = true;
				}
				adapter.notifyDataSetChanged();
			}

		});
		// Copies the select-all box state onto every track's pinned flag, which the edit-mode
		// checkboxes read back in getView.
		selectAllBox.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				for (int i = 0; i < musicList.size(); i++) {
					Article music = musicList.get(i);
					music.setPinned(selectAllBox.isChecked());
				}
				adapter.notifyDataSetChanged();
			}
		});
		// Asks once, then broadcasts one request per pinned track: "download" when viewing the
		// online list, "redownload" when viewing the offline list. The toast after the loop is
		// shown whatever the number of pinned tracks, including none.
		downloadButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final View dialog = AppUtils.showConfirmBox(activity, "提示",
						"是否确认下载？", false);
				Button confirmButton = (Button) dialog
						.findViewById(R.id.btn_conflrm);
				confirmButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						AppUtils.dismissConfirmBox(activity, dialog);
						for (int i = 0; i < musicList.size(); i++) {
							Article music = musicList.get(i);
							if (music.isPinned()) {
								// Both branches send the same intent, with extras f_id from the
								// title, f_name from the summary, f_music_size from the date and
								// f_file from the picture.
								if (!AppUtils.isWifiConnected(activity)) {
									Intent downloadIntent = new Intent();
									downloadIntent.setAction("cn.taldabex.bbsclient");
									if (online) {
										downloadIntent.putExtra("msg", "download");
									} else {
										downloadIntent.putExtra("msg", "redownload");
									}
									downloadIntent.putExtra("f_id", music.getTitle());
									downloadIntent.putExtra("f_name", music.getSummary());
									downloadIntent.putExtra("f_music_size",
											music.getDate());
									downloadIntent
											.putExtra("f_file", music.getPicture());
									activity.sendBroadcast(downloadIntent);
									AppUtils.dismissConfirmBox(activity,
											dialog);
									Button dismissButton = (Button) dialog
											.findViewById(R.id.btn_cancel);
									dismissButton
											.setOnClickListener(new OnClickListener() {
												@Override
												public void onClick(View v) {
													AppUtils.dismissConfirmBox(
															activity, dialog);
												}
											});
								} else {
									Intent downloadIntent = new Intent();
									downloadIntent.setAction("cn.taldabex.bbsclient");
									if (online) {
										downloadIntent.putExtra("msg", "download");
									} else {
										downloadIntent.putExtra("msg", "redownload");
									}
									downloadIntent.putExtra("f_id", music.getTitle());
									downloadIntent.putExtra("f_name", music.getSummary());
									downloadIntent.putExtra("f_music_size",
											music.getDate());
									downloadIntent
											.putExtra("f_file", music.getPicture());
									activity.sendBroadcast(downloadIntent);
								}
							}
						}
						showToast(activity, " 添加离线播放列表成功");
					}
				});
				Button dismissButton = (Button) dialog
						.findViewById(R.id.btn_cancel);
				dismissButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						AppUtils.dismissConfirmBox(activity, dialog);
					}
				});
				adapter.notifyDataSetChanged();
			}
		});
		deleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The pinned tracks are actually removed in DeleteTask.onDeleteFinished on the UI
				// thread; the string passed here is not read by the task.
				new DeleteTask().execute(new String[] { "" });
			}
		});
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				listLayout.setVisibility(View.VISIBLE);
				editLayout.setVisibility(View.GONE);
				editMode = false;
				adapter.notifyDataSetChanged();
			}
		});
		playAllButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Refuses only when this list is the one the service is in and playback is already
				// requested; next an empty list is refused; otherwise the first track's title is
				// broadcast together with the current mode.
				if (online == MusicService.instance.isOnline) {
					if (MusicService.instance.playbackRequested) {
						AppUtils.showMessageDialog(activity, "正在播放当前列表");
						return;
					}
				}
				if (musicList == null || musicList.size() == 0) {
					AppUtils.showMessageDialog(activity, "当前列表为空");
					return;
				}
				Article music = musicList.get(0);
				Intent intent = new Intent();
				intent.setAction("cn.taldabex.bbsclient");
				intent.putExtra("msg", "playZDMusicById");
				intent.putExtra("id", music.getTitle());
				intent.putExtra("isOnline", online);
				activity.sendBroadcast(intent);
			}
		});
		loadMusicList(online);
		registerRefreshReceiver();
	}

	/**
	 * Swaps musicList to the chosen service list, updates the count label and builds a fresh
	 * adapter; because getCount reports 1 for an empty list, the label can read 0 while one
	 * placeholder row is shown.
	 */
	public void loadMusicList(Boolean online) {
		if (online) {
			musicList = MusicService.instance.onlineList;
		} else {
			musicList = MusicService.instance.offlineList;
		}
		musicNumText.setText("共" + musicList.size() + "首");
		setupAdapter(musicList);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Creates a new adapter and a new item-click listener on each call; the listener reads tracks
	 * from articles, the list passed in here, while its size check reads the musicList field,
	 * which loadMusicList has set to that same list.
	 */
	public void setupAdapter(final ArrayList<Article> articles) {
		listView = (ListView) activity.findViewById(R.id.listView);
		adapter = new MusicListAdapter(activity, articles, listView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The size check makes a click on the empty-list placeholder row do nothing. For
				// an ArrayAdapter the item id equals the position, so articles.get((int) id) is
				// the clicked track.
				if (musicList.size() != 0) {
					// No connection forces offline mode and reloads. In offline mode a track whose
					// hidden flag is still false, meaning getView has not found its local file, is
					// offered for re-download, behind a confirm box on mobile data. Any other
					// click broadcasts a play request.
					if (!isNetworkConnected(activity)) {
						AppUtils.showToast(activity, "网络尚未连接播放器将切换为离线模式");
						online = false;
						offlineRadio.setChecked(true);
						loadMusicList(online);
					} else if (online == false
							&& articles.get((int) id).isHidden() == false) {
						final Article article = articles.get((int) id);
						if (!AppUtils.isWifiConnected(activity)) {
							final View dialog = AppUtils.showConfirmBox(
									activity, "提示", "当前网络处在非wifi环境，'"
											+ article.getSummary() + "'是否允许下载？",
									false);
							Button confirmButton = (Button) dialog
									.findViewById(R.id.btn_conflrm);
							confirmButton.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent downloadIntent = new Intent();
									downloadIntent
											.setAction("cn.taldabex.bbsclient");
									downloadIntent.putExtra("msg", "redownload");
									downloadIntent
											.putExtra("f_id", article.getTitle());
									downloadIntent.putExtra("f_name",
											article.getSummary());
									downloadIntent.putExtra("f_music_size",
											article.getDate());
									downloadIntent.putExtra("f_file",
											article.getPicture());
									activity.sendBroadcast(downloadIntent);
									showToast(activity, article.getSummary()
											+ " 添加离线播放列表成功");
									AppUtils.dismissConfirmBox(activity,
											dialog);
								}
							});
							Button dismissButton = (Button) dialog
									.findViewById(R.id.btn_cancel);
							dismissButton.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									AppUtils.dismissConfirmBox(activity,
											dialog);
								}
							});
						} else {
							Intent downloadIntent = new Intent();
							downloadIntent.setAction("cn.taldabex.bbsclient");
							downloadIntent.putExtra("msg", "redownload");
							downloadIntent.putExtra("f_id", article.getTitle());
							downloadIntent.putExtra("f_name", article.getSummary());
							downloadIntent.putExtra("f_music_size", article.getDate());
							downloadIntent.putExtra("f_file", article.getPicture());
							activity.sendBroadcast(downloadIntent);
							showToast(activity, article.getSummary()
									+ " 添加离线播放列表成功");
						}
					} else {
						Intent intent = new Intent();
						intent.setAction("cn.taldabex.bbsclient");
						intent.putExtra("msg", "playZDMusicById");
						intent.putExtra("id", articles.get((int) id).getTitle());
						intent.putExtra("isOnline", online);
						activity.sendBroadcast(intent);
					}
				}
			}
		});
	}

	/**
	 * Same decision as the item click, reached from a row's title. Here the connectivity check
	 * applies only while online, and an offline track not yet marked hidden gets the re-download
	 * prompt on any network type.
	 */
	public void playMusic(final Article article) {
		if (musicList.size() != 0) {
			if (!isNetworkConnected(activity) && online) {
				AppUtils.showToast(activity, "网络尚未连接播放器将切换为离线模式");
				online = false;
				offlineRadio.setChecked(true);
				loadMusicList(online);
			} else if (online == false && article.isHidden() == false) {
				final View dialog = AppUtils.showConfirmBox(activity, "提示",
						"下载尚未完成无法播放该曲目,是否重新下载", false);
				Button confirmButton = (Button) dialog
						.findViewById(R.id.btn_conflrm);
				confirmButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent downloadIntent = new Intent();
						downloadIntent.setAction("cn.taldabex.bbsclient");
						downloadIntent.putExtra("msg", "redownload");
						downloadIntent.putExtra("f_id", article.getTitle());
						downloadIntent.putExtra("f_name", article.getSummary());
						downloadIntent.putExtra("f_music_size", article.getDate());
						downloadIntent.putExtra("f_file", article.getPicture());
						activity.sendBroadcast(downloadIntent);
						showToast(activity, article.getSummary() + " 添加离线播放列表成功");
						AppUtils.dismissConfirmBox(activity, dialog);
					}
				});
				Button dismissButton = (Button) dialog
						.findViewById(R.id.btn_cancel);
				dismissButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						AppUtils.dismissConfirmBox(activity, dialog);
					}
				});
			} else {
				Intent intent = new Intent();
				intent.setAction("cn.taldabex.bbsclient");
				intent.putExtra("msg", "playZDMusicById");
				intent.putExtra("id", article.getTitle());
				intent.putExtra("isOnline", online);
				activity.sendBroadcast(intent);
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Draws one of three row kinds: a placeholder when the list is empty, a checkbox row in edit
	 * mode, or a full row with more, download, share and delete controls. Each call inflates a new
	 * view and ignores convertView, so handlers and colours are set fresh every time.
	 */
	public class MusicListAdapter extends ArrayAdapter<Article> {
		int position = 0;
		private Activity activity;

		public MusicListAdapter(Activity host, List<Article> tracks,
				ListView listView) {
			// Resource id 0 is passed because getView inflates its own layouts and never falls
			// back to ArrayAdapter's default row view.
			super(host, 0, tracks);
			activity = host;
		}

		@Override
		public View getView(final int index, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Index 0 here comes from getCount returning 1 for an empty list; getItem is not
			// called in this branch, so no element is read.
			if (musicList.size() == 0) {
				convertView = inflater.inflate(R.layout.mediaplay_list_cell,
						null);
				LinearLayout moreLayout = (LinearLayout) convertView
						.findViewById(R.id.linearLayout_more);
				TextView musicText = (TextView) convertView
						.findViewById(R.id.textView_nusicname);
				Button moreButton = (Button) convertView
						.findViewById(R.id.btn_more);
				Button downLoadButton = (Button) convertView
						.findViewById(R.id.btn_download);
				Button shareButton = (Button) convertView
						.findViewById(R.id.btn_share);
				Button deleteButton = (Button) convertView
						.findViewById(R.id.btn_del);
				ProgressBar musicAnimation = (ProgressBar) convertView
						.findViewById(R.id.progressBar_play_anim);
				musicText.setText("欢迎使用");
				moreLayout.setVisibility(View.GONE);
				moreButton.setVisibility(View.GONE);
				downLoadButton.setVisibility(View.GONE);
				shareButton.setVisibility(View.GONE);
				deleteButton.setVisibility(View.GONE);
				musicAnimation.setVisibility(View.GONE);
			} else if (editMode) {
				convertView = inflater.inflate(
						R.layout.mediaplay_list_edit_cell, null);
				final CheckBox musicItemCheckBox = (CheckBox) convertView
						.findViewById(R.id.checkBox_musicname);
				final Article article = getItem(index);
				musicItemCheckBox.setText(article.getSummary());
				musicItemCheckBox.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						article.setPinned(musicItemCheckBox.isChecked());
					}
				});
				// setChecked does not fire the OnClickListener attached above, so restoring the
				// box from pinned does not write pinned back.
				musicItemCheckBox.setChecked(article.isPinned());
				// The current track is only tinted when the service plays from the same mode this
				// screen shows, matched by title against currentMusicId.
				if (MusicService.instance != null) {
					if (MusicService.instance.isOnline == online) {
						if (article.getTitle().equals(
								MusicService.instance.currentMusicId)) {
							musicItemCheckBox.setTextColor(Color
									.parseColor("#f26685"));
						}
					}
				}
			} else {
				convertView = inflater.inflate(R.layout.mediaplay_list_cell,
						null);
				final LinearLayout moreLayout = (LinearLayout) convertView
						.findViewById(R.id.linearLayout_more);
				TextView musicText = (TextView) convertView
						.findViewById(R.id.textView_nusicname);
				Button moreButton = (Button) convertView
						.findViewById(R.id.btn_more);
				Button downLoadButton = (Button) convertView
						.findViewById(R.id.btn_download);
				Button shareButton = (Button) convertView
						.findViewById(R.id.btn_share);
				Button deleteButton = (Button) convertView
						.findViewById(R.id.btn_del);
				ProgressBar musicAnimation = (ProgressBar) convertView
						.findViewById(R.id.progressBar_play_anim);
				final Article article = getItem(index);
				musicText.setText(article.getSummary());
				// A track whose file exists at the service's localPath is marked hidden on the
				// shared list entry. From then on hidden means available locally for the grey-out
				// test below, for playMusic and for the item click.
				if (MusicService.instance != null) {
					if (AppUtils.fileExists(MusicService.instance
							.localPath(article))) {
						musicList.get(index).setHidden(true);
					}
				}
				// Later colour settings override earlier ones: grey for tracks that cannot be
				// reached, then pink for the current track. Example: offline, file missing but
				// current, so the title ends up pink.
				if (!isNetworkConnected(activity) && article.isHidden() != true) {
					musicText.setTextColor(Color.parseColor("#dedede"));
				}
				if (online) {
					downLoadButton.setVisibility(View.VISIBLE);
				} else {
					downLoadButton.setVisibility(View.GONE);
				}
				// In offline mode a missing file at getMusicPath greys the title and shows again
				// the download button the branch above hid; that button then sends "redownload".
				if (online == false) {
					String path = getMusicPath(article);
					if (!AppUtils.fileExists(path)) {
						musicText.setTextColor(Color.parseColor("#dedede"));
						downLoadButton.setVisibility(View.VISIBLE);
					}
				}
				if (MusicService.instance != null) {
					if (MusicService.instance.isOnline == online) {
						if (article.getTitle().equals(
								MusicService.instance.currentMusicId)) {
							musicText
									.setTextColor(Color.parseColor("#f26685"));
							musicAnimation.setVisibility(View.VISIBLE);
						}
					}
				}
				// Resets the player first if this track is the current one, then removes it from
				// the list for the mode shown, and redraws.
				deleteButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						MusicService.instance.resetIfCurrent(article);
						MusicService.instance.removeTrack(article.getTitle(),
								online);
						adapter.notifyDataSetChanged();
					}
				});
				shareButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						new ShareTask().execute(new String[] { article.getTitle() });
					}
				});
				downLoadButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!AppUtils.isWifiConnected(activity)) {
							final View dialog = AppUtils.showConfirmBox(
									activity, "提示", "是否确认下载？", false);
							Button confirmButton = (Button) dialog
									.findViewById(R.id.btn_conflrm);
							confirmButton.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent downloadIntent = new Intent();
									downloadIntent
											.setAction("cn.taldabex.bbsclient");
									if (online) {
										downloadIntent.putExtra("msg", "download");
									} else {
										downloadIntent.putExtra("msg", "redownload");
									}
									downloadIntent.putExtra("f_id", article.getTitle());
									downloadIntent.putExtra("f_name",
											article.getSummary());
									downloadIntent.putExtra("f_music_size",
											article.getDate());
									downloadIntent.putExtra("f_file",
											article.getPicture());
									activity.sendBroadcast(downloadIntent);
									showToast(activity, article.getSummary()
											+ " 添加离线播放列表成功");
									AppUtils.dismissConfirmBox(activity,
											dialog);
								}
							});
							Button dismissButton = (Button) dialog
									.findViewById(R.id.btn_cancel);
							dismissButton.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									AppUtils.dismissConfirmBox(activity,
											dialog);
								}
							});
						} else {
							Intent downloadIntent = new Intent();
							downloadIntent.setAction("cn.taldabex.bbsclient");
							if (online) {
								downloadIntent.putExtra("msg", "download");
							} else {
								downloadIntent.putExtra("msg", "redownload");
							}
							downloadIntent.putExtra("f_id", article.getTitle());
							downloadIntent.putExtra("f_name", article.getSummary());
							downloadIntent.putExtra("f_music_size", article.getDate());
							downloadIntent.putExtra("f_file", article.getPicture());
							activity.sendBroadcast(downloadIntent);
							showToast(activity, article.getSummary()
									+ " 添加离线播放列表成功");
						}
					}
				});
				musicText.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						playMusic(article);
					}
				});
				moreButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (moreLayout.getVisibility() == View.VISIBLE) {
							moreLayout.setVisibility(View.GONE);
						} else {
							moreLayout.setVisibility(View.VISIBLE);
						}
					}
				});
				// Refreshed on every full row draw so the count follows deletions made through the
				// service after notifyDataSetChanged.
				musicNumText.setText("共" + musicList.size() + "首");
			}
			return convertView;
		}

		/**
		 * Reports one row for an empty list so the placeholder row is drawn instead of a blank
		 * list; otherwise the row count equals the track count.
		 */
		@Override
		public int getCount() {
			return musicList.size() == 0 ? 1 : musicList.size();
		}
	}

	/**
	 * True only when an active network exists and reports connected; getActiveNetworkInfo returns
	 * null when no network is active, and that case gives false.
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnected();
	}

	public static void showToast(Activity activity, String msg) {
		Toast toast = Toast.makeText(activity, msg, Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Builds the offline file path by plain concatenation, e.g. title 42 gives the app directory
	 * followed by "music/42.taldabex".
	 */
	public String getMusicPath(Article music) {
		String subDir = "music/";
		String rtn = AppUtils.getAppDirectory(activity) + subDir + music.getTitle()
				+ ".taldabex";
		return rtn;
	}

	/**
	 * Listens on the same action this screen broadcasts on, so it also receives its own play and
	 * download intents; onReceive acts only when msg is "refresh".
	 */
	public void registerRefreshReceiver() {
		refreshReceiver = new RefreshReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.taldabex.bbsclient");
		AppUtils.registerAppReceiver(this, refreshReceiver, filter);
	}

	class RefreshReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if (bundle.getString("msg").equals("refresh")) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * StatService.onResume and onPause are called in matching lifecycle hooks so each visit to
	 * this screen is paired.
	 */
	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(activity);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(activity);
	}

	/**
	 * Balances the registration made at the end of onCreate.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(refreshReceiver);
	}

	/**
	 * fetchShareInfo runs on a background thread and leaves its result in the shareInfo field
	 * instead of returning it. So onPostExecute always passes null, and showShareInfo reads the
	 * field. The loading dialog opened in onPreExecute is closed in showShareInfo.
	 */
	private class ShareTask extends AsyncTask {
		JSONObject shareInfo;
		LoadingDialog loadingDialog;

		@Override
		protected Object doInBackground(Object[] params) {
			return fetchShareInfo((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showShareInfo((String) result);
		}

		@Override
		protected void onPreExecute() {
			loadingDialog = AppUtils.createLoadingDialog(activity);
		}

		/**
		 * Stores "Y" and the track id through UserDataStore before the request; a
		 * ClientProtocolException, JSONException or IOException is printed and leaves shareInfo
		 * null.
		 */
		protected String fetchShareInfo(String... id) {
			ApiClient api = new ApiClient(activity);
			UserDataStore userData = new UserDataStore(activity);
			userData.putString("Y", "sharefrom");
			userData.putString(id[0], "shareid");
			try {
				shareInfo = api.fetchJson("GetShareInfo&from=Y&id=" + id[0]);
			} catch (ClientProtocolException e1) {
				e1.printStackTrace();
			} catch (JSONException e2) {
				e2.printStackTrace();
			} catch (IOException e3) {
				e3.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

		}

		/**
		 * A null shareInfo is reported as a network problem, and a nonzero "error" field shows the
		 * server's "msg" text.
		 */
		protected void showShareInfo(String rtn) {
			AppUtils.dismissLoadingDialog(loadingDialog);
			if (shareInfo == null) {
				AppUtils.showToast(activity, "分享失败您的网络状态似乎不太好");
			} else if (shareInfo.optInt("error") != 0) {
				AppUtils.showToast(activity, shareInfo.optString("msg"));
			} else {
				JSONObject info = shareInfo.optJSONObject("info");
			}
		}
	}

	/**
	 * doInBackground does nothing, so the removal itself runs in onDeleteFinished on the UI thread
	 * after the loading dialog has appeared.
	 */
	class DeleteTask extends AsyncTask {
		LoadingDialog loadingDialog;

		@Override
		protected Object doInBackground(Object[] params) {
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			onDeleteFinished((String) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog = AppUtils.createLoadingDialog(activity);
		}

		/**
		 * Example, given each removal takes the entry out of musicList: with A and B pinned and C
		 * not, i=0 removes A and i drops to -1 then returns to 0; B, now at 0, goes the same way;
		 * C at 0 is kept and i=1 ends the loop.
		 */
		protected String deleteDownloaded(String... id) {
			for (int i = 0; i < musicList.size(); i++) {
				Article music = musicList.get(i);
				if (music.isPinned()) {
					MusicService.instance.resetIfCurrent(music);
					MusicService.instance.removeTrack(music.getTitle(), online);
					// the removed entry shifts the list, so recheck this index
					i--;
				}
			}
			return null;
		}

		/**
		 * Removal finishes before the dialog closes and the list redraws, so the redraw sees the
		 * shortened list and getView updates the count label.
		 */
		protected void onDeleteFinished(String result) {
			super.onPostExecute(result);
			deleteDownloaded();
			AppUtils.dismissLoadingDialog(loadingDialog);
			adapter.notifyDataSetChanged();
		}
	}
}
