/*
 * Shows a full-screen grid of eight share buttons for a link passed in the launching intent's
 * extras, and sends that link to the chosen target. onCreate reads the extras and binds the eight
 * IconTextView slots through initViews. It then lets setupButtons give each slot a label, icon and
 * click handler, using either a fixed layout or one built from the requested platform list. The
 * WeChat, QQ, Qzone and Weibo handlers hand a UMWeb page to Umeng's ShareAction, whose outcome
 * reaches shareListener; that listener sets the activity result and reports success or failure to
 * AdvActivity.instance. Copy-link and SMS run locally, and Cancel or an unhandled touch finishes
 * the activity.
 */
package cn.taldabex.bbsclient;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.taldabex.activity.checkgoto.AdvActivity;
import cn.sharesdk.onekeyshare.IconTextView;
import cn.taldabex.library.AppUtils;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

public class ShareIBActivity extends Activity {
    private String url;
    private String content;
    private String title;
    /**
     * Platform codes parsed from the semicolon-separated "platform" extra; stays null when that
     * extra is missing or empty, which selects the fixed button layout.
     */
    private String[] platforms;
    /**
     * Drawable resource for the thumbnail, read only when no image URL was given.
     */
    private int imageId;
    private String imageUrl;
    /**
     * Thumbnail attached to every platform share, built from imageUrl when present and otherwise
     * from imageId.
     */
    private UMImage shareImage;
    private IconTextView[] iconViews;
    /**
     * Most recent instance, set in onCreate and onActivityResult, and passed to every ShareAction
     * as its activity.
     */
    public static ShareIBActivity instance;
    /**
     * Receives the outcome of Umeng shares; it is assigned at the end of onCreate, which is before
     * any button can be clicked.
     */
    private UMShareListener shareListener;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refreshes the static reference when a result is delivered, so later ShareActions are
        // built on this instance.
        instance = this;
    }

    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        instance = this;
        // The intent must carry extras: every field below is read from this bundle without a null
        // check.
        Bundle b = this.getIntent().getExtras();
        this.url = b.getString("url", null);
        this.content = b.getString("content");
        this.imageUrl = b.getString("imageurl", null);
		this.title = b.getString("title", null);
		// imageId is read only when there is no image URL; otherwise it stays 0 and setupButtons
		// builds the thumbnail from imageUrl instead.
		if (this.imageUrl == null)
	        this.imageId = b.getInt("imageid", R.drawable.ic_launcher);
		String platforms = b.getString("platform", null);
		// For example "QQ;SINA" becomes {"QQ", "SINA"}; an empty string leaves platforms null.
		if (platforms != null && platforms.length() > 0)
			this.platforms = platforms.split(";");

		Window window = getWindow();
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		initViews();
		setupButtons();
		// Cancelled is the default result; only a successful share replaces it with RESULT_OK.
		setResult(RESULT_CANCELED);
		
		shareListener = new UMShareListener() {

			@Override
			public void onResult(SHARE_MEDIA platform) {
				setResult(RESULT_OK);
				Toast.makeText(ShareIBActivity.this, "分享成功.",
					     Toast.LENGTH_SHORT).show();
				// AdvActivity is notified only while its static instance is set; the same check
				// guards the failure path below.
				if (AdvActivity.instance != null)
					AdvActivity.instance.onShareSuccess();
			}

			@Override
			public void onStart(SHARE_MEDIA arg0) {
				
			}

			@Override
		    public void onCancel(SHARE_MEDIA share_media) {
		    }

			@Override
			public void onError(SHARE_MEDIA platform, Throwable t) {
		        Toast.makeText(ShareIBActivity.this, "分享失败" + t.getMessage(),
		                Toast.LENGTH_SHORT).show();
				if (AdvActivity.instance != null)
					AdvActivity.instance.onShareFailed();
			}
		};
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
    
    /**
     * Any touch that no button consumes finishes the activity, so tapping outside the grid
     * dismisses it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	finish();
    	return true;
    }

    /**
     * Array order follows the ids share_itv1 to share_itv8, and setupButtons fills free slots in
     * this order.
     */
    private void initViews() {
    	iconViews = new IconTextView[8];
    	iconViews[0] = (IconTextView)findViewById(R.id.share_itv1);
    	iconViews[1] = (IconTextView)findViewById(R.id.share_itv2);
    	iconViews[2] = (IconTextView)findViewById(R.id.share_itv3);
    	iconViews[3] = (IconTextView)findViewById(R.id.share_itv4);
    	iconViews[4] = (IconTextView)findViewById(R.id.share_itv5);
    	iconViews[5] = (IconTextView)findViewById(R.id.share_itv6);
    	iconViews[6] = (IconTextView)findViewById(R.id.share_itv7);
    	iconViews[7] = (IconTextView)findViewById(R.id.share_itv8);
    }
    
    
    private void setupButtons() {
    	if (imageUrl == null)
    		shareImage = new UMImage(this, imageId);
    	else
    		shareImage = new UMImage(this, imageUrl);
    	// Gives every slot's label a 20-pixel top margin before any labels are assigned.
    	for (int p = 0; p < 8; p++) {
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			param.setMargins(0, 20, 0, 0);
			iconViews[p].getTextView().setLayoutParams(param);
    	}
    	// Without a platform list, all eight slots get a fixed set: five platforms, then copy
    	// link, SMS and cancel.
    	if (platforms == null || platforms.length <= 0) {
        	iconViews[0].setLabel("微信好友", 13, 0xFF514343);
        	iconViews[1].setLabel("朋友圈", 13, 0xFF514343);
        	iconViews[2].setLabel("QQ空间", 13, 0xFF514343);
        	iconViews[3].setLabel("QQ", 13, 0xFF514343);
        	iconViews[4].setLabel("新浪微博", 13, 0xFF514343);
        	iconViews[5].setLabel("复制链接", 13, 0xFF514343);
        	iconViews[6].setLabel("短信", 13, 0xFF514343);
        	iconViews[7].setLabel("取消", 13, 0xFF514343);
        	iconViews[0].setImageResource(R.drawable.draw_wx);
        	iconViews[1].setImageResource(R.drawable.draw_wxcircle);
        	iconViews[2].setImageResource(R.drawable.draw_qqzone);
        	iconViews[3].setImageResource(R.drawable.draw_qq);
        	iconViews[4].setImageResource(R.drawable.draw_wb);
        	iconViews[5].setImageResource(R.drawable.share_copy);
        	iconViews[6].setImageResource(R.drawable.share_sms);
        	iconViews[7].setImageResource(R.drawable.share_cancle);
        	
        	iconViews[0].setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
                	// Records in the app settings that this share goes to a WeChat friend; the
                	// moments button stores true under the same key.
                	BBSClientApplication.getInstance().getSettings(ShareIBActivity.this).putBoolean("issharecircle", false);
                    shareToWeixin(url, title, content, shareImage);
				}});
        	iconViews[1].setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
                	BBSClientApplication.getInstance().getSettings(ShareIBActivity.this).putBoolean("issharecircle", true);
                    shareToWeixinCircle(url, title, content, shareImage);
				}});
        	iconViews[2].setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					shareToQzone(url, title, content, shareImage);
				}});
        	iconViews[3].setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
                    shareToQq(url, title, content, shareImage);
				}});
        	iconViews[4].setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
                	shareToWeibo(url, title, content, shareImage);
				}});
        	iconViews[5].setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					copyLink(content, url);
				}});
        	iconViews[6].setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
                    sendSms(url, title, content, shareImage);
				}});
        	iconViews[7].setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}});
			return;
    	}
    	// each requested platform takes the next slot that has no label yet
    	for (int i = 0; i < platforms.length; i++) {
    		// A slot counts as free while its label text is null or empty. Each match takes the
    		// lowest free slot and breaks, so a repeated code takes several slots and an unknown
    		// code takes none. Example: "QQ;SINA" puts QQ in slot 0 and Weibo in slot 1.
    		if (platforms[i].equals("SINA")) {
    			for (int p = 0; p < iconViews.length; p++) {
    				if (iconViews[p].getText() == null || iconViews[p].getText().length() == 0) {
    			    	iconViews[p].setLabel("新浪微博", 13, 0xFF514343);
    			    	iconViews[p].setImageResource(R.drawable.draw_wb);
    			    	iconViews[p].setOnClickListener(new OnClickListener() {

    						@Override
    						public void onClick(View v) {
    		                	shareToWeibo(url, title, content, shareImage);
    						}});
    					break;
    				}
    			}
    		}
    		if (platforms[i].equals("QZONE")) {
    			for (int p = 0; p < iconViews.length; p++) {
    				if (iconViews[p].getText() == null || iconViews[p].getText().length() == 0) {
    			    	iconViews[p].setLabel("Q空间", 13, 0xFF514343);
    			    	iconViews[p].setImageResource(R.drawable.draw_qqzone);
    			    	iconViews[p].setOnClickListener(new OnClickListener() {

    						@Override
    						public void onClick(View v) {
    							shareToQzone(url, title, content, shareImage);
    						}});
    					break;
    				}
    			}
    		}
    		if (platforms[i].equals("QQ")) {
    			for (int p = 0; p < iconViews.length; p++) {
    				if (iconViews[p].getText() == null || iconViews[p].getText().length() == 0) {
    			    	iconViews[p].setLabel("QQ", 13, 0xFF514343);
    			    	iconViews[p].setImageResource(R.drawable.draw_qq);
    			    	iconViews[p].setOnClickListener(new OnClickListener() {

    						@Override
    						public void onClick(View v) {
    		                    shareToQq(url, title, content, shareImage);
    						}});
    					break;
    				}
    			}
    		}
    		if (platforms[i].equals("WXSESSION")) {
    			for (int p = 0; p < iconViews.length; p++) {
    				if (iconViews[p].getText() == null || iconViews[p].getText().length() == 0) {
    			    	iconViews[p].setLabel("微信好友", 13, 0xFF514343);
    			    	iconViews[p].setImageResource(R.drawable.draw_wx);
    			    	iconViews[p].setOnClickListener(new OnClickListener() {

    						@Override
    						public void onClick(View v) {
                            	BBSClientApplication.getInstance().getSettings(ShareIBActivity.this).putBoolean("issharecircle", false);
    		                    shareToWeixin(url, title, content, shareImage);
    						}});
    					break;
    				}
    			}
    		}
    		if (platforms[i].equals("WXTIMELINE")) {
    			for (int p = 0; p < iconViews.length; p++) {
    				if (iconViews[p].getText() == null || iconViews[p].getText().length() == 0) {
    			    	iconViews[p].setLabel("朋友圈", 13, 0xFF514343);
    			    	iconViews[p].setImageResource(R.drawable.draw_wxcircle);
    			    	iconViews[p].setOnClickListener(new OnClickListener() {

    						@Override
    						public void onClick(View v) {
    		                	BBSClientApplication.getInstance().getSettings(ShareIBActivity.this).putBoolean("issharecircle", true);
    		                    shareToWeixinCircle(url, title, content, shareImage);
    						}});
    					break;
    				}
    			}
    		}
    	}

    	// Copy link, SMS and Cancel then take the next free slots in that order, so after two
    	// platforms they land in slots 2, 3 and 4. Any of them that finds no free slot is left
    	// out, as happens when the platforms already fill all eight.
    	for (int p = 0; p < iconViews.length; p++) {
			if (iconViews[p].getText() == null || iconViews[p].getText().length() == 0) {
		    	iconViews[p].setLabel("复制链接", 13, 0xFF514343);
		    	iconViews[p].setImageResource(R.drawable.share_copy);
		    	iconViews[p].setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						copyLink(content, url);
					}});
				break;
			}
    	}
    	for (int p = 0; p < iconViews.length; p++) {
			if (iconViews[p].getText() == null || iconViews[p].getText().length() == 0) {
		    	iconViews[p].setLabel("短信", 13, 0xFF514343);
		    	iconViews[p].setImageResource(R.drawable.share_sms);
		    	iconViews[p].setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
	                    sendSms(url, title, content, shareImage);
					}});
				break;
			}
    	}
    	for (int p = 0; p < iconViews.length; p++) {
			if (iconViews[p].getText() == null || iconViews[p].getText().length() == 0) {
		    	iconViews[p].setLabel("取消", 13, 0xFF514343);
		    	iconViews[p].setImageResource(R.drawable.share_cancle);
		    	iconViews[p].setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}});
				break;
			}
    	}
    }

    /**
     * Wraps the link in a Umeng web page with title, thumbnail and description and shares it to a
     * WeChat chat; success or error reaches shareListener.
     */
    private void shareToWeixin(String url, String title, String content, UMImage image) {
    	UMWeb web = new UMWeb(url);
    	web.setTitle(title);
    	web.setThumb(image);
    	web.setDescription(content);

		new ShareAction(instance).setPlatform(SHARE_MEDIA.WEIXIN)
		.withMedia(web)
	    .setCallback(shareListener)
		.share();
    }
    
    /**
     * Same web-page share as shareToWeixin, but aimed at the WeChat moments feed.
     */
    private void shareToWeixinCircle(String url, String title, String content, UMImage image) {
    	UMWeb web = new UMWeb(url);
    	web.setTitle(title);
    	web.setThumb(image);
    	web.setDescription(content);

		new ShareAction(instance).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
		.withMedia(web)
	    .setCallback(shareListener)
		.share();
    }

    /**
     * Same web-page share, sent to QQ.
     */
    private void shareToQq(String url, String title, String content, UMImage image) {
    	UMWeb web = new UMWeb(url);
    	web.setTitle(title);
    	web.setThumb(image);
    	web.setDescription(content);
    	
		new ShareAction(instance).setPlatform(SHARE_MEDIA.QQ)
		.withMedia(web)
	    .setCallback(shareListener)
		.share();
    }
    
    /**
     * Same web-page share, sent to Qzone.
     */
    private void shareToQzone(String url, String title, String content, UMImage image) {
    	UMWeb web = new UMWeb(url);
    	web.setTitle(title);
    	web.setThumb(image);
    	web.setDescription(content);
    	
		new ShareAction(instance).setPlatform(SHARE_MEDIA.QZONE)
		.withMedia(web)
	    .setCallback(shareListener)
		.share();
    }
    
	private void copyLink(String content, String url) {
		 // Above API level 11 the framework clipboard is used; at 11 and below the older text
		 // clipboard is used. Either way only the URL is copied, and a toast confirms it
		 // afterwards.
		 if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB) {
			ClipboardManager clipboard = (ClipboardManager)ShareIBActivity.this.getSystemService(Context.CLIPBOARD_SERVICE); 
	        // The clip holds the URL twice: as its plain-text first item and as a second item
	        // carrying it as a Uri.
	        ClipData clip = ClipData.newPlainText("Label", url);
	        clip.addItem(new ClipData.Item(Uri.parse(url))); 
	        clipboard.setPrimaryClip(clip);
		 }
		 else {
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager)ShareIBActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(url);
		 }
		AppUtils.showToast(ShareIBActivity.this, "已复制到粘贴板");
    }
    

    /**
     * Same web-page share, sent to Sina Weibo.
     */
    private void shareToWeibo(String url, String title, String content, UMImage image) {
    	UMWeb web = new UMWeb(url);
    	web.setTitle(title);
    	web.setThumb(image);
    	web.setDescription(content);
    	
		new ShareAction(instance).setPlatform(SHARE_MEDIA.SINA)
		.withMedia(web)
	    .setCallback(shareListener)
		.share();
    }
    
    private void sendSms(String url, String title, String content, UMImage image) {
    	// An smsto: URI with no number opens the messaging app with no recipient filled in; the
    	// body is the title, a newline and the URL.
    	Uri smsto = Uri.parse("smsto:");      
    	Intent sendIntent = new Intent(Intent.ACTION_SENDTO, smsto);  
    	sendIntent.putExtra("sms_body", title + "\n" + url);
        startActivity(sendIntent);  
    }
}
