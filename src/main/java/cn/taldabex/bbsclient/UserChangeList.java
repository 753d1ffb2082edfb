/*
 * Runs the account settings menu and the avatar change flow. onCreate shows the stored avatar and
 * wires buttons: some open the baby-info, user-info, contact and password screens, passing the
 * matching stored JSON as a string extra, and one logs out by blanking the stored session. The
 * avatar button starts a chain of activity results. showPhotoChooser leads to takePhoto or
 * pickPhoto, both results go through cropImage, and the cropped bitmap is saved to photoPath and
 * uploaded by AvatarUploadTask. Request codes 3021, 3023 and 3024 tie each launched activity to
 * its case in onActivityResult.
 */
package cn.taldabex.bbsclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.taldabex.activity.user.UserChangeInfo;
import cn.taldabex.activity.user.UserChangeLink;
import cn.taldabex.activity.user.UserChangePassword;
import cn.taldabex.library.ActivityInitializer;
import cn.taldabex.library.ApiClient;
import cn.taldabex.library.ImageLoader2;
import cn.taldabex.library.NetUtil;
import cn.taldabex.library.UserDataStore;

import com.baidu.mobstat.StatService;

import java.io.File;
import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class UserChangeList extends Activity {
	/**
	 * Static, and set in onCreate. The listeners, the photo dialog and AvatarUploadTask all use it
	 * for context and view lookups.
	 */
	private static Activity activity;
	private ImageButton headfaceButton;
	private ImageButton infoButton;
	private ImageButton bbInfoButton;
	private ImageButton linkButton;
	private ImageButton passwordButton;
	private ImageButton logoutButton;
	/**
	 * Assigned from NetUtil.saveBitmap in the crop result, just before AvatarUploadTask starts.
	 * The task reads it to build the file part, so the order must stay save-then-upload.
	 */
	private String photoPath;
	private ImageView headfaceView;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_change_list);
		activity=UserChangeList.this;

		new ActivityInitializer(this).init();

		headfaceView = (ImageView) activity.findViewById(R.id.headface);
		headfaceButton = (ImageButton) activity.findViewById(R.id.user_chage_headface);
		infoButton = (ImageButton) activity.findViewById(R.id.user_chage_info);
		bbInfoButton = (ImageButton) activity.findViewById(R.id.user_chage_bbinfo);
		linkButton = (ImageButton) activity.findViewById(R.id.user_chage_link);
		passwordButton = (ImageButton) activity.findViewById(R.id.user_chage_password);
		logoutButton = (ImageButton) activity.findViewById(R.id.user_chage_logout);

		UserDataStore us=new UserDataStore(activity);
		// optString gives an empty string when f_avatar is absent, and the length check then skips
		// the network load.
		String headfaceUrl = us.getJsonObject("userinfo").optString("f_avatar");

		ImageLoader2 il = new ImageLoader2(activity);
		if (headfaceUrl.length() != 0) {
			il.load(headfaceUrl, new ImageLoader2.ImageCallback() {				
				public void onImageLoaded(Drawable drawable, String imageUrl) {
					// A failed load leaves the view's current image in place.
					if (drawable != null) {
						headfaceView.setImageDrawable(drawable);
					}									
				}
			});
		}

		headfaceButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				showPhotoChooser();
			}
		});

		bbInfoButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				UserDataStore us=new UserDataStore(activity);
				JSONObject baby=us.getJsonObject("baby");
				Intent i=new Intent();
				// The stored JSON is passed as a string, so the receiving screen must parse it
				// back into an object.
				i.putExtra("baby", baby.toString());
				i.setClass(activity,UserBBInfoChange.class);
				activity.startActivity(i);
			}
		});

		infoButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				UserDataStore us=new UserDataStore(activity);
				JSONObject info = us.getJsonObject("userinfo");
				Intent i=new Intent();
				i.putExtra("userinfo", info.toString());
				i.setClass(activity,UserChangeInfo.class);
				activity.startActivity(i);
			}
		});

		linkButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				UserDataStore us=new UserDataStore(activity);
				JSONObject contact=us.getJsonObject("contact");
				Intent i=new Intent();
				i.putExtra("contact", contact.toString());
				i.setClass(activity,UserChangeLink.class);

				activity.startActivity(i);
			}
		});

		passwordButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				Intent i=new Intent();
				i.setClass(activity,UserChangePassword.class);
				activity.startActivity(i);
			}
		});

		logoutButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// Blanks the four session values that every API request here sends. It then
				// broadcasts "login" on the app's action and closes this screen.
				UserDataStore profile=new UserDataStore(activity);
				profile.putString("", "sid");
				profile.putString("", "uid");
				profile.putString("", "code");
				profile.putString("", "btime");

				Intent mIntent = new Intent();
				mIntent.setAction("cn.taldabex.bbsclient");
				mIntent.putExtra("msg", "login");
				activity.sendBroadcast(mIntent);
				activity.finish();
			}
		});		
	}

	private void showPhotoChooser() {
		// The Theme_Light wrapper styles both the list adapter and the dialog built from it.
		Context context = new ContextThemeWrapper(activity, android.R.style.Theme_Light);;
		String[] chooserItems = {"拍照", "从相册中选择"};
		ArrayAdapter<String> chooserItemsAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1,chooserItems);

		AlertDialog.Builder chooser = new AlertDialog.Builder(context);
		chooser.setTitle("选择照片");
		// -1 preselects no item, so any tap fires this listener. which is 0 for the camera and 1
		// for the gallery, following the order of chooserItems.
		chooser.setSingleChoiceItems(chooserItemsAdapter, -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				switch(which) {
				case 0: 
					// The camera writes its file to external storage, so it is launched only when
					// storage is mounted; otherwise a toast is shown and nothing starts.
					String state = Environment.getExternalStorageState();  
					if (state.equals(Environment.MEDIA_MOUNTED)) {
						takePhoto();
					}else{
						Toast.makeText(activity, "没有SD卡", Toast.LENGTH_LONG).show();
					}
					break;
				case 1:
					pickPhoto();
					break;
				}  
			}  
		});
		chooser.setNegativeButton("返回", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {  
				dialog.dismiss();
			}  
		});  

		chooser.create().show();
	}

	/**
	 * Creates the taldabex folder on external storage if needed and asks the camera to write the
	 * shot to headface_tp.jpg there. The result comes back under request 3023. If no app handles
	 * the intent, a toast is shown instead.
	 */
	protected void takePhoto() {
		try {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
		String Dir=Environment.getExternalStorageDirectory()+"/taldabex/";	
		File file=new File(Dir);  
		if(!file.exists()){  
			file.mkdirs();  
		}  
		String fileName=Dir+ "headface_tp" + ".jpg";	
		intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(new File(fileName)));
		startActivityForResult(intent, 3023);
		}catch(ActivityNotFoundException e){
			Toast.makeText(this, "照片没有发现", Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Opens an image picker whose result comes back under request 3021; if no app handles it, a
	 * toast is shown.
	 */
	protected void pickPhoto() {
		try {
		Intent intent = createPickIntent();
		startActivityForResult(intent, 3021);
		}catch(ActivityNotFoundException e){
			Toast.makeText(this, "照片没有发现", Toast.LENGTH_LONG).show();
		}
	}

	public static Intent createPickIntent() {
		Intent picImage = new Intent(Intent.ACTION_GET_CONTENT, null);
		picImage.setType("image/*");    	
		return picImage;
	}

	/**
	 * Only RESULT_OK is handled, so cancelling the camera, gallery or crop step ends the chain
	 * silently. The 3021 and 3023 cases both hand a URI to cropImage, and 3024 receives the
	 * cropped result.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		if (resultCode == RESULT_OK) {	
			switch (requestCode) {  
			// picked from the gallery
			case 3021:
				Uri uri1 = data.getData();		
				cropImage(uri1);
				break;
			// taken with the camera
			case 3023:
				// Rebuilds the exact path takePhoto gave the camera, because the shot is read from
				// that file. The two path strings must stay identical.
				String Dir=Environment.getExternalStorageDirectory()+"/taldabex/";
				String fileName = Dir + "headface_tp"+ ".jpg";
				Uri uri = Uri.fromFile(new File(fileName));
				cropImage(uri);
				break; 
			// cropped image
			case 3024:
				if (data != null) {
					// The bitmap comes inline under "data" because cropImage asks for return-data.
					Bitmap bitmap = data.getExtras().getParcelable("data");
					try {
						// If saving throws, the upload is skipped but the preview below is still
						// set. Without a network the upload is skipped with no message.
						photoPath=NetUtil.saveBitmap("headface", bitmap, activity);

						if (NetUtil.isNetworkAvailable(activity)) {
							new AvatarUploadTask().execute(new String[]{""});
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					headfaceView.setImageBitmap(bitmap);         	
				}
				break;
			}
		}
	}

	/**
	 * Asks the system crop activity for a 1:1 crop scaled to 150 by 150 pixels. The bitmap is
	 * returned inline, and the result arrives under request 3024.
	 */
	public void cropImage(Uri _uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(_uri, "image/*");
		intent.putExtra("crop", "true");

		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);

		//输出图片大小
		intent.putExtra("outputX", 150);
		intent.putExtra("outputY", 150);
		intent.putExtra("return-data", true);
		startActivityForResult(intent,3024);
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(this.activity);
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this.activity);
	}

	/**
	 * Shows the wait overlay, posts the avatar in the background, then reports the outcome on the
	 * UI thread through the response field.
	 */
	private class AvatarUploadTask extends AsyncTask {
		LinearLayout waitLayout;
		JSONObject response;

		protected void onPreExecute() {
			waitLayout = (LinearLayout)activity.findViewById(R.id.waitting_layout);
			waitLayout.setVisibility(View.VISIBLE);
		}

		protected Object doInBackground(Object... urls) { 
			return sendRequest((String[])urls);			
		}		

		/**
		 * Sends userid from the stored uid, then sid, code and btime as StringBody parts with no
		 * explicit charset. The file at photoPath goes as the Filedata part, posted to
		 * "SetAvatar". Failures are printed and leave response null; the method always returns
		 * null.
		 */
		protected String sendRequest(String... urls) {		
			ApiClient api = new ApiClient(activity);

			try { 
				MultipartEntity mpEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				UserDataStore profile=new UserDataStore(activity);

				mpEntity.addPart("userid", new StringBody(profile.getString("uid")));
				mpEntity.addPart("sid", new StringBody(profile.getString("sid")));
				mpEntity.addPart("code", new StringBody(profile.getString("code")));
				mpEntity.addPart("btime", new StringBody(profile.getString("btime")));
				mpEntity.addPart("sid", new StringBody(profile.getString("sid")));

				mpEntity.addPart("Filedata", new FileBody(new File(photoPath)));

				response = api.post("SetAvatar", mpEntity);
			}  catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}

		protected void onCancelled() {
			super.onCancelled();			
		}

		protected void onPostExecute(Object result) {
			showResult((String)result);
		}

		/**
		 * Here a null response shows an upload-failure toast rather than returning silently. An
		 * error value of 0 stores the returned sid, uid, code and btime and broadcasts
		 * "headfaceUpdate". Otherwise the reply's msg is shown.
		 */
		protected void showResult(String result) {			
			waitLayout.setVisibility(View.GONE);
			if (response == null) {
				NetUtil.showToast(activity, "上传失败");
				return;
			}

			try {
				if (response.getInt("error")==0) {
					UserDataStore profile=new UserDataStore(activity);
					profile.putString(response.optString("sid"), "sid");
					profile.putString(response.optString("uid"), "uid");
					profile.putString(response.optString("code"), "code");
					profile.putString(response.optString("btime"), "btime");

					NetUtil.showToast(activity,"上传成功");
					Intent mIntent = new Intent();
					mIntent.setAction("cn.taldabex.bbsclient");
					mIntent.putExtra("msg", "headfaceUpdate");
					activity.sendBroadcast(mIntent);
				} else {
					NetUtil.showToast(activity, response.getString("msg"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}
}
