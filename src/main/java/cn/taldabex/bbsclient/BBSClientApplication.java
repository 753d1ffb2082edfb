/*
 * Process-wide application object. It stores itself in a static field for global access, sets up
 * the shared ImageLoader once, and uses lifecycle callbacks to record which activity is in the
 * foreground. getInstance returns null until onCreate has run.
 */
package cn.taldabex.bbsclient;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import cn.taldabex.library.UserDataStore;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class BBSClientApplication extends Application {
	private static BBSClientApplication instance;
	private Activity currentActivity;

	public static BBSClientApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// The isInited check stops a second init from being tried if the loader was already
		// configured.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		}
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityResumed(Activity activity) {
				currentActivity = activity;
			}

			@Override
			public void onActivityPaused(Activity activity) {
				// Compares identity so that a late pause of another activity cannot clear the one
				// that has since resumed.
				if (currentActivity == activity) {
					currentActivity = null;
				}
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}
		});
	}

	/**
	 * Returns a new UserDataStore on each call; nothing is cached here.
	 */
	public UserDataStore getSettings(Context context) {
		return new UserDataStore(context);
	}

	/** 前台（已 resume）的界面，没有时为 null */
	public Activity getCurrentActivity() {
		return currentActivity;
	}
}
