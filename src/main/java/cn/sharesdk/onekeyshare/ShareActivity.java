/*
 * Shows a share panel of eight icon-and-label buttons. It sends the link described by the
 * launching intent's extras (url, title, content, imageurl) to WeChat, WeChat Moments, QZone, QQ
 * or Sina Weibo through ShareSDK, copies it to the clipboard, opens an SMS draft, or closes.
 * onCreate reads the extras, then calls findViews, initData and bindListener in that order, since
 * each later step indexes the array the first one fills. ShareSDK result callbacks post a Message
 * whose arg1 is 1, 2 or 3 to handler, and handleMessage turns it into a toast on the thread that
 * built the handler.
 */
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import cn.taldabex.bbsclient.R;
import cn.taldabex.library.AppUtils;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.Platform.ShareParams;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import java.util.HashMap;

/**
 * Acts as the Handler callback, the click listener for every button and the action listener for
 * every ShareSDK platform it shares to.
 */
public class ShareActivity extends Activity implements Handler.Callback,
		View.OnClickListener, PlatformActionListener {

	/**
	 * Read only by shareQQZone, which uses the getPlatform overload that takes a context.
	 */
	private Activity thisActivity;
	/**
	 * The index order is fixed by findViews: 0 wx, 1 wx_friends, 2 qq_space, 3 qq, 4 xinlang, 5
	 * copy, 6 sms, 7 cancel. initData assigns labels and icons by the same indexes.
	 */
	private IconTextView[] share_itvs;
	/**
	 * Created in onCreate, so messages are handled on the thread that ran onCreate.
	 */
	private Handler handler;

	/**
	 * Filled from intent extras in onCreate; a missing key leaves the field null.
	 */
	private String url;
	private String content;
	private int imageid;
	private String imageurl;
	private String title;

	/**
	 * The bound of 8 must match the array length, and findViews must run first or the loop
	 * dereferences null.
	 */
	private void bindListener() {
		for (int i = 0; i < 8; i++) {
			share_itvs[i].setOnClickListener(this);
		}
	}

	/**
	 * findViewById returns null for an id absent from activity_share, which would fail later in
	 * initData or bindListener.
	 */
	private void findViews() {
		share_itvs = new IconTextView[8];
		share_itvs[0] = (IconTextView) findViewById(R.id.share_wx);
		share_itvs[1] = (IconTextView) findViewById(R.id.share_wx_friends);
		share_itvs[2] = (IconTextView) findViewById(R.id.share_qq_space);
		share_itvs[3] = (IconTextView) findViewById(R.id.share_qq);
		share_itvs[4] = (IconTextView) findViewById(R.id.share_xinlang);
		share_itvs[5] = (IconTextView) findViewById(R.id.share_copy);

		share_itvs[6] = (IconTextView) findViewById(R.id.share_sms);
		share_itvs[7] = (IconTextView) findViewById(R.id.share_cancel);

	}

	/**
	 * Gives each label wrap-content size and a 20-pixel top margin, so it sits 20 pixels below its
	 * icon.
	 */
	private void initData() {
		for (int i = 0; i < 8; i++) {
			LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lParams.setMargins(0, 20, 0, 0);
			share_itvs[i].getTextView().setLayoutParams(lParams);
		}

		share_itvs[0].setText("微信好友", 13, 0xff514343);
		share_itvs[1].setText("朋友圈", 13, 0xff514343);
		share_itvs[2].setText("QQ空间", 13, 0xff514343);
		share_itvs[3].setText("QQ", 13, 0xff514343);
		share_itvs[4].setText("新浪微博", 13, 0xff514343);
		share_itvs[5].setText("复制链接", 13, 0xff514343);
		share_itvs[6].setText("短信", 13, 0xff514343);
		share_itvs[7].setText("取消", 13, 0xff514343);

		share_itvs[0].setImageResource(R.drawable.sharewx);
		share_itvs[1].setImageResource(R.drawable.sharewxfriends);
		share_itvs[2].setImageResource(R.drawable.shareqzone);
		share_itvs[3].setImageResource(R.drawable.shareqq);
		share_itvs[4].setImageResource(R.drawable.sharesina);
		share_itvs[5].setImageResource(R.drawable.share_copy);
		share_itvs[6].setImageResource(R.drawable.share_sms);
		share_itvs[7].setImageResource(R.drawable.share_cancel);
	}

	private void shareCopy(String title, String url) {
		// Gets a handle to the clipboard service.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB) {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			// Creates a new text clip to put on the clipboard
			android.content.ClipData clip = android.content.ClipData
					.newPlainText("Label", url);
			// The clip ends up with two items for the same url, one as plain text and one as a
			// Uri; setPrimaryClip replaces whatever the clipboard held.
			clip.addItem(new android.content.ClipData.Item(Uri.parse(url)));
			// Set the clipboard's primary clip.
			clipboard.setPrimaryClip(clip);
		} else {
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(url);
		}
		AppUtils.showToast(getApplicationContext(), "已复制到粘贴板");
	}

	/** 分享到QQ */
	private void shareQQ(String url, String title, String content,
			String imageurl) {
		// A webpage share in which the title links to url and imageurl is the thumbnail.
		Platform.ShareParams sp = new ShareParams();
		sp.setTitle(title);
		sp.setTitleUrl(url); // 标题的超链接
		sp.setText(content);
		sp.setImageUrl(imageurl);
		sp.setShareType(Platform.SHARE_WEBPAGE);

		Platform qq = ShareSDK.getPlatform(QQ.NAME);

		// 设置分享事件回调
		qq.setPlatformActionListener(this);
		// 执行图文分享
		qq.share(sp);
	}

	/** 分享到QQ空间 */
	private void shareQQZone(String url, String title, String content,
			String imageurl) {
		Platform.ShareParams sp = new ShareParams();
		sp.setTitle(title);
		sp.setTitleUrl(url); // 标题的超链接
		sp.setText(content);
		sp.setSite(imageurl);
		sp.setSiteUrl(imageurl);
		sp.setShareType(Platform.SHARE_WEBPAGE);

		Platform qqzone = ShareSDK.getPlatform(thisActivity, QZone.NAME);

		// 设置分享事件回调
		qqzone.setPlatformActionListener(this);
		// 执行图文分享
		qqzone.share(sp);
	}

	/** 分享到短信 */
	private void shareSMS(String url, String title, String content) {
		// A bare smsto: Uri opens the SMS composer with no recipient. The body is the title, a
		// newline, then the url; content is not included.
		Uri smsToUri = Uri.parse("smsto:");
		Intent sendIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);
		sendIntent.putExtra("sms_body", title + "\n" + url);
		// startActivity throws ActivityNotFoundException if no installed app handles
		// ACTION_SENDTO.
		startActivity(sendIntent);
	}

	/** 分享到新浪 */
	private void shareSina(String url, String title, String content,
			String imageurl) {
		Platform.ShareParams sp = new Platform.ShareParams();
		sp.setText(content);
		sp.setImageUrl(imageurl);
		sp.setTitle(title);
		sp.setUrl(url);
		Platform plat = ShareSDK.getPlatform(SinaWeibo.NAME);
		plat.SSOSetting(true);
		plat.setPlatformActionListener(this);
		plat.share(sp);

	}

	/** 分享到微信 */
	private void shareWX(String url, String title, String content,
			String imageurl) {
		Platform.ShareParams sp = new ShareParams();
		sp.setTitle(title);
		sp.setUrl(url);
		sp.setText(content);
		sp.setImageUrl(imageurl);
		sp.setShareType(Platform.SHARE_WEBPAGE);

		Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
		// 设置分享事件回调
		wechat.setPlatformActionListener(this);
		// 执行图文分享
		wechat.share(sp);
	}

	/** 分享到微信朋友圈 */
	private void shareWXFriends(String url, String title, String content,
			String imageurl) {
		// Unlike shareWX, no share type is set here.
		Platform.ShareParams sp = new ShareParams();
		sp.setTitle(title);
		sp.setUrl(url);
		sp.setText(content);
		sp.setImageUrl(imageurl);

		Platform moments = ShareSDK.getPlatform(WechatMoments.NAME);
		// 设置分享事件回调
		moments.setPlatformActionListener(this);
		// 执行图文分享
		moments.share(sp);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// arg1 is 1 for success, 2 for failure and 3 for cancel, as set by onComplete, onError and
		// onCancel; any other code shows nothing.
		Platform plat = (Platform) msg.obj;
		switch (msg.arg1) {
		/** 成功 */
		case 1: {
			AppUtils.showToast(getApplicationContext(), plat.getName() + "授权成功");
		}
			break;
		/** 失败 */
		case 2: {
			AppUtils.showToast(getApplicationContext(), plat.getName() + "授权失败");
		}
			break;
		/** 取消 */
		case 3: {
			AppUtils.showToast(getApplicationContext(), plat.getName() + "授权取消");
		}
			break;
		}
		// Returning false lets the Handler's own handleMessage run as well.
		return false;
	}

	@Override
	public void onCancel(Platform arg0, int arg1) {
		// Routes the cancel callback through handler with code 3 instead of showing the toast
		// here.
		Message msg = new Message();
		msg.arg1 = 3;
		msg.obj = arg0;
		handler.sendMessage(msg);
	}

	@Override
	public void onClick(View v) {
		// Dispatches on view id. Only the cancel button closes the panel; every other button
		// leaves it open.
		switch (v.getId()) {
		case R.id.share_wx: {
			shareWX(url, title, content, imageurl);
			break;
		}
		case R.id.share_wx_friends: {
			shareWXFriends(url, title, content, imageurl);
			break;
		}
		case R.id.share_qq_space: {
			shareQQZone(url, title, content, imageurl);
			break;
		}
		case R.id.share_qq: {
			shareQQ(url, title, content, imageurl);
			break;
		}
		case R.id.share_xinlang: {
			shareSina(url, title, content, imageurl);
			break;
		}
		case R.id.share_copy: {
			shareCopy(content, url);
			break;
		}
		case R.id.share_sms: {
			shareSMS(url, title, content);
			break;
		}
		case R.id.share_cancel: {
			finish();
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onComplete(Platform plat, int action, HashMap<String, Object> arg2) {
		// Code 1; the result map is ignored.
		Message msg = new Message();
		msg.arg1 = 1;
		msg.obj = plat;
		handler.sendMessage(msg);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// ShareSDK.initSDK must run before any getPlatform call, and the clicks that trigger those
		// calls are only bound at the end of this method.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		thisActivity = this;
		// The window fills the screen, so touches not consumed by a button reach onTouchEvent.
		this.getWindow().setLayout(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		// 在使用 SDK 各种功能前，请先调用此初始化方法。
		ShareSDK.initSDK(this.getApplicationContext());
		handler = new Handler(this);
		// getExtras() returns null when the intent carries no extras, and that would throw here,
		// so the caller must always supply them.
		url = this.getIntent().getExtras().getString("url");
		content = this.getIntent().getExtras().getString("content");
		imageurl = this.getIntent().getExtras().getString("imageurl");
		title = this.getIntent().getExtras().getString("title");
		if (imageurl == null) {
			// Falls back to R.drawable.ic_launcher when no imageid extra is given; this is read
			// only when imageurl is null.
			imageid = this.getIntent().getExtras()
					.getInt("imageid", R.drawable.ic_launcher);
		}

		findViews();
		initData();
		bindListener();
	}

	@Override
	public void onError(Platform arg0, int arg1, Throwable arg2) {
		// Code 2; the Throwable is not passed on.
		Message msg = new Message();
		msg.arg1 = 2;
		msg.obj = arg0;
		handler.sendMessage(msg);

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch that reaches the activity itself closes the panel, acting like the cancel
		// button.
		finish();
		return true;
	}
}
