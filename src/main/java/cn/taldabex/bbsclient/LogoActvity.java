/*
 * Splash screen that shows a saved image full-screen. A tap opens the image's target and closes
 * the screen at once; otherwise the screen closes itself after three seconds.
 */
package cn.taldabex.bbsclient;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import cn.taldabex.library.AlbumFileHelper;
import cn.taldabex.library.AppUtils;
import cn.taldabex.library.UserDataStore;

/**
 * 启动画面：显示 MainActivity 按 config 存下的开屏图片（有时），点击打开图片所指内容，几秒后关闭
 */
public class LogoActvity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageView image = new ImageView(this);
		setContentView(image);
		final UserDataStore prefs = new UserDataStore(this);
		String url = prefs.getString("picUrl");
		// Both the stored name and the URL must be present. The file name is the URL's last path
		// segment minus its last four characters, so img/splash.png loads the file splash.
		if (prefs.getString("picName").length() > 0 && url.length() > 4) {
			image.setImageBitmap(new AlbumFileHelper(this).loadImage(url.substring(url.lastIndexOf("/") + 1, url.length() - 4)));
		}
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.handleLinkClick(LogoActvity.this, prefs.getString("picFrom"), prefs.getString("picId"));
				finish();
			}
		});
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 3000);
	}
}
