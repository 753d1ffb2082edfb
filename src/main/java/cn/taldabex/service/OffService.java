/*
 * Counts down a sleep timer in whole minutes on the service's Handler and, at zero, broadcasts msg
 * STOP on "cn.taldabex.bbsclient". Callers reach it through the static instance set in onCreate,
 * then call setTiming before startTiming.
 */
package cn.taldabex.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

/**
 * 定时关闭：按分钟倒数，到零时通知播放服务停止播放
 */
public class OffService extends Service {
	public static OffService instance;
	private int remaining;
	private final Handler handler = new Handler();
	private final Runnable minuteRunnable = new Runnable() {
		@Override
		public void run() {
			// Decrements before checking, so setTiming(3) broadcasts after three minutes, and 1 or
			// less broadcasts after the first minute.
			remaining--;
			if (remaining > 0) {
				handler.postDelayed(this, 60000);
			} else {
				Intent intent = new Intent();
				intent.setAction("cn.taldabex.bbsclient");
				intent.putExtra("msg", "STOP");
				sendBroadcast(intent);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void setTiming(int minutes) {
		remaining = minutes;
	}

	public void startTiming() {
		handler.removeCallbacks(minuteRunnable);
		handler.postDelayed(minuteRunnable, 60000);
	}

	public void cancelTiming() {
		handler.removeCallbacks(minuteRunnable);
	}

	public int getRemaining() {
		return remaining;
	}
}
