/*
 * Runs a home screen with two modes, chosen by two radio buttons: a banner flipper above a
 * sectioned list, or a list of categories. HomeLoadTask posts to "GetHbHome" on a background
 * thread and stores the reply's JSON arrays and objects in this activity's fields. Back on the UI
 * thread, it builds the banner views, installs HomeAdapter and starts the banner timer, in that
 * order. CategoryLoadTask does the same with "GetHbCate" and TypeAdapter. Adapters and click
 * listeners all read those shared fields, so they are only set up after a load succeeds. Banner
 * position lives in flashIndex and flashForward, which the timer and the fling handler both move.
 */
package cn.taldabex.bbsclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.taldabex.library.ApiClient;
import cn.taldabex.library.ImageLoader2;
import cn.taldabex.library.ImageLoader2.ImageCallback;

import com.baidu.mobstat.StatService;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnGestureListener so that touches routed through gestureDetector can drive the banner
 * flipper by fling.
 */
public class HBActivity extends Activity implements GestureDetector.OnGestureListener {
	private Activity activity;

	private ViewFlipper advFlipper;
	/**
	 * 手势识别类
	 */
	private GestureDetector gestureDetector;
	/**
	 * Banner entries from the "flash" key; each entry is read for f_picurl, f_from and f_art_id.
	 * Null until a home load succeeds.
	 */
	private JSONArray flashArray;
	/**
	 * Entries from "new_activity", shown as list rows starting at position 2, after the two title
	 * rows.
	 */
	private JSONArray activityArray;
	/**
	 * Entries from "bookshare", shown two per row after the activity rows.
	 */
	private JSONArray bookShareArray;
	/**
	 * Entries from "category", one list row each in category mode.
	 */
	private JSONArray categoryArray;
	/**
	 * Fills home row 0 and is opened when that row is clicked.
	 */
	private JSONObject firstTitle;
	/**
	 * Fills home row 1 and is opened when that row is clicked.
	 */
	private JSONObject secondTitle;
	
	private ListView homeListView;
	private HomeAdapter homeAdapter;

	private ListView categoryListView;
	private TypeAdapter categoryAdapter;
	
	/**
	 * Index of the flipper child currently shown; it must change together with every
	 * showNext/showPrevious call made by the timer and by onFling.
	 */
	private int flashIndex = 0;
	/**
	 * Direction of automatic rotation. It flips at either end, so banners ping-pong: with 3
	 * banners the index runs 0,1,2, one tick reverses direction, then 1,0, and another tick
	 * reverses again.
	 */
	private boolean flashForward = true;
	/**
	 * Set by the radio buttons to record which mode is showing.
	 */
	private boolean homeMode = true;
	/**
	 * Drives banner rotation; replaced on each startFlashTimer call and cancelled in onDestroy.
	 */
	private Timer flashTimer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hb_index);

		// The activity serves as both the context and the gesture listener.
		this.gestureDetector = new GestureDetector(this);
		activity = this;

		advFlipper = (ViewFlipper) activity.findViewById(R.id.adv_flipper);
		homeListView = (ListView) activity.findViewById(R.id.listView);
		categoryListView = (ListView) activity.findViewById(R.id.m_listView);
		// This image is hidden in home mode and shown in category mode; the button handlers below
		// toggle it.
		final ImageView imageView = (ImageView) activity.findViewById(R.id.imageView_image);

		// Home mode is the default, so its data loads right away and the image stays hidden.
		new HomeLoadTask().execute("");
		imageView.setVisibility(View.GONE);
		
		final RadioButton tjButton = (RadioButton) activity.findViewById(R.id.radio_button_tj);
	    final RadioButton typeButton = (RadioButton) activity.findViewById(R.id.radio_button_type);
	    
	    // Each click while checked reloads home data from the server, not only the visibility, so
	    // the banners and list are rebuilt every time.
	    tjButton.setOnClickListener(new View.OnClickListener() {
	     @Override
	     public void onClick(View v) {
	      if (tjButton.isChecked()) {
	    	  new HomeLoadTask().execute("");
	    	  homeMode = true;
	    	  advFlipper.setVisibility(View.VISIBLE);
	    	  homeListView.setVisibility(View.VISIBLE);
	    	  categoryListView.setVisibility(View.GONE);
	    	  imageView.setVisibility(View.GONE);
	      }
	     }
	    });
	    // Each click while checked fetches categories again; the list appears once
	    // CategoryLoadTask finishes.
	    typeButton.setOnClickListener(new View.OnClickListener() {
		     @Override
		     public void onClick(View v) {
		      if (typeButton.isChecked()) {
		    	  new CategoryLoadTask().execute("");
		    	  homeMode = false;
		    	  advFlipper.setVisibility(View.GONE);
		    	  homeListView.setVisibility(View.GONE);
		    	  categoryListView.setVisibility(View.VISIBLE);
		    	  imageView.setVisibility(View.VISIBLE);
		      }
		     }
		    });
	}

	/**
	 * Rebuilds the flipper with one child per flash entry. Each child loads its picture through
	 * ImageLoader2, which either returns a drawable now or calls back later; either way the
	 * spinner is hidden once an image is set. Does nothing while flashArray is null.
	 */
	public void buildFlashViews() {
		if (flashArray != null) {
			// Clears old children first, because every home reload calls this again and would
			// otherwise append duplicates.
			advFlipper.removeAllViews();
			LayoutInflater mInflater = LayoutInflater.from(this);
			for (int i = 0; i < flashArray.length(); i++) {
				// Captured as final so each click listener remembers its own banner index.
				final int position = i;
				View result = mInflater.inflate(R.layout.flash_view_item, null);
				final ImageView flashImage = (ImageView) result
						.findViewById(R.id.adv_image);
				final ProgressBar progressBar = (ProgressBar) result
							.findViewById(R.id.waiting_bar);
				ImageLoader2 imageLoader = new ImageLoader2(activity);
				final String picurl = flashArray.optJSONObject(i).optString("f_picurl");
				// With an empty picture URL there is nothing to wait for, so only the spinner is
				// hidden.
				if (picurl.length() != 0) {
					Drawable drawable = imageLoader.load(picurl,
							new ImageCallback() {
	
								@Override
								public void onImageLoaded(Drawable imageDrawable,
										String imageUrl) {
									if (imageDrawable != null) {
										flashImage.setImageDrawable(imageDrawable);
										progressBar.setVisibility(View.GONE);
									}
								}
	
							});
					// A non-null return is treated as an image ready now; the callback above
					// covers the case where it arrives later.
					if (drawable != null) {
						flashImage.setImageDrawable(drawable);
						progressBar.setVisibility(View.GONE);
					}
				} else {
					progressBar.setVisibility(View.GONE);
				}
				flashImage.setOnClickListener(new View.OnClickListener() {
	
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						String fFrom = flashArray.optJSONObject(position)
								.optString("f_from");
						// f_from picks the target screen. "H" opens HBBookInfoActivity with
						// f_art_id passed as the string "f_id". "F" opens BBSInfoActivity with
						// f_art_id read as an int, turned into the string "aid", and state 0. Any
						// other value does nothing.
						if (fFrom.equals("H")) {
							intent.putExtra("f_id", flashArray.optJSONObject(
									position).optString("f_art_id"));
							intent.setClass(activity, HBBookInfoActivity.class);
							activity.startActivity(intent);
						} else if (fFrom.equals("F")) {
							intent.putExtra("aid", flashArray.optJSONObject(
									position).optInt("f_art_id") + "");
							intent.putExtra("state", 0);
							intent.setClass(activity, BBSInfoActivity.class);
							activity.startActivity(intent);
						}
					}
				});
				advFlipper.addView(result);
			}
		}
	}

	/**
	 * Schedules banner rotation on a Timer thread: first tick after 1 second, then every 5
	 * seconds. Each tick posts its work through runOnUiThread, because the flipper may only be
	 * changed on the UI thread.
	 */
	public void startFlashTimer() {
		TimerTask task = new TimerTask() {
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (flashForward) {
							advFlipper.setInAnimation(AnimationUtils
									.loadAnimation(activity,
											R.anim.push_left_in));
							advFlipper.setOutAnimation(AnimationUtils
									.loadAnimation(activity,
											R.anim.push_left_out));
							// At the last index the tick only reverses direction without moving.
							// With a single banner, 0 < 0 fails, so the flipper never moves and
							// the direction just toggles each tick.
							if (flashIndex < flashArray.length() - 1) {
								advFlipper.showNext();
								flashIndex++;
							} else {
								flashForward = false;
							}
						} else {
							advFlipper
									.setInAnimation(AnimationUtils
											.loadAnimation(activity,
													R.anim.push_right_in));
							advFlipper
									.setOutAnimation(AnimationUtils
											.loadAnimation(activity,
													R.anim.push_right_out));
							// Mirror of the forward case: at index 0 the tick only turns direction
							// back to forward.
							if (flashIndex > 0) {
								advFlipper.showPrevious();
								flashIndex--;
							} else {
								flashForward = true;
							}
						}
					}
				});
			}
		};
		// Cancels any earlier timer so repeated home loads do not stack several rotations on one
		// flipper.
		if (flashTimer != null) {
			flashTimer.cancel();
		}
		flashTimer = new Timer();
		flashTimer.schedule(task, 1000, 5000);
	}

	/**
	 * Installs a fresh HomeAdapter over the current home fields. Row clicks rely on ArrayAdapter's
	 * getItemId returning the position, so id equals the row number.
	 */
	public void showHomeList() {
		homeListView.setVisibility(View.VISIBLE);
		categoryListView.setVisibility(View.GONE);
		homeAdapter = new HomeAdapter(activity, homeListView);
		homeListView.setAdapter(homeAdapter);

		homeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				// Rows 0 and 1 open the two title items in HBBookInfoActivity.
				if (id == 0) {
					intent.putExtra("f_id", firstTitle.optString("f_art_id"));
					intent.setClass(activity, HBBookInfoActivity.class);
					activity.startActivity(intent);
				} else if (id == 1) {
					intent.putExtra("f_id", secondTitle.optString("f_art_id"));
					intent.setClass(activity, HBBookInfoActivity.class);
					activity.startActivity(intent);
				} else if (id - 2 < activityArray.length()) {
					intent.putExtra(
							"aid",
							activityArray.optJSONObject((int) id - 2)
									.optInt("f_art_id") + "");
					intent.putExtra("f_type_id", 0);
					intent.putExtra("isAct", false);
					intent.setClass(activity, BBSInfoActivity.class);
					activity.startActivity(intent);
				} else if (id - 2 < activityArray.length()
						+ bookShareArray.length()) {

				}
			}
		});
	}
	
	/**
	 * Installs a fresh TypeAdapter. The clicked id equals the position and indexes categoryArray;
	 * the category's f_id goes to HBBookListActivity as the string "tid".
	 */
	public void showCategoryList() {
		categoryListView.setVisibility(View.VISIBLE);
		homeListView.setVisibility(View.GONE);
		categoryAdapter = new TypeAdapter(activity, categoryListView);
		categoryListView.setAdapter(categoryAdapter);

		categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				intent.putExtra("tid", categoryArray.optJSONObject((int) id).optInt("f_id")+"");
				intent.setClass(activity, HBBookListActivity.class);
				activity.startActivity(intent);
			}
		});
	}

	/**
	 * Sends every touch the activity receives to the gesture detector, which calls back onDown and
	 * onFling below.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	/**
	 * Returning true claims the gesture at its start, so the detector goes on to report the fling.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	/**
	 * arg0 is where the gesture started and arg1 where it ended; the velocity arguments are
	 * ignored. Moving left more than 5 pixels, say x 300 to x 100 (difference 200), shows the next
	 * banner. Moving right more than 5 pixels shows the previous one. This shares flashIndex with
	 * the timer.
	 */
	@Override
	public boolean onFling(MotionEvent arg0, MotionEvent arg1,
			float arg2, float arg3) {
		if (arg0.getX() - arg1.getX() > 5) {
			this.advFlipper.setInAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_left_in));
			this.advFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_left_out));
			// flashArray can still be null if a fling comes before the home load finishes. Forward
			// moves are allowed while flashIndex is below the banner count.
			if (flashArray != null && flashIndex < flashArray.length()) {
				advFlipper.showNext();
				flashIndex++;
			}
		} else if (arg0.getX() - arg1.getX() < -5) {
			this.advFlipper.setInAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_right_in));
			this.advFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_right_out));
			// Backward moves are allowed only while flashIndex is above 1.
			if (flashIndex > 1) {
				advFlipper.showPrevious();
				flashIndex--;
			}
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// StatService.onResume and onPause are called in pairs so each visit to this screen is
		// recorded.
		StatService.onResume(activity);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(activity);
	}

	@Override
	protected void onDestroy() {
		// Stops the timer so its task no longer posts rotation work for a destroyed activity.
		if (flashTimer != null) {
			flashTimer.cancel();
			flashTimer = null;
		}
		super.onDestroy();
	}

	/**
	 * Replaces the default back behaviour with a three-button dialog. The positive button sends a
	 * HOME intent, which leaves this activity running in the background. The negative button
	 * closes the dialog. The neutral button ends the whole process with System.exit.
	 */
	@Override
	public void onBackPressed() {
		new AlertDialog.Builder(this)
				.setMessage("是否退出")
				.setPositiveButton("最小化",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent(
										Intent.ACTION_MAIN);
								intent.addCategory(Intent.CATEGORY_HOME);
								startActivity(intent);
							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						})
				.setNeutralButton("退出",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								System.exit(0);
							}
						}).show();
	}

	/**
	 * Lays out the home rows by position. Row 0 is the first title (cell1) and row 1 the second
	 * title (cell3). Row 2 is the first activity under a header (cell2), and rows 3 to
	 * activities+1 are the other activities (cell4). Row activities+2 is the first book-share pair
	 * under a header (cell6), and the rows after it are further pairs (cell5). Each call inflates
	 * a fresh row.
	 */
	public class HomeAdapter extends ArrayAdapter<Object> {

		int selectedIndex = 0;
		private Activity activity;
		public HomeAdapter(Activity a, ListView listView) {
			// Layout resource 0 is passed because getView inflates its own layouts and getCount is
			// overridden, so the adapter's own item list is never used.
			super(a, 0);
			activity = a;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Start as null; each branch that falls through to the shared text code below assigns
			// them before use.
			String title = null, description = null, picUrl = null;
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			View result = null;
			if (position == 0) {
				result = inflater.inflate(R.layout.hb_index_cell1, null);
			} else if (position == 1) {
				result = inflater.inflate(R.layout.hb_index_cell3, null);
			} else if (position == 2) {
				result = inflater.inflate(R.layout.hb_index_cell2, null);
			} else if (position - 2 == activityArray.length()){
				result = inflater.inflate(R.layout.hb_index_cell6, null);
				final TextView actionTitle = (TextView) result.findViewById(R.id.action_title);
				final ProgressBar progressBar = (ProgressBar) result.findViewById(R.id.car_checkinfo_waiting_bar);
				final ImageView thumbPic = (ImageView) result.findViewById(R.id.thumb_pic);
				
				final ProgressBar progressBar2 = (ProgressBar) result.findViewById(R.id.car_checkinfo_waiting_bar2);
				final ImageView thumbPic2 = (ImageView) result.findViewById(R.id.thumb_pic2);
				
				// position - activities - 2 is 0 here, because this branch only runs at position
				// activities+2.
				final JSONObject item = bookShareArray.optJSONObject(position
						- activityArray.length() - 2);
				String picUrl2 = item.optString("f_picurl");
				actionTitle.setText("妈妈分享");
				ImageLoader2 imageLoader = new ImageLoader2(activity);
				if (picUrl2.length() != 0) {
					Drawable drawable = imageLoader.load(picUrl2,
							new ImageCallback() {
	
								@Override
								public void onImageLoaded(Drawable imageDrawable,
										String imageUrl) {
									if (imageDrawable != null) {
										thumbPic.setImageDrawable(imageDrawable);
										progressBar.setVisibility(View.GONE);
									}
								}
	
							});
					if (drawable != null) {
						thumbPic.setImageDrawable(drawable);
						progressBar.setVisibility(View.GONE);
					}
				} 
				thumbPic.setOnClickListener(new View.OnClickListener() {
	
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("f_id",
								item.optString("f_id"));
						intent.setClass(activity,
								HBBookInfoActivity.class);
						activity.startActivity(intent);
					}
				});
				// Here position - activities - 1 equals 1, so the test passes and the second
				// thumbnail reads bookShareArray[1].
				if (position - activityArray.length() - 1 >= 0){
					final JSONObject item2 = bookShareArray.optJSONObject(position
							- activityArray.length() - 1);
					String picUrl3 = item2.optString("f_picurl");
					ImageLoader2 imageLoader2 = new ImageLoader2(activity);
					if (picUrl3.length() != 0) {
						Drawable drawable = imageLoader2.load(picUrl3,
								new ImageCallback() {
		
									@Override
									public void onImageLoaded(Drawable imageDrawable,
											String imageUrl) {
										if (imageDrawable != null) {
											thumbPic2.setImageDrawable(imageDrawable);
											progressBar2.setVisibility(View.GONE);
										}
									}
		
								});
						if (drawable != null) {
							thumbPic2.setImageDrawable(drawable);
							progressBar2.setVisibility(View.GONE);
						}
					} 
					thumbPic2.setOnClickListener(new View.OnClickListener() {
		
						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.putExtra("f_id",
									item2.optString("f_id"));
							intent.setClass(activity,
									HBBookInfoActivity.class);
							activity.startActivity(intent);
						}
					});
				}
				else {
					RelativeLayout thumb = (RelativeLayout) result.findViewById(R.id.thumb2);
					thumb.setVisibility(View.GONE);
				}
				return result;
			} else if (position > activityArray.length() + 2 - 1){
				result = inflater.inflate(R.layout.hb_index_cell5, null);
				final ProgressBar progressBar = (ProgressBar) result.findViewById(R.id.car_checkinfo_waiting_bar);
				final ImageView thumbPic = (ImageView) result.findViewById(R.id.thumb_pic);
				
				final ProgressBar progressBar2 = (ProgressBar) result.findViewById(R.id.car_checkinfo_waiting_bar2);
				final ImageView thumbPic2 = (ImageView) result.findViewById(R.id.thumb_pic2);
				
				final JSONObject item = bookShareArray.optJSONObject(2 * (position
						- activityArray.length() - 2));
				String picUrl2 = item.optString("f_picurl");
				ImageLoader2 imageLoader = new ImageLoader2(activity);
				if (picUrl2.length() != 0) {
					Drawable drawable = imageLoader.load(picUrl2,
							new ImageCallback() {
	
								@Override
								public void onImageLoaded(Drawable imageDrawable,
										String imageUrl) {
									if (imageDrawable != null) {
										thumbPic.setImageDrawable(imageDrawable);
										progressBar.setVisibility(View.GONE);
									}
								}
	
							});
					if (drawable != null) {
						thumbPic.setImageDrawable(drawable);
						progressBar.setVisibility(View.GONE);
					}
				} 
				thumbPic.setOnClickListener(new View.OnClickListener() {
	
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("f_id",
								item.optString("f_id"));
						intent.setClass(activity,
								HBBookInfoActivity.class);
						activity.startActivity(intent);
					}
				});
				// Since position is at least activities+3 here, this test passes and the second
				// thumbnail is filled.
				if (position - activityArray.length() > 0){
					final JSONObject item2 = bookShareArray.optJSONObject(2 * (position
							- activityArray.length() - 2) + 1);
					String picUrl3 = item2.optString("f_picurl");
					ImageLoader2 imageLoader2 = new ImageLoader2(activity);
					if (picUrl3.length() != 0) {
						Drawable drawable = imageLoader2.load(picUrl3,
								new ImageCallback() {
		
									@Override
									public void onImageLoaded(Drawable imageDrawable,
											String imageUrl) {
										if (imageDrawable != null) {
											thumbPic2.setImageDrawable(imageDrawable);
											progressBar2.setVisibility(View.GONE);
										}
									}
		
								});
						if (drawable != null) {
							thumbPic2.setImageDrawable(drawable);
							progressBar2.setVisibility(View.GONE);
						}
					} 
					thumbPic2.setOnClickListener(new View.OnClickListener() {
		
						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.putExtra("f_id",
									item2.optString("f_id"));
							intent.setClass(activity,
									HBBookInfoActivity.class);
							activity.startActivity(intent);
						}
					});
				}
				else {
					RelativeLayout thumb = (RelativeLayout) result.findViewById(R.id.thumb2);
					thumb.setVisibility(View.GONE);
				}
				return result;
			} else {
				// Activity rows after the first one share the plain cell4 layout and fall through
				// to the common text and image code.
				result = inflater.inflate(R.layout.hb_index_cell4, null);
			}
			TextView tTitle = (TextView) result.findViewById(R.id.tTitle);
			TextView tDescription = (TextView) result.findViewById(R.id.tDescription);
			final ProgressBar progressBar = (ProgressBar) result.findViewById(R.id.car_checkinfo_waiting_bar);
			RelativeLayout thumb = (RelativeLayout) result.findViewById(R.id.thumb);
			final ImageView thumbPic = (ImageView) result.findViewById(R.id.thumb_pic);
			// Picks the row's source object by position: rows 0 and 1 use the two titles, and
			// activity rows use activityArray[position-2].
			if (position == 0) {
				JSONObject object = firstTitle;
				title = object.optString("f_title");
				description = object.optString("f_description");
				picUrl = object.optString("f_picurl");
			} else if (position == 1) {
				JSONObject object = secondTitle;
				title = object.optString("f_title");
				description = object.optString("f_description");
				picUrl = object.optString("f_picurl");
			} else if (position - 2 < activityArray.length()) {
				JSONObject object = activityArray.optJSONObject(position - 2);
				title = object.optString("f_title");
				description = object.optString("f_description");
				picUrl = object.optString("f_picurl");
			} else if (position - 2 < activityArray.length() + bookShareArray.length()) {
				JSONObject object = bookShareArray.optJSONObject(position
						- activityArray.length() - 2);
				ImageView iconView = (ImageView) result.findViewById(R.id.imageView1);
				iconView.setVisibility(View.GONE);
				title = object.optString("f_comment");
				description = "";
				thumb.setVisibility(View.GONE);
				tDescription.setVisibility(View.GONE);
				picUrl = "";
			}
			// Rows 0 and 2 start a section, so their layouts carry a header label that is set
			// here.
			if (position == 0) {
				TextView actionTitle = (TextView) result.findViewById(R.id.action_title);
				ImageView actionImg = (ImageView) result.findViewById(R.id.action_img);
				actionTitle.setText("编辑推荐");
			}
			if (position == 2) {
				TextView actionTitle = (TextView) result.findViewById(R.id.action_title);
				ImageView actionImg = (ImageView) result.findViewById(R.id.action_img);
				actionTitle.setText("最新试读");
			}
			if (position == activityArray.length() + 2) {
				TextView actionTitle = (TextView) result.findViewById(R.id.action_title);
				ImageView actionImg = (ImageView) result.findViewById(R.id.action_img);
				actionTitle.setText("妈妈分享");
			}
			// Titles longer than 16 characters keep their first 15 plus an ellipsis, so a
			// 20-character title shows as 16 characters.
			if (title.length() > 16) {
				title = title.substring(0, 15) + "…";
			}
			// Descriptions longer than 50 characters keep their first 49 plus an ellipsis, which
			// shows exactly 50.
			if (description.length() > 50) {
				description = description.substring(0, 49) + "…";
			}
			tTitle.setText(title);
			tDescription.setText(description);
			ImageLoader2 imageLoader = new ImageLoader2(activity);
			// Same two-path image load as the banners. The spinner is only hidden once a drawable
			// is actually set.
			if (picUrl.length() != 0) {
				Drawable drawable = imageLoader.load(picUrl,
						new ImageCallback() {

							@Override
							public void onImageLoaded(Drawable imageDrawable,
									String imageUrl) {
								if (imageDrawable != null) {
									thumbPic.setImageDrawable(imageDrawable);
									progressBar.setVisibility(View.GONE);
								}
							}

						});
				if (drawable != null) {
					thumbPic.setImageDrawable(drawable);
					progressBar.setVisibility(View.GONE);
				}
			} 
			return result;
		}

		/**
		 * Two title rows, one row per activity, and one row per pair of shares; integer division
		 * drops an odd last share. With 3 activities and 5 shares that gives 3 + 2 + 2 = 7 rows,
		 * and share 4 is not shown.
		 */
		@Override
		public int getCount() {
			return activityArray.length() + 2 + bookShareArray.length()/2;
		}
	}
	
	/**
	 * One row per category, showing its f_name. The position indexes categoryArray directly.
	 */
	public class TypeAdapter extends ArrayAdapter<Object> {

		int selectedIndex = 0;
		private Activity activity;

		public TypeAdapter(Activity a, ListView listView) {
			super(a, 0);
			activity = a;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			View result = null;
			result = inflater.inflate(R.layout.hb_index_type_cell, null);
			TextView tType = (TextView) result.findViewById(R.id.tType);
			tType.setText(categoryArray.optJSONObject(position).optString("f_name"));
			return result;
		}

		@Override
		public int getCount() {
			return categoryArray.length();
		}
	}
	
	/**
	 * onPreExecute shows the waiting overlay on the UI thread, fetchHome runs in the background,
	 * and onHomeLoaded runs on the UI thread once it finishes. The shared fields written in the
	 * background are only read after that point.
	 */
	private class HomeLoadTask extends AsyncTask<String, String, String> {

		JSONObject response;
		RelativeLayout waitingLayout;
		
		@Override
		protected String doInBackground(String... arg0) {
			return fetchHome(arg0);
		}
		
		@Override
		protected void onPreExecute() {
			waitingLayout = (RelativeLayout) activity.findViewById(R.id.waitting_layout);
			waitingLayout.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected void onPostExecute(String result) {
			onHomeLoaded(result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		/**
		 * Posts a multipart form with page=0 to "GetHbHome" through ApiClient. Network, protocol
		 * and JSON errors are printed and leave response null. The returned string is always null
		 * and unused; results travel through the shared fields instead.
		 */
		protected String fetchHome(String... params) {
			ApiClient mApiClient = new ApiClient(activity);
			String POST_URL = "GetHbHome";
			MultipartEntity mpEntity;
			try {
				mpEntity = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);
				mpEntity.addPart("page", new StringBody("0"));
				response = mApiClient.post(POST_URL, mpEntity);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// When the request fails, the shared fields keep whatever an earlier load stored.
			if (response != null) {
				flashArray = response.optJSONArray("flash");
				activityArray = response.optJSONArray("new_activity");
				bookShareArray = response.optJSONArray("bookshare");
				firstTitle = response.optJSONObject("title1");
				secondTitle = response.optJSONObject("title2");
			}
			return null;
		}
		
		/**
		 * The banner views must exist before the timer starts, because its ticks read flashArray.
		 * The overlay is hidden whether or not the load succeeded.
		 */
		protected void onHomeLoaded(String result) {
			if (response != null) {
				buildFlashViews();
				showHomeList();
				startFlashTimer();
			}
			waitingLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Same flow as HomeLoadTask, but for the category list.
	 */
	private class CategoryLoadTask extends AsyncTask<String, String, String> {

		JSONObject response;
		RelativeLayout waitingLayout;
		
		@Override
		protected String doInBackground(String... arg0) {
			return fetchCategories(arg0);
		}
		
		@Override
		protected void onPreExecute() {
			waitingLayout = (RelativeLayout) activity.findViewById(R.id.waitting_layout);
			waitingLayout.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected void onPostExecute(String result) {
			onCategoriesLoaded(result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		/**
		 * Posts page=0 to "GetHbCate". Errors are printed and leave response null, so
		 * categoryArray keeps any earlier value.
		 */
		protected String fetchCategories(String... params) {
			ApiClient mApiClient = new ApiClient(activity);
			String POST_URL = "GetHbCate";
			MultipartEntity mpEntity;
			try {
				mpEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				mpEntity.addPart("page", new StringBody("0"));
				response = mApiClient.post(POST_URL, mpEntity);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (response != null) {
				categoryArray = response.optJSONArray("category");
			}
			return null;
		}
		
		/**
		 * The category list is only rebuilt on a successful reply; the waiting overlay is hidden
		 * either way.
		 */
		protected void onCategoriesLoaded(String result) {
			if (response != null) {
				showCategoryList();
			}
			waitingLayout.setVisibility(View.GONE);
		}
	}
}
