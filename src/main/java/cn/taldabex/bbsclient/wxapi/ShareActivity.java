/*
 * Shows eight icon-and-label buttons and, on a tap, shares a link built from the launching
 * intent's extras (url, title, content and image url) through ShareSDK platforms, copies the url
 * to the clipboard, opens an SMS composer or closes. onCreate reads the extras and initialises the
 * SDK, then fills, styles and wires the buttons in that order, because the last two steps walk the
 * array the first one fills. onClick picks the action from the tapped view's id. Touches that no
 * child view consumes also close the activity. The activity is registered as each platform's
 * action listener, but its three callbacks take no action.
 */
package cn.taldabex.bbsclient.wxapi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import cn.taldabex.bbsclient.R;
import cn.taldabex.library.AppUtils;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import java.util.HashMap;

public class ShareActivity extends Activity implements View.OnClickListener,PlatformActionListener{
	/**
	 * Index i holds the view with id icontextview(i+1); setupIconViews and onClick both rely on
	 * this order to pair labels, images and actions.
	 */
	private IconTextView[] iconViews;
	private String url;
	private String content;
	private String imageUrl;
	private String title;
	/**
	 * Set only when the extras carry no image url, falling back to the launcher icon.
	 */
	private int imageId;
	/**
	 * Must run after setContentView, since findViewById only finds views in the current content
	 * layout.
	 */
	private void initIconViews(){
		iconViews = new IconTextView[8];
		iconViews[0] = (IconTextView)this.findViewById(R.id.icontextview1);
		iconViews[1] = (IconTextView)this.findViewById(R.id.icontextview2);
		iconViews[2] = (IconTextView)this.findViewById(R.id.icontextview3);
		iconViews[3] = (IconTextView)this.findViewById(R.id.icontextview4);
		iconViews[4] = (IconTextView)this.findViewById(R.id.icontextview5);
		iconViews[5] = (IconTextView)this.findViewById(R.id.icontextview6);
		iconViews[6] = (IconTextView)this.findViewById(R.id.icontextview7);
		iconViews[7] = (IconTextView)this.findViewById(R.id.icontextview8);
	}
	private void setupIconViews(){
		for(int i=0;i<iconViews.length;i++){
			// Each label gets its own params object with a top margin of 20 pixels.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 20, 0, 0);
			iconViews[i].getTextView().setLayoutParams(params);
		}
		// Every label uses size 13 and an opaque colour (alpha byte FF); label i matches drawable
		// i below and case icontextview(i+1) in onClick.
		iconViews[0].setStyledText("微信好友", 13, 0xFF514343);
		iconViews[1].setStyledText("朋友圈", 13, 0xFF514343);
		iconViews[2].setStyledText("QQ空间", 13, 0xFF514343);
		iconViews[3].setStyledText("QQ", 13, 0xFF514343);
		iconViews[4].setStyledText("新浪微博", 13, 0xFF514343);
		iconViews[5].setStyledText("复制链接", 13, 0xFF514343);
		iconViews[6].setStyledText("短信", 13, 0xFF514343);
		iconViews[7].setStyledText("取消", 13, 0xFF514343);
		iconViews[0].setImageResource(R.drawable.wechat);
		iconViews[1].setImageResource(R.drawable.wechatmsg);
		iconViews[2].setImageResource(R.drawable.qqzone);
		iconViews[3].setImageResource(R.drawable.qqfriend);
		iconViews[4].setImageResource(R.drawable.sinaweibo);
		iconViews[5].setImageResource(R.drawable.copyshare);
		iconViews[6].setImageResource(R.drawable.mshare);
		iconViews[7].setImageResource(R.drawable.sharecancel);
	}
	private void setClickListeners(){
		for(int i=0;i<iconViews.length;i++){
			// One listener serves all eight views; onClick tells them apart by view id.
			iconViews[i].setOnClickListener(this);
		}
	}
	/**
	 * Unlike the QZone, QQ and Wechat methods, this one sets no share type on the params.
	 */
	private void shareToWechatMoments(String url,String title,String text,String imageUrl){
		Platform.ShareParams sp = new Platform.ShareParams();
		sp.setTitle(title);
		sp.setUrl(url);
		sp.setText(text);
		sp.setImageUrl(imageUrl);
		Platform wechatFavorite = ShareSDK.getPlatform(WechatMoments.NAME);
		wechatFavorite.setPlatformActionListener(this); // 设置分享事件回调
		wechatFavorite.share(sp);
	}
	private void shareToQZone(String url,String title,String text,String imageUrl){
		Platform.ShareParams sp = new Platform.ShareParams();
		sp.setTitle(title);
		sp.setUrl(url);
		sp.setText(text);
		sp.setImageUrl(imageUrl);
		// Marks the share as a web page, so the url, title, text and image describe one link.
		sp.setShareType(Platform.SHARE_WEBPAGE);
		//将sp传入获取的平台对象的share方法即可实现分享
		Platform qzone = ShareSDK.getPlatform (QZone.NAME);
		qzone.setPlatformActionListener(this);
		qzone.share(sp);
	}
	private void shareToQQ(String url,String title,String text,String imageUrl){
		Platform.ShareParams sp = new Platform.ShareParams();
		sp.setTitle(title);
		sp.setUrl(url);
		sp.setText(text);
		sp.setImageUrl(imageUrl);
		sp.setShareType(Platform.SHARE_WEBPAGE);
		//将sp传入获取的平台对象的share方法即可实现分享
		Platform qq = ShareSDK.getPlatform (QQ.NAME);
		qq.setPlatformActionListener(this);
		qq.share(sp);
	}
	private void shareToSinaWeibo(String url,String title,String text,String imageUrl){
		Platform.ShareParams sp = new Platform.ShareParams();
		sp.setTitle(title);
		sp.setUrl(url);
		sp.setText(text);
		sp.setImageUrl(imageUrl);
		Platform weibo = ShareSDK.getPlatform (SinaWeibo.NAME);
		weibo.SSOSetting(true);
		weibo.setPlatformActionListener(this);
		weibo.share(sp);
	}
	private void shareToWechat(String url,String title,String text,String imageUrl){
		// The toast appears before the share call, whatever the outcome.
		AppUtils.showToast(this.getApplicationContext(),"微信分享");
		Platform.ShareParams sp = new Platform.ShareParams();
		sp.setTitle(title);
		sp.setUrl(url);
		sp.setText(text);
		sp.setImageUrl(imageUrl);
		sp.setShareType(Platform.SHARE_WEBPAGE);
		Platform wechat = ShareSDK.getPlatform (Wechat.NAME);
		wechat.setPlatformActionListener(this);
		wechat.share(sp);
	}
	private void sendSms(String url,String title,String text){
		// An empty "smsto:" address lets the user pick the recipient; the body is title, newline,
		// url, so title "A" and url "u" give "A\nu".
		Uri uri = Uri.parse("smsto:");  
		Intent it = new Intent(Intent.ACTION_SENDTO, uri);  
		it.putExtra("sms_body",title+"\n"+url);  
		startActivity(it);
	}
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void copyToClipboard(String title,String url){
		// Strictly greater than HONEYCOMB, so API 11 itself takes the older text clipboard; newer
		// releases store a clip with two items, the url as plain text labelled "Label" and the url
		// as a Uri.
		if(Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB){
			ClipboardManager clipboard = (ClipboardManager)this.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("Label", url);
			ClipData.Item clipdataitem = new ClipData.Item(Uri.parse(url));
			clip.addItem(clipdataitem);
			clipboard.setPrimaryClip(clip);
		}else{
			android.text.ClipboardManager cmb = (android.text.ClipboardManager)this.getSystemService(Context.CLIPBOARD_SERVICE);
			cmb.setText(url); // 将内容放入粘贴管理器
		}
		// Runs after either branch, so the confirmation shows on every API level.
		AppUtils.showToast(this.getApplicationContext(),"已复制到粘贴板");
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.icontextview1:
			shareToWechat(url, title, content, imageUrl);
			break;
		case R.id.icontextview2:
			shareToWechatMoments(url, title, content, imageUrl);
			break;
		case R.id.icontextview3:
			shareToQZone(url, title, content, imageUrl);
			break;
		case R.id.icontextview4:
			shareToQQ(url, title, content, imageUrl);
			break;
		case R.id.icontextview5:
			shareToSinaWeibo(url, title, content, imageUrl);
			break;
		case R.id.icontextview6:
			// Only the url reaches the clipboard in both branches of copyToClipboard.
			this.copyToClipboard(content, url);
			break;
		case R.id.icontextview7:
			this.sendSms(url, title, content);
			break;
		case R.id.icontextview8:
			// The last button, the cancel entry, just closes the activity.
			finish();
			break;
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_share);
		// The window fills the screen, so touches on empty areas reach this activity's
		// onTouchEvent and close it.
		this.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// Must come before any share method calls ShareSDK.getPlatform.
		ShareSDK.initSDK(this.getApplicationContext());
		// Missing keys leave the matching field null, and the share methods then pass null on to
		// the platform params.
		Bundle bundle = this.getIntent().getExtras();
		this.url = bundle.getString("url");
		this.content = bundle.getString("content");
		this.imageUrl = bundle.getString("imageurl");
		this.title = bundle.getString("title");
		// The image id is read only when no image url is given, defaulting to the launcher icon.
		if(this.imageUrl==null){
			this.imageId = bundle.getInt("imageid", R.drawable.ic_launcher);
		}
		// Order matters: the styling and listener steps index into the array that initIconViews
		// fills.
		this.initIconViews();
		this.setupIconViews();
		this.setClickListeners();
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Called only for touches that no child view consumed; returning true marks the event
		// handled.
		this.finish();
		return true;
	}
	/**
	 * The share result is ignored: cancel, complete and error all do nothing.
	 */
	@Override
	public void onCancel(Platform platform, int action) {
		
	}
	@Override
	public void onComplete(Platform platform, int action, HashMap result) {
		
	}
	@Override
	public void onError(Platform platform, int action, Throwable throwable) {
		
	}
}
