/*
 * Hosts the client's five-tab main screen: a ViewPager of fragments kept in step with a row of
 * radio buttons, where every tap or swipe goes through selectTab so the checked button follows the
 * page. On creation it asks for storage permission, starts three services, registers a broadcast
 * receiver, styles the status bar and checks the package name. It then opens either a city chooser
 * or a logo screen, depending on whether a province is stored. Once a province exists, up to three
 * AsyncTasks report the device identity, report the push channel and fetch a splash-picture
 * config. The config result is posted to the main-thread Handler, which downloads the picture on a
 * worker thread. Lifecycle callbacks forward to the analytics and push SDKs, and the back key
 * opens a minimize/exit/cancel dialog.
 */
package cn.taldabex.bbsclient;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.taldabex.activity.act.HBCateFragment;
import cn.taldabex.activity.act.HBTJFragment;
import cn.taldabex.activity.network.JsonRequestTask;
import cn.taldabex.activity.rec.MRJCFragment;
import cn.taldabex.activity.rec.SDSYFragment;
import cn.taldabex.activity.rec.XXHDFragment;
import cn.taldabex.bbsclient.index.BBSFragment;
import cn.taldabex.bbsclient.index.BHFragment;
import cn.taldabex.bbsclient.index.RecFragment;
import cn.taldabex.bbsclient.index.SettingFragment;
import cn.taldabex.bbsclient.index.UserFragment;
import cn.taldabex.defineview.SystemOutDialog;
import cn.taldabex.framework.activity.StatusBarHelper;
import cn.taldabex.library.ApiClient;
import cn.taldabex.library.AppUtils;
import cn.taldabex.library.ImageLoader2;
import cn.taldabex.library.UserDataStore;
import cn.taldabex.service.LocationGPSService;
import cn.taldabex.service.MusicService;
import cn.taldabex.service.OffService;
import cn.jpush.android.api.JPushInterface;

import com.baidu.mobstat.StatService;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements JsonRequestTask.IndexedCallback {
	/**
	 * Reassigned on every onCreate, so it refers to the most recently created instance; the
	 * AsyncTasks, the handler and the receiver helpers use it as their Context.
	 */
	public static MainActivity mainInstance;
	
	/**
	 * Rebuilt in each onCreate and held statically; the pager adapter hands out five of these
	 * (positions 0–4), while the other fragments are only created here.
	 */
	public static BBSFragment bbsFragment;
	public static BHFragment bhFragment;
	public static RecFragment recFragment;
	public static MRJCFragment mrjcFragment;
	public static SDSYFragment sdsyFragment;
	public static XXHDFragment xxhdFragment;
	public static HBTJFragment hbtjFragment;
	public static HBCateFragment hbCateFragment;
	public static SettingFragment settingFragment;	
	public static UserFragment userFragment;	

	private UserDataStore prefs;

	private RadioButton bbsBtn;
	private RadioButton recBtn;
	private RadioButton actBtn;
	private RadioButton userBtn;
	private RadioButton settingBtn;
	private RadioGroup hbRadioGroup;
	private RadioGroup recRadioGroup;
	public ViewPager viewPager;
	private ViewPagerAdapter pagerAdapter;
	private PushReceiver pushReceiver;	
	private Handler handler;
	private String picName, picUrl, picFrom, picId;
	private Activity activity;
	
	
	/**
	 * One request code for both the first storage-permission request and the retry, so
	 * onRequestPermissionsResult matches either answer.
	 */
	private final int permissionRequestCode = 100;
	/**
	 * Limits the storage-permission prompt to a single repeat after a denial.
	 */
	private boolean permissionRetried = false;
	
	public MainActivity() {
	
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mainInstance = this;
		
		activity = this;
		
		// Storage permission is only requested above API 19 (KITKAT); the answer arrives in
		// onRequestPermissionsResult.
		if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
				&&  Integer.valueOf(android.os.Build.VERSION.SDK)> Build.VERSION_CODES.KITKAT) {
		
			ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
		}
		
		bbsFragment = new BBSFragment();
		bhFragment = new BHFragment();
		recFragment = new RecFragment();
		mrjcFragment = new MRJCFragment();
		sdsyFragment = new SDSYFragment();
		xxhdFragment = new XXHDFragment();	
		hbtjFragment = new HBTJFragment();
		hbCateFragment = new HBCateFragment();	
		settingFragment = new SettingFragment();		
		userFragment = new UserFragment();
		
		bbsBtn = (RadioButton) activity.findViewById(R.id.rBtn_bbs);
		recBtn = (RadioButton) activity.findViewById(R.id.rBtn_rec);
		actBtn = (RadioButton) activity.findViewById(R.id.rBtn_act);
		userBtn = (RadioButton) activity.findViewById(R.id.rBtn_user);
		settingBtn = (RadioButton) activity.findViewById(R.id.rBtn_setting);
		hbRadioGroup = (RadioGroup) activity.findViewById(R.id.radioGroup_hb);
		recRadioGroup = (RadioGroup) activity.findViewById(R.id.radioGroup_rec);
		hbRadioGroup.setVisibility(View.GONE);
		recRadioGroup.setVisibility(View.GONE);
		pagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());

		
		viewPager = (ViewPager) findViewById(R.id.vPager_tab);
		// With five pages, a limit of 5 keeps every other page retained, so switching tabs does
		// not rebuild fragment views.
		viewPager.setOffscreenPageLimit(5);
		viewPager.setAdapter(pagerAdapter);
		// A swipe checks the matching radio button; the taps below check the button and move the
		// pager, so both paths end in the same state.
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {
				selectTab(arg0);
			}
		});		

		// Button-to-page mapping is bbs→0, rec→1, act→2 (the BH fragment), user→3, setting→4,
		// matching ViewPagerAdapter.getItem.
		bbsBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				selectTab(0);
				viewPager.setCurrentItem(0);
			}
		});
		recBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				selectTab(1);
				viewPager.setCurrentItem(1);
			}
		});
		actBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				selectTab(2);
				viewPager.setCurrentItem(2);
			}
		});
		userBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				selectTab(3);
				viewPager.setCurrentItem(3);
			}
		});	
		settingBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				selectTab(4);
				viewPager.setCurrentItem(4);
			}
		});
		
		registerPushReceiver();
		startServices();
		// Must be assigned before startBackgroundTasks, because applyScreenConfig writes through
		// this field and the province check below reads it.
		prefs = new UserDataStore(this);		
		setupStatusBar();
		
		
		PackageInfo pInfoTemp = null;
		
		try {
			pInfoTemp = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// A repackaged copy is sent to the official download page
		if(!pInfoTemp.packageName.equals("cn.taldabex.bbsclient"))
		{

			new AlertDialog.Builder(MainActivity.this)
			.setTitle(
					getResources().getText(R.string.app_name))
			.setMessage("应用为仿冒，请下载正版!").setPositiveButton("是",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Uri uri = Uri
									.parse("http://app.parenting-forum.example");
							Intent intent = new Intent(
									Intent.ACTION_VIEW, uri);
							startActivity(intent);
							
							System.exit(0);
						}

					}).show();			
		} 
		
		// A message with what == 1 carries a "url" string; the fetch runs on a fresh thread so the
		// main thread is not blocked, and other what values are ignored.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				String url = msg.getData().getString("url");
				switch (msg.what) {
				case 1:		
					new Thread(new Runnable() {
						public void run() {	
							ImageLoader2.fetchDrawable(url, mainInstance);
						}
					}).start();			
				default:
					break;
				}
			}
		};
		
		// A province of 0 means none chosen yet, so the city picker opens with back=false;
		// otherwise the logo screen opens. The same test gates startBackgroundTasks.
		if(prefs.getInt("province") == 0) {
			
			Intent intent = new Intent();
			intent.setClass(this, ActCityActivity.class);
			intent.putExtra("back", false);
			startActivity(intent);				
		} else {
			startActivity(new Intent(activity, LogoActvity.class));

		}

		// Runs after handler is assigned, because ScreenConfigTask's onPostExecute posts its
		// download message to handler.
		startBackgroundTasks();
		
	}

	/**
	 * Only checks the radio button and does not move the pager; positions outside 0–4 change
	 * nothing.
	 */
	public void selectTab(int position) {
		switch (position) {
		case 0:
			bbsBtn.setChecked(true);			
			break;
		case 1:
			recBtn.setChecked(true);			
			break;
		case 2:
			actBtn.setChecked(true);			
			break;
		case 3:
			userBtn.setChecked(true);			
			break;
		case 4:
			settingBtn.setChecked(true);
			break;			
		default:
			break;
		}	
	}

	/**
	 * Applies both the window translucency flag and a StatusBarHelper background colour, so an API
	 * level below 19 keeps the default bar.
	 */
	private void setupStatusBar() {
		// Only supported on Android 4.4+
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Translucent status bar
			setStatusBarTranslucent(true);
			
			StatusBarHelper statusBar = new StatusBarHelper(this);
			statusBar.setTranslucent(true);
			statusBar.setBackgroundColor(R.color.statusbar_bg);
		}
	}
	
	/**
	 * Sets or clears FLAG_TRANSLUCENT_STATUS in a copy of the window attributes; setAttributes is
	 * what applies the change to the window.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void setStatusBarTranslucent(boolean makeTranslucent) {
		Window window = getWindow();
		WindowManager.LayoutParams attributes = window.getAttributes();
		if (makeTranslucent) {
			attributes.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		}
		else {
			attributes.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		}
		window.setAttributes(attributes);
	}

	/**
	 * Nothing runs until a province is stored. The token report additionally needs isToken == 0
	 * and a non-empty userId, while the identity and screen-config requests run on every call. For
	 * example, province 11 with isToken 1 starts only the identity and config tasks.
	 */
	public void startBackgroundTasks() {
		UserDataStore prefs = new UserDataStore(mainInstance);
		int isToken = prefs.getInt("isToken");
		if(prefs.getInt("province") != 0) {
			if(isToken == 0 && !prefs.getString("userId").equals("")) {
				new TokenUploadTask().execute(new String[]{""});
			}
			new IdentityUploadTask().execute(new String[]{""});   
			new ScreenConfigTask().execute(new String[]{""});    
		}
	}

	
	
	@Override
	public void onResume() {
		super.onResume();
		// The analytics and push SDKs are told about each resume, and the message fetch is
		// repeated every time the screen returns to the foreground.
		StatService.onResume(mainInstance);
		fetchMessages();
		JPushInterface.onResume(mainInstance);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(mainInstance);
		JPushInterface.onPause(mainInstance);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with registerPushReceiver in onCreate, so the receiver is not left registered
		// after the activity is gone.
		unregisterPushReceiver();
	}

	/**
	 * Starts the location, music and off services; for a service that is already running,
	 * startService delivers another start request rather than creating a second instance.
	 */
	public void startServices() {
		Intent intentGPS = new Intent();
		intentGPS.setClass(this, LocationGPSService.class);  
		startService(intentGPS);
		
		Intent intentMusic = new Intent();
		intentMusic.setClass(this, MusicService.class);  
		startService(intentMusic);
		
		Intent offService = new Intent();
		offService.setClass(this, OffService.class);  
		startService(offService);
	}
	
	/**
	 * Returns early when not logged in. Otherwise it posts the stored uid, sid, code and btime as
	 * multipart fields to "GetMyMessages" with request code 123, which routes the reply to
	 * onIndexedResult. An exception while adding parts is swallowed, so the request still goes out
	 * with whatever parts were added.
	 */
	private void fetchMessages() {
		if(!AppUtils.isLoggedIn(activity)) {
			return;	
		}
		
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			UserDataStore prefs = new UserDataStore(activity);  			
			entity.addPart("userid", new StringBody(prefs.getString("uid"))); 
			entity.addPart("sid", new StringBody(prefs.getString("sid")));
			
			entity.addPart("code", new StringBody(prefs.getString("code")));
			entity.addPart("btime", new StringBody(prefs.getString("btime")));
			entity.addPart("sid", new StringBody(prefs.getString("sid")));
		} catch (Exception e) {
		}
		
		JsonRequestTask getTask = new JsonRequestTask(activity, "GetMyMessages", entity, 123);
		getTask.withPageCallback(this);
		getTask.execute();
	}	
	
	@Override
	public void onIndexedResult(JSONObject result, int requestCode) {
		switch (requestCode) {
			case 123:
				if(result.optInt("error") == 0 && result.optInt("system") != 0) {
				}			
				break;
			default:
				break;
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}	
	
	/**
	 * Listens for the "cn.taldabex.bbsclient" action; PushReceiver reacts when that broadcast
	 * carries a "province" message.
	 */
	public void registerPushReceiver() {
		pushReceiver = new PushReceiver();
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction("cn.taldabex.bbsclient");
		AppUtils.registerAppReceiver(mainInstance, pushReceiver, mFilter);	
	}
	
	public void unregisterPushReceiver() {
		if (pushReceiver != null) {
			mainInstance.unregisterReceiver(pushReceiver);		
		}
	}		
	
	/**
	 * FragmentPagerAdapter calls getItem only for a page it has not yet added; it returns the
	 * static instances created in onCreate, and any position outside 0–4 throws.
	 */
	public class ViewPagerAdapter extends FragmentPagerAdapter {
		public ViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int pos) {
			Fragment fragment;
			switch (pos) {
			case 0:
				fragment = bbsFragment;
				break;
			case 1:
				fragment = recFragment;
				break;
			case 2:
				fragment = bhFragment;
				break;
			case 3:
				fragment = userFragment;
				break;				
			case 4:
				fragment = settingFragment;
				break;
			default:
				throw new IllegalStateException("No fragment at position " + pos);
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return 5;
		}
		
		@Override
		public CharSequence getPageTitle(int pos) {
			selectTab(pos);
			return null;
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case permissionRequestCode: {
				if(grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					//取得权限失败处理（本次拒绝）
					if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED  || Integer.valueOf(android.os.Build.VERSION.SDK)<=Build.VERSION_CODES.KITKAT) {
						return;
					}else if(!permissionRetried){
						permissionRetried = true;
						ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
					}
				}
			}
		}
		
	}		
	
	@Override
	public void onBackPressed() {		
		// Exit stops MusicService if an instance exists, then kills the process. Minimize launches
		// the home screen and leaves this task alive. Cancel only closes the dialog.
		new SystemOutDialog(activity, "是否退出?", "最小化", "退出", "取消", new SystemOutDialog.SystemOutCallback() {						
			@Override
			public void onOut() {
				if(MusicService.instance!=null)
				{
					MusicService.instance.stopSelf();
				}
				
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
			}
			
			@Override
			public void onCancel() {
				
			}

			@Override
			public void onSmall() {
				Intent home = new Intent(Intent.ACTION_MAIN);
				home.addCategory(Intent.CATEGORY_HOME);
				home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(home);
				
			}
		}).show();
	}
	
	
	/**
	 * Sends a GET to "identity" with the user id, province, city and push type (2 on MIUI, else
	 * 1), plus location only when longitude, latitude and address are all non-empty. For example,
	 * userId "u7", province 11, city 101 and no location give
	 * "&jpush=1&type=1&code=u7&province=11&city=101". The response is ignored and onPostExecute
	 * receives null.
	 */
	private class IdentityUploadTask extends AsyncTask {
		@Override
		protected void onPreExecute() {
	
		}

		protected String uploadIdentity(String ... args) {
			ApiClient apiClient = new ApiClient(mainInstance);
			UserDataStore prefs = new UserDataStore(mainInstance);
			String userId = prefs.getString("userId");
			
			int province = prefs.getInt("province");
			int city = prefs.getInt("city");
			
			if(userId != null) {
				String identityUrl = "";
				String jpush = AppUtils.isMiuiRom() ? "2" : "1";
				
				identityUrl = "&jpush=" + jpush + "&type=1&code=" + userId + "&province=" + province + "&city=" + city;
				
				String nLongitude = "" + prefs.getString("nLongitude");
				String nLatitude = "" + prefs.getString("nLatitude");
				String nAddress = "" + prefs.getString("nAddress");
				
				
				if(!nLongitude.equals("") && !nLatitude.equals("") && !nAddress.equals("")) {
					identityUrl = identityUrl + "&nLongitude=" + nLongitude;
					identityUrl = identityUrl + "&nLatitude=" + nLatitude;
					// Only the address is URL-encoded because it can hold spaces or non-ASCII
					// text; the coordinates are appended as stored.
					identityUrl = identityUrl + "&nAddress=" + java.net.URLEncoder.encode(nAddress);
				}
				try {
					apiClient.getRequest("identity", identityUrl);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}				
			}
			
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		protected void onIdentityUploaded(String result) {
			
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return uploadIdentity((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onIdentityUploaded((String)result);
		}
	}		
	
	
	/**
	 * Reports to the same "identity" endpoint as IdentityUploadTask but adds channel_id from the
	 * stored "channelId"; when that value is empty, nothing is sent and isToken is left unchanged.
	 */
	private class TokenUploadTask extends AsyncTask {
		String tokenResult;
		@Override
		protected void onPreExecute() {
		
		}

		protected String uploadToken(String ... args) {
			ApiClient apiClient = new ApiClient(mainInstance);
			UserDataStore prefs = new UserDataStore(mainInstance);
			
			int province = prefs.getInt("province");
			int city = prefs.getInt("city");
			
			String token = prefs.getString("channelId");
			
			if(!token.equals("")) {
				String tokenUrl = "";
				String jpush = "1";
				
				// On MIUI the report carries jpush=2 and an empty channel_id instead of the stored
				// channel.
				if(AppUtils.isMiuiRom()) {
					jpush = "2";
					token = "";
				}
				
				// The flag is stored before the request is sent, so a failed request still counts
				// as done and startBackgroundTasks will not send it again.
				prefs.putInt(1, "isToken");
				
				tokenUrl = "&jpush=" + jpush + "&type=1&code=" + prefs.getString("userId") + "&province=" + province + "&city=" + city + "&channel_id=" + token;
				
				String nLongitude = "" + prefs.getString("nLongitude");
				String nLatitude = "" + prefs.getString("nLatitude");
				String nAddress = "" + prefs.getString("nAddress");
				
				if(!nLongitude.equals("") && !nLatitude.equals("") && !nAddress.equals("")) {
					tokenUrl = tokenUrl + "&nLongitude=" + nLongitude;
					tokenUrl = tokenUrl + "&nLatitude=" + nLatitude;
					tokenUrl = tokenUrl + "&nAddress=" + java.net.URLEncoder.encode(nAddress);
				}				

				
				try {
					tokenResult = apiClient.getRequest("identity", tokenUrl);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}				
			}
			
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		protected void onTokenUploaded(String result) {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return uploadToken((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onTokenUploaded((String)result);
		}
	}
	
	
	/**
	 * POSTs province, cityId and channel "0" as UTF-8 multipart fields to "config". The JSON is
	 * stored in config on the worker thread and read by applyScreenConfig on the main thread after
	 * doInBackground finishes.
	 */
	private class ScreenConfigTask extends AsyncTask {
		JSONObject config;
		@Override
		protected void onPreExecute() {
		
		}

		protected String loadConfig(String ... args) {
			ApiClient apiClient = new ApiClient(mainInstance);
			UserDataStore prefs = new UserDataStore(mainInstance);
			
			int province = prefs.getInt("province");
			int city = prefs.getInt("city");
			
	        MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
	        
	        try {
	        	entity.addPart("province", new StringBody(province+"", Charset.forName("UTF-8")));
	        	entity.addPart("cityId", new StringBody(city+"", Charset.forName("UTF-8")));
	        	
	        	entity.addPart("channel", new StringBody("0", Charset.forName("UTF-8")));
	        	
	        	config = apiClient.postForm("config", entity);				

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}			
			
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		/**
		 * For the name "default.png", the picture name is cleared and the id removed. For any
		 * other name, it stores the id and source and schedules a download through handler 2000 ms
		 * later. When the stored name matches, the download is scheduled only if ImageLoader2 has
		 * no cached drawable for that URL.
		 */
		protected void applyScreenConfig(String result) {
				if(config != null) {				
					picName = config.optString("screen_name");
					picUrl = config.optString("screen_picurl");
					picFrom = config.optString("screen_from");
					picId = config.optString("screen_art_id");
					
					if(picName != null) { 
						prefs.putString(picName, "picName");
						prefs.putString(picUrl, "picUrl");
						
						if(picName.equals("default.png")) {
							prefs.putString("none", "picName");
							prefs.clearString("picName");
							prefs.clearString("picId");
						} else {
							prefs.putString(picId, "picId");
							prefs.putString(picFrom, "picFrom");
							
							if(picName.equals(prefs.getString("picName"))) {
								// Download the splash picture only when it is not cached yet
								if(ImageLoader2.loadAlbumDrawable(picUrl, mainInstance) == null) {
									Message msg = new Message();
									Bundle data = new Bundle();  
									data.putString("url", picUrl);
									msg.setData(data);
									msg.what = 1;  
									handler.sendMessageDelayed(msg, 2000);
								}
							} else {
								
								Message msg = new Message();
								Bundle data = new Bundle();  
								data.putString("url", picUrl);
								msg.setData(data);
								msg.what = 1;  
								handler.sendMessageDelayed(msg, 2000);
								
							}
						}
					}
				}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loadConfig((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			applyScreenConfig((String)result);
		}
	}	
	
	/**
	 * A broadcast whose "msg" extra is "province" reruns the token report without checking
	 * isToken, so the new province is reported even after an earlier upload.
	 */
	class PushReceiver extends BroadcastReceiver {  
				
	    @Override  
	    public void onReceive(Context context, Intent intent) {  
	    	Bundle bundle = intent.getExtras();  
	    	String msg = bundle.getString("msg");
	
	    	if(msg.equals("province")) {
	    		new TokenUploadTask().execute(new String[]{""});
	    	}
	    	
	    	
	    }
	}	
}
