/*
 * Screen for editing the user's profile and session. The stored userinfo avatar is shown on open,
 * and each button opens an edit screen with the matching stored JSON passed as a string extra.
 * Logout overwrites the session values, broadcasts a login message and closes. Changing the avatar
 * runs a chain of results: showPhotoChoiceDialog starts the camera (3023) or the gallery (3021),
 * either result goes to cropImage (3024), and the cropped bitmap is saved and sent by
 * UploadAvatarTask to SetAvatar. A successful upload stores the returned session values and
 * refreshes this view and UserFragment.instance.
 */
package cn.taldabex.activity.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.taldabex.bbsclient.R;
import cn.taldabex.bbsclient.index.UserFragment;
import cn.taldabex.defineview.MyCircleImageView;
import cn.taldabex.defineview.TopBar;
import cn.taldabex.framework.activity.BasicActivity;
import cn.taldabex.library.ApiClient;
import cn.taldabex.library.AppUtils;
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

public class UserEditActivity extends BasicActivity {

	private View headfaceButton;
	private View userInfoButton;
	private View bbInfoButton;
	private View linkButton;
	private MyCircleImageView headfaceView;
	/**
	 * Set by the crop result and read again after the upload, to show the new avatar here and in
	 * UserFragment.
	 */
	private Bitmap headfaceBitmap;
	private View passwordButton;
	private TextView logoutButton;
	/**
	 * Local file written from the cropped bitmap; UploadAvatarTask sends it and, on success,
	 * stores its path under photoUrl.
	 */
	private String headfacePath;
	private View thirdBindButton;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		headfaceView = (MyCircleImageView) activity.findViewById(R.id.imageView_headface);
		headfaceButton = activity.findViewById(R.id.button_headface);
		userInfoButton = activity.findViewById(R.id.button_userinfo);
		bbInfoButton = activity.findViewById(R.id.button_bbinfo);
		linkButton = activity.findViewById(R.id.button_link);
		passwordButton = activity.findViewById(R.id.button_password);
		logoutButton = (TextView) activity.findViewById(R.id.button_logout);
		thirdBindButton = activity.findViewById(R.id.button_thirdbind);
		
		thirdBindButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				startActivity(new Intent(UserEditActivity.this,UserBindThreeActivity.class));
			}
		});

		UserDataStore userDs = new UserDataStore(activity);
		JSONObject userinfo = userDs.getJsonObject("userinfo");

		// The avatar is loaded only when the stored userinfo exists and has more than one key.
		if (null != userinfo && userinfo.length() > 1) {
			String face = userinfo.optString("f_avatar");
			AppUtils.displayImage(activity, face, headfaceView,null,0);
		}

		headfaceButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) { // 点击设置头像
				showPhotoChoiceDialog();
			}
		});

		bbInfoButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				UserDataStore userDs = new UserDataStore(activity);
				JSONObject babyinfo = userDs.getJsonObject("baby");

				Intent intent = new Intent();
				// The stored baby JSON is passed as text, so the next screen gets a copy rather
				// than a shared object.
				intent.putExtra("baby", babyinfo.toString());

				intent.setClass(activity, UserChangeBBInfo.class);
				activity.startActivity(intent);
			}
		});

		userInfoButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				UserDataStore userDs = new UserDataStore(activity);
				JSONObject userinfo = userDs.getJsonObject("userinfo");

				Intent intent = new Intent();
				intent.putExtra("userinfo", userinfo.toString());

				intent.setClass(activity, UserChangeInfo.class);
				activity.startActivity(intent);
			}
		});
		linkButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				UserDataStore userDs = new UserDataStore(activity);
				JSONObject contact = userDs.getJsonObject("contact");
				Intent intent = new Intent();
				intent.putExtra("contact", contact.toString());
				intent.setClass(activity, UserChangeLink.class);
				activity.startActivity(intent);
			}
		});

		passwordButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				Intent intent = new Intent();
				intent.setClass(activity, UserChangePassword.class);
				activity.startActivity(intent);
			}
		});
		logoutButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				UserDataStore userDs = new UserDataStore(activity);
				// Arguments are value then key, the same order used in onUploadFinished; this
				// overwrites the four session values that requests send.
				userDs.putString("", "sid");
				userDs.putString("", "uid");
				userDs.putString("", "code");
				userDs.putString("", "btime");
				
				Intent intent = new Intent();
				// Broadcasts a login message before finishing, so receivers on that action can
				// react to the logout.
				intent.setAction("cn.taldabex.bbsclient");
				intent.putExtra("msg", "login");
				activity.sendBroadcast(intent);

				activity.finish();
			}
		});
	}

	@Override
	public TopBar createTitleBar() {
		TopBar topBar = new TopBar(activity);
		topBar.setTitle("修改信息");
		// The title bar has no edit action on this screen.
		topBar.hideEdit();
		return topBar;
	}

	@Override
	public void onBeforeInit() {

	}

	@Override
	public int getLayoutId() {
		return R.layout.user_edit_view;
	}

	@Override
	public void initViews() {

	}

	@Override
	public boolean needsSession() {
		// Returns false, so this screen doesn't require a session; logout works from here in that
		// case too.
		return false;
	}

	@Override
	public void onAfterInit() {

	}

	private void showPhotoChoiceDialog() {

		ContextThemeWrapper wrapper = new ContextThemeWrapper(activity, android.R.style.Theme_Light);

		String[] choices;
		choices = new String[2];
		choices[0] = "拍照"; // 拍照
		choices[1] = "从相册中选择"; // 从相册中选择

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(wrapper, android.R.layout.simple_list_item_1, choices);

		AlertDialog.Builder builder = new AlertDialog.Builder(wrapper);
		builder.setTitle("选择照片");
		builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// The dialog closes before either choice starts another activity.
				dialog.dismiss();
				switch (which) {

				case 0: { // 拍照
					// Taking a photo needs mounted external storage, because the camera writes its
					// file there.
					if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) { // 有sd卡
						takePhoto();
					} else {
						Toast.makeText(activity, "没有SD卡", Toast.LENGTH_LONG).show();
					}
					break;
				}
				case 1: { // 从相册中选择图片
					pickFromGallery();
					break;
				}

				default:
					;
				}
			}
		});

		builder.setNegativeButton("返回", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.create().show(); // 显示
	}

	protected void takePhoto() {

		try { // 打开相机

			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);

			// The camera writes to a fixed file under external storage; onActivityResult rebuilds
			// the same path for case 3023, so the two must stay identical.
			String path = Environment.getExternalStorageDirectory() + "/taldabex/";
			File file = new File(path);
			if (!file.exists()) {
				file.mkdirs();
			}

			String headfaceFile = path + "headface_tp.jpg";
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(headfaceFile)));

			// Request code 3023 sends the result to the camera branch of onActivityResult.
			startActivityForResult(intent, 3023);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(UserEditActivity.this, "照片没有发现", Toast.LENGTH_LONG).show();
		}
	}

	protected void pickFromGallery() {

		try {
			// Request code 3021 sends the picked image's Uri to the gallery branch.
			startActivityForResult(createPickImageIntent(), 3021);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(UserEditActivity.this, "照片没有发现", Toast.LENGTH_LONG).show();
		}
	}

	public static Intent createPickImageIntent() {

		Intent result = new Intent(Intent.ACTION_GET_CONTENT, null);
		// Any image type is accepted from the chooser.
		result.setType("image/*");

		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Cancelled or failed results are ignored, so backing out of any step leaves the avatar
		// unchanged.
		if (resultCode == Activity.RESULT_OK){
			switch (requestCode) {
			case 3021: { // 图片选择

				cropImage(data.getData());
				break;
			}
			case 3023: { // 拍照
				// The data intent isn't used here; the photo is read back from the file given to
				// the camera.
				String path = Environment.getExternalStorageDirectory() + "/taldabex/";
				String headfaceFile = path + "headface_tp.jpg";

				Uri imageUri = Uri.fromFile(new File(headfaceFile));

				cropImage(imageUri);
				break;
			}
			case 3024: { // 裁剪图片

				// With return-data set in cropImage, the cropped bitmap arrives in the extras
				// under "data".
				if (data != null) {
					Bundle bd = data.getExtras();
					headfaceBitmap = (Bitmap) bd.getParcelable("data");
					try {
						headfacePath = AppUtils.saveBitmap("headface_tp", headfaceBitmap, activity);
						// Without a network the bitmap is still saved to headfacePath, but nothing
						// is uploaded.
						if (AppUtils.isNetworkAvailable(activity)) {
							new UploadAvatarTask().execute("");
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				break;
			}
			default:
				break;
			}

			
		}
	}

	public void cropImage(Uri uri) {

		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1); // X方向上的比例
		intent.putExtra("aspectY", 1); // Y方向上的比例

		// Together with the 1:1 aspect, the cropped output is a 150 by 150 square.
		intent.putExtra("outputX", 150); // 输出图片的宽度
		intent.putExtra("outputY", 150); // 输出图片的高度

		intent.putExtra("return-data", true); // 是否将数据保留在Bitmap中返回
		startActivityForResult(intent, 3024);
	}

	@Override
	public void onResume() {
		super.onResume();
		// These paired calls keep the statistics service in step with this activity's resume and
		// pause.
		StatService.onResume(activity);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(activity);
	}

	/**
	 * Uploads headfacePath as Filedata with the session fields and keeps the reply in the result
	 * field.
	 */
	private class UploadAvatarTask extends AsyncTask<String, Void, String> {
		LinearLayout waitingLayout;
		JSONObject result;

		@Override
		protected void onPreExecute() {
			waitingLayout = (LinearLayout) activity.findViewById(R.id.waitting_layout);
			waitingLayout.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			ApiClient client = new ApiClient(activity);

			try {
				MultipartEntity parts = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				UserDataStore userDs = new UserDataStore(activity);

				parts.addPart("userid", new StringBody(userDs.getString("uid")));
				parts.addPart("sid", new StringBody(userDs.getString("sid")));
				parts.addPart("code", new StringBody(userDs.getString("code")));
				parts.addPart("btime", new StringBody(userDs.getString("btime")));
				parts.addPart("sid", new StringBody(userDs.getString("sid")));

				parts.addPart("Filedata", new FileBody(new File(headfacePath)));
				// Exceptions leave result null, which onUploadFinished treats as no reply.
				result = client.request("SetAvatar", parts);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Always returns null, so onPostExecute's argument carries nothing; the outcome is
			// read from the result field.
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		protected void onPostExecute(String result) {

			onUploadFinished(result);
		}

		protected void onUploadFinished(String result) {

			// The waiting layout shown in onPreExecute is hidden whether the upload worked or not.
			waitingLayout.setVisibility(View.GONE);
			if (null != this.result) {

				try {
					// An "error" of 0 means success; any other value shows the server's msg. A
					// reply missing "error" throws and is ignored.
					int error = this.result.getInt("error");
					if (error == 0) {

						UserDataStore userDs = new UserDataStore(activity);
						// The reply's session values replace the stored ones, so later requests
						// use what the server returned.
						userDs.putString(this.result.optString("sid"), "sid");
						userDs.putString(this.result.optString("uid"), "uid");
						userDs.putString(this.result.optString("code"), "code");
						userDs.putString(this.result.optString("btime"), "btime");

						AppUtils.showMessageDialog(activity, "上传成功");

						userDs.putString(headfacePath, "photoUrl");

						headfaceView.setImageBitmap(headfaceBitmap);
						// UserFragment.instance is only updated when it is non-null.
						if (null != UserFragment.instance) { // 该界面activity存活着时

							UserFragment.instance.updateAvatar(); // 更新头像
							UserFragment.instance.setAvatarBitmap(headfaceBitmap);
						}

					} else {
						AppUtils.showMessageDialog(activity, this.result.getString("msg"));
					}
				} catch (JSONException e) {
				}
			}
		}
	}
}
