/*
 * Lets the user write a new forum topic or a reply, attach photos, pick a category and then
 * publish it or keep it as a draft. initViews reads the intent extras to choose the mode, fills
 * the category lists and wires every button, then starts a timer that writes title, content and
 * image paths to local settings every five seconds. Publishing, uploading images, loading a draft
 * and saving a draft each run as an AsyncTask that posts a multipart form through ApiClient and
 * reacts to the "error" field of the JSON reply. The tasks and the listeners share the activity's
 * fields (categoryId, endId, attachIds, imageUrls, the help and cream switches), so what the user
 * last chose is what gets sent.
 */
package cn.taldabex.activity.bbs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.taldabex.bbsclient.BBSClientApplication;
import cn.taldabex.bbsclient.R;
import cn.taldabex.defineview.EditExitConfirmBox;
import cn.taldabex.defineview.LoadingDialog;
import cn.taldabex.defineview.TopBar;
import cn.taldabex.framework.activity.BasicActivity;
import cn.taldabex.framework.library.widget.PhotoAlbum.imageloader.PhotoAlbumActivity;
import cn.taldabex.framework.library.widget.PhotoAlbum.imageloader.PhotoCeActivity;
import cn.taldabex.library.ApiClient;
import cn.taldabex.library.AppUtils;
import cn.taldabex.library.ArrayWheelAdapter;
import cn.taldabex.library.ImageUtils;
import cn.taldabex.library.OnWheelChangedListener;
import cn.taldabex.library.UserDataStore;
import cn.taldabex.library.WheelView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for composing a new topic or a reply, with auto-saving and drafts.
 */
public class BBSPostingActivity extends BasicActivity implements EditExitConfirmBox.EditExitListener {

    /**
     * Public static reference to the most recently initialised screen, set in initViews.
     */
    public static BBSPostingActivity instance = null;

	/** 拍照动作 */
	private static final int TAKE_PICTURE = 3023;

	/** 拍照获得的图片路径 */
	private String photoPath;

	/**
	 * Title and body inputs; the title is hidden in both reply modes, so only the body is sent
	 * there.
	 */
	private EditText titleEdit;
	private EditText contentEdit;
	// 发帖类型
	private Button typeButton;
	// 求助
	private Button helpButton;
	// 精华帖
	private Button creamButton;
	// 图片
	private Button picButton;
	// 确认发贴
	private ImageView sendButton;
	// 图片数量
	private TextView imageCountView;
	// 发贴类型选择
	private String typeNames[];
	/**
	 * Parallel to typeNames: entry i is the f_id sent as "endid" when the dialog's item i is
	 * confirmed.
	 */
	private String typeIds[];
	// 界面标题
	private TextView titleView;
	// 内容编辑工具栏
	private RelativeLayout toolbar;

	private boolean hasCateJson = false;

	/**
	 * Created on the first back press with unsaved text and reused afterwards; its callbacks are
	 * onCancel, onSave and onConfirm below.
	 */
	private EditExitConfirmBox exitDialog;

	/**
	 * topicId ("aid") and replyPid ("yid") select the reply modes, draftId ("draftid") marks
	 * editing an existing draft, and cateStr holds a JSON object of channel categories.
	 */
	private String topicId, cateStr, replyPid, draftId;
	private String helpFlag, creamFlag;
	private String draftTitle;
	private String draftContent;
	/**
	 * Sent as "category" and "endid"; they are set from intent extras, the wheel picker or the
	 * single-choice dialog, and may be null when none of these supplied a value.
	 */
	private String categoryId, endId;

	/**
	 * Ids from the wheel picker; 0 means nothing is chosen yet, which the confirm button uses to
	 * fall back to the first entry.
	 */
	private int forumId, subForumId;

	private String typeName, subTypeName;
	private int typeIndex;

	/**
	 * True when the screen was opened from the publish button, which changes the wheel picker's
	 * initial selection.
	 */
	private Boolean isFromPublish;

	/**
	 * Help and cream switches, each 0 or 1, toggled by their buttons and sent with topics and
	 * drafts.
	 */
	private int helpOn;
	private int creamOn;

	/**
	 * Local paths of the chosen photos; uploaded only when publishing starts.
	 */
	private List<String> imageUrls;
	/**
	 * Server ids returned by UploadAttach; appended to the message as attachimg markers, and
	 * replaced by an empty list each time the image list changes so ids from an earlier selection
	 * are dropped.
	 */
	private List<String> attachIds = new ArrayList<String>();
	private JSONObject cateJson;

	/**
	 * Drives the five-second auto-save; cancelled in onDestroy so no save runs after the views are
	 * gone.
	 */
	private final Timer autoSaveTimer = new Timer();
	private TimerTask autoSaveTask;

	/**
	 * Dialog id 1 is the single-choice category list built from typeNames; any other id returns
	 * null. On OK the checked index picks the label shown on typeButton and the endId from
	 * typeIds.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case 1:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("选择栏目");
			// The listener starts at index 0, the same item checked when the dialog opens, so
			// pressing OK without tapping a row selects the first category.
			final SingleChoiceListener singleChoiceListener = new SingleChoiceListener();
			builder.setSingleChoiceItems(typeNames, 0, singleChoiceListener);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					int index = singleChoiceListener.getSelectedIndex();
					String typeName = typeNames[index];
					typeButton.setText(typeName);
					// 发贴的类型id
					endId = typeIds[index];
				}
			});
			dialog = builder.create();
			break;
		}
		return dialog;
	}

	/**
	 * 显示照片选择对话框
	 */
	private void showPhotoChoiceDialog() {

		// Offers camera or album; the camera is offered only when external storage reports
		// MEDIA_MOUNTED, otherwise a toast is shown.
		ContextThemeWrapper context = new ContextThemeWrapper(activity, android.R.style.Theme_Light);
		final String[] items = { "拍照", "从相册中选择" };
		final ArrayAdapter<String> typesList = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("选择照片");
		builder.setSingleChoiceItems(typesList, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				switch (which) {
				case 0:
					// 拍照
					if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						takePhoto();
					} else {
						AppUtils.showToast(activity, "没有SD卡");
					}
					break;
				case 1:
					// 选择相册
					openAlbum();
					break;
				}
			}
		});
		builder.setNegativeButton("返回", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();

	}

	/**
	 * 拍照
	 */
	protected void takePhoto() {
		try {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
			// The photo is written under a folder on external storage, created when missing;
			// photoPath is kept in a field because onActivityResult needs it to know which file
			// the camera wrote to EXTRA_OUTPUT.
			String saveDir = Environment.getExternalStorageDirectory() + "/taldabex/";
			File dir = new File(saveDir);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			photoPath = saveDir + AppUtils.generateImageFileName() + ".jpg";
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
			startActivityForResult(intent, TAKE_PICTURE);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "照片没有发现", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 打开相册
	 */
	protected void openAlbum() {
		// Opens the album screen with startActivity, so no result comes back to onActivityResult;
		// the "class" extra tells that screen which caller opened it.
		Intent intent = new Intent();
		intent.putExtra("class", "BBSPostingActivity");
		intent.setClass(activity, PhotoCeActivity.class);
		activity.startActivity(intent);
	}

	/**
	 * Update the list of images chosen by user
	 * 
	 * @param urls list of image paths
	 */
	public void setImageList(List<String> urls) {

		// Replaces any earlier selection and its uploaded attachment ids; the count badge is
		// hidden for an empty list and shows the size otherwise, e.g. "3" for three paths.
		this.imageUrls = urls;
		attachIds = new ArrayList<String>();
		if (urls.size() != 0) {
			imageCountView.setVisibility(View.VISIBLE);
			imageCountView.setText(urls.size() + "");
		} else {
			imageCountView.setVisibility(View.GONE);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful camera capture is handled: the one new photo replaces the whole
		// current selection.
		switch (resultCode) {
		case RESULT_OK: // return from camera
			switch (requestCode) {
			case TAKE_PICTURE:
				attachIds = new ArrayList<String>();
				List<String> photoUrls = new ArrayList<String>();
				photoUrls.add(photoPath);

				setImageList(photoUrls);
			}
		}
	}

	/**
	 * Starts one UploadImageTask per chosen path; each task adds its attachment id to attachIds
	 * once the server accepts it.
	 */
	private void uploadPendingImages() {
		if (imageUrls != null) {
			for (int i = 0; i < imageUrls.size(); i++) {
				final String url = imageUrls.get(i).toString();

				// Make sure we're not getting empty url images
				if (url != null) {

					new UploadImageTask().execute(url);

				}
			}
		}
	}

	/**
	 * Builds a two-level wheel picker from the "top" and "childs" JSON stored in UserDataStore.
	 * Top-level keys are collected in iteration order, and topNames[i] and childsNames[i] both
	 * belong to key i, so the wheel position doubles as an index into topArray. forumId comes from
	 * the chosen top entry's "f_id" and subForumId from the chosen child's "f_id".
	 */
	public void showTypePicker() {
		// 弹出自定义类型选择的Dialog
		final LinearLayout layout = (LinearLayout) activity.findViewById(R.id.select_type_layout);
		layout.setVisibility(View.VISIBLE);

		final WheelView typePicker = (WheelView) findViewById(R.id.type_top);
		UserDataStore userDataStore = new UserDataStore(activity);
		final JSONObject topJson = userDataStore.getJsonObject("top");
		final JSONArray topArray = new JSONArray();
		final JSONObject childsJson = userDataStore.getJsonObject("childs");
		Iterator<String> keys = topJson.keys();
		// 父键的数组
		while (keys.hasNext()) {
			topArray.put(keys.next());
		}

		// 父栏目数组
		final String[] topNames = new String[topArray.length()];
		final String[][] childsNames = new String[topArray.length()][];
		// 父JSONArray
		JSONObject topObject = null;
		for (int i = 0; i < topArray.length(); i++) {
			try {
				// Each top key maps to an object with "name" and "f_id"; the same key in "childs"
				// maps to the array of its children.
				topObject = topJson.getJSONObject(topArray.opt(i) + "");
			} catch (JSONException e) {
				e.printStackTrace();
				topObject = null;
			}
			try {
				topNames[i] = topObject.getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// 子JSONArray
		JSONArray childArray = null;
		for (int i = 0; i < topArray.length(); i++) {
			childArray = null;
			try {
				childArray = childsJson.getJSONArray(topArray.opt(i) + "");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// 子类的名字
			String[] childNames = new String[childArray.length()];
			JSONObject object = null;
			for (int j = 0; j < childArray.length(); j++) {
				object = null;
				try {
					object = childArray.getJSONObject(j);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					childNames[j] = object.getString("name");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			childsNames[i] = childNames;
		}
		typePicker.setVisibleItems(5); // Number of items
		typePicker.setAdapter(new ArrayWheelAdapter<String>(topNames));

		final WheelView childTypePicker = (WheelView) findViewById(R.id.type_child);
		childTypePicker.setVisibleItems(5); // Number of items

		// A new top choice resets the child wheel to its first row and clears subForumId, so a
		// child id from another parent is never kept.
		typePicker.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				typeName = topNames[newValue];
				typeIndex = newValue;
				subForumId = 0;
				childTypePicker.setAdapter(new ArrayWheelAdapter<String>(childsNames[newValue]));
				childTypePicker.setCurrentItem(0);

				subTypeName = childsNames[typeIndex][0];
				JSONObject object = null;
				try {
					object = topJson.getJSONObject(topArray.opt(typeIndex) + "");
					forumId = object.getInt("f_id");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		// From the publish button the first parent is preselected with child min(5, count - 1):
		// with 3 children that is index 2, with 8 children it is 5. Its name and f_id are read
		// directly, since the child listener is added only after this block.
		if (isFromPublish) {
			typePicker.setCurrentItem(0);
			childTypePicker.setAdapter(new ArrayWheelAdapter<String>(childsNames[0]));
			final int defaultChild = Math.min(5, childsNames[0].length - 1);
			childTypePicker.setCurrentItem(defaultChild);
			typeName = topNames[0];
			typeIndex = 0;
			subTypeName = childsNames[typeIndex][0];
			JSONObject object = null;
			try {
				object = topJson.getJSONObject(topArray.opt(typeIndex) + "");
				forumId = object.getInt("f_id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			subTypeName = childsNames[typeIndex][defaultChild];
			JSONArray array = null;
			try {
				array = childsJson.getJSONArray(topArray.opt(typeIndex) + "");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			JSONObject forumJson = null;
			try {
				forumJson = array.getJSONObject(defaultChild);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				subForumId = forumJson.getInt("f_id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// Otherwise the top wheel is positioned on its third row.
			typePicker.setCurrentItem(2);
		}

		// Uses typeIndex, the top row last chosen, to find which child array the new row belongs
		// to.
		childTypePicker.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				subTypeName = childsNames[typeIndex][newValue];
				JSONArray arr = null;
				try {
					arr = childsJson.getJSONArray(topArray.opt(typeIndex) + "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				JSONObject object = null;
				try {
					object = arr.getJSONObject(newValue);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				try {
					subForumId = object.getInt("f_id");
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});

		Button confirmBtn = (Button) activity.findViewById(R.id.button_type_ok);
		confirmBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				JSONObject object = null;

				layout.setVisibility(View.GONE);
				// If the top wheel was never moved, forumId is still 0 and the first parent is
				// used; likewise a zero subForumId takes the first child of the current parent.
				if (forumId == 0) {
					typeName = topNames[0];
					typeIndex = 0;
					subTypeName = childsNames[typeIndex][0];
					try {
						object = topJson.getJSONObject(topArray.opt(typeIndex) + "");
						forumId = object.getInt("f_id");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (subForumId == 0) {
					subTypeName = childsNames[typeIndex][0];
					JSONArray arr = null;
					object = null;
					try {
						arr = childsJson.getJSONArray(topArray.opt(typeIndex) + "");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						object = arr.getJSONObject(0);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					try {
						subForumId = object.getInt("f_id");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// The ids become strings for the form, e.g. forumId 7 and subForumId 31 give
				// categoryId "7" and endId "31".
				categoryId = forumId + "";
				endId = subForumId + "";
				typeButton.setText(subTypeName);

			}
		});
	}

	/**
	 * Shows the saved child category name on typeButton. Empty ids are turned into "0"; only when
	 * both are non-zero is the child list under categoryId searched for the entry whose "f_id"
	 * text equals endId, and the label stays empty when none matches.
	 */
	public void restoreTypeLabel() {
		String typeText = "";

		if (categoryId.equals("")) {
			categoryId = "0";
		}
		if (endId.equals("")) {
			endId = "0";
		}

		if (!categoryId.equals("0") && !endId.equals("0")) {
			UserDataStore userDataStore = new UserDataStore(activity);
			JSONObject jsonObject = userDataStore.getJsonObject("childs");
			JSONArray array = jsonObject.optJSONArray(categoryId);
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.optJSONObject(i);
				if (json.optString("f_id").equals(endId)) {
					typeText = json.optString("name") + "";
					break;
				}
			}
			typeButton.setText(typeText);
		}

	}

	/**
	 * Get the child category to a root category.
	 * 
	 * @return JSONArray
	 */
	public JSONArray getChildCategories() {
		UserDataStore userDataStore = new UserDataStore(activity);
		JSONObject jsonObject = userDataStore.getJsonObject("childs");
		return jsonObject.optJSONArray(categoryId);
	}

	/**
	 * Records the last row tapped in the category dialog so the OK button can read it after the
	 * dialog has finished.
	 */
	private class SingleChoiceListener implements DialogInterface.OnClickListener {
		private int selectedIndex = 0;

		@Override
		public void onClick(DialogInterface dialog, int which) {
			selectedIndex = which;
		}

		public int getSelectedIndex() {
			return selectedIndex;
		}

	}

	@Override
	public int getLayoutId() {
		return R.layout.bbs_postings;
	}

	@Override
	public TopBar createTitleBar() {
		return null;
	}

	@Override
	public void initViews() {
		instance = this;
		titleEdit = (EditText) activity.findViewById(R.id.editText_title);
		contentEdit = (EditText) activity.findViewById(R.id.editText_context);
		titleView = (TextView) activity.findViewById(R.id.title);
		typeButton = (Button) activity.findViewById(R.id.btn_type);
		helpButton = (Button) activity.findViewById(R.id.btn_help);
		creamButton = (Button) activity.findViewById(R.id.btn_sj);
		picButton = (Button) activity.findViewById(R.id.btn_pic);
		sendButton = (ImageView) activity.findViewById(R.id.button_go_send);
		imageCountView = (TextView) activity.findViewById(R.id.textView_num);
		toolbar = (RelativeLayout) activity.findViewById(R.id.toolbar);

		Intent intent = getIntent();
		// 话题ID，非空表示回复
		topicId = intent.getStringExtra("aid");
		replyPid = intent.getStringExtra("yid");
		// 贴的类型id
		endId = intent.getStringExtra("eid");
		// 栏目id
		categoryId = intent.getStringExtra("cid");
		cateStr = intent.getStringExtra("cateStr");
		// 草稿箱ID
		draftId = intent.getStringExtra("draftid");
		// 求助标记
		helpFlag = intent.getStringExtra("f_help");
		// 精华标记
		creamFlag = intent.getStringExtra("f_cream");

		isFromPublish = intent.getBooleanExtra("is_form_bbs_publish_bt", false);

		// A draft id means the title and body are filled later from the server by LoadDraftTask.
		if (draftId != null)
			// load draft content in to edit box
			new LoadDraftTask().execute("");

		// 返回按钮
		ImageView imgBack = (ImageView) activity.findViewById(R.id.button_go_back);
		imgBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (contentEdit.getText().length() == 0 && (titleEdit.getText().length() == 0)) {
					activity.finish();
				} else {
					if (exitDialog == null) {
						exitDialog = new EditExitConfirmBox(activity, null, null, null);
						exitDialog.setListener(BBSPostingActivity.this);
					} else {
						exitDialog.show();
					}
				}

			}
		});

		// Both reply modes hide the title, category and help/cream controls and retitle the
		// screen; the send checks below then skip the title rule only when topicId or draftId is
		// set.
		if (replyPid != null && replyPid.length() != 0) {
			// 非话题讨论的回复
			helpButton.setVisibility(View.GONE);
			creamButton.setVisibility(View.GONE);
			titleView.setText("回复");
			titleEdit.setVisibility(View.GONE);
			typeButton.setVisibility(View.GONE);
		}
		if (topicId != null && topicId.length() != 0) {
			// 话题讨论的回复
			helpButton.setVisibility(View.GONE);
			creamButton.setVisibility(View.GONE);
			titleView.setText("回复");
			titleEdit.setVisibility(View.GONE);
			typeButton.setVisibility(View.GONE);
		}

		cateJson = null;
		// Malformed cateStr is ignored and leaves cateJson null, which sends the type button to
		// the wheel picker instead of the dialog.
		if (cateStr != null && cateStr.length() != 0) {
			try {
				cateJson = new JSONObject(cateStr);
				hasCateJson = true;
			} catch (JSONException e) {
			}
		}
		JSONObject object = cateJson;
		// Each value of the channel object is read for "f_description" (the label) and "f_id" (the
		// id), keeping both arrays in the same order.
		if (object != null && object.length() != 0) {
			typeButton.setVisibility(View.VISIBLE);
			@SuppressWarnings("unchecked") // 频道栏目数组
			Iterator<String> keys = object.keys();
			ArrayList<String> values = new ArrayList<String>();
			ArrayList<String> descVals = new ArrayList<String>();
			while (keys.hasNext()) {
				String key = keys.next();
				JSONObject json = object.optJSONObject(key);
				descVals.add(json.optString("f_description"));
				values.add(json.optString("f_id"));
			}
			typeNames = new String[descVals.size()];
			typeIds = new String[values.size()];
			for (int i = 0; i < descVals.size(); i++) {
				typeNames[i] = descVals.get(i);
				typeIds[i] = values.get(i);
			}
		}
		// The content toolbar is shown only while the body field has focus.
		contentEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					toolbar.setVisibility(View.VISIBLE);
				} else {
					toolbar.setVisibility(View.GONE);
				}
			}
		});
		typeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (cateJson == null) {
					showTypePicker();
				} else {
					showDialog(1);
				}
			}
		});
		// Restores the category label when both ids came in and they are not both "0".
		if (endId != null && categoryId != null && !(categoryId.equals("0") && endId.equals("0"))) {
			restoreTypeLabel();
		}
		// By Java precedence this reads (cid set and eid null) or (both set and different), e.g.
		// cid "12" with eid null qualifies, while cid "12" with eid "12" does not. When the
		// category is not "0", its child categories replace typeNames and typeIds and the button
		// always opens the dialog.
		if (categoryId != null && endId == null || categoryId != null && endId != null && !categoryId.equals(endId)) {
			if (!categoryId.equals("0") || endId != null && !endId.equals("0")) {
				JSONArray array = getChildCategories();
				typeNames = new String[array.length()];
				typeIds = new String[array.length()];
				for (int i = 0; i < array.length(); i++) {
					object = array.optJSONObject(i);
					typeNames[i] = object.optString("name");
					typeIds[i] = object.optString("f_id");

				}
				typeButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showDialog(1);
					}
				});
			}
		}
		// 弹出图片选择Dialog
		picButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showPhotoChoiceDialog();
			}
		});
		// help
		if (helpFlag == null) {
			helpFlag = "0";

		}
		// Flags arrive as text; a missing flag counts as "0" and a non-numeric one makes
		// Integer.parseInt throw.
		helpOn = Integer.parseInt(helpFlag);
		if (helpOn == 1) {
			helpButton.setBackgroundResource(R.drawable.bbs_ft_btn_selected);
		}
		helpButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (helpOn == 0) {
					helpButton.setBackgroundResource(R.drawable.bbs_ft_btn_selected);

					helpOn = 1;
				} else {
					helpButton.setBackgroundResource(R.drawable.bbs_ft_btn_unselect);

					helpOn = 0;
				}
			}
		});
		// cream
		if (creamFlag == null) {
			creamFlag = "0";

		}
		creamOn = Integer.parseInt(creamFlag);
		creamButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (creamOn == 0) {

					creamButton.setBackgroundResource(R.drawable.bbs_sj_btn_selected);
					creamOn = 1;
				} else {

					creamButton.setBackgroundResource(R.drawable.bbs_sj_btn_unselect);
					creamOn = 0;
				}
			}
		});
		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checks run in order and the first failure shows a toast and stops: category
				// chosen when a list exists, non-empty category label, a title for a new topic
				// that is not a draft, a non-empty body, and no characters that
				// AppUtils.hasInvalidChar rejects.
				if (typeNames != null && endId == null) {
					AppUtils.showToast(activity, "请选择所属栏目");
					return;
				}
				if (typeButton.getVisibility() == View.VISIBLE && typeButton.getText().toString().length() == 0) {
					AppUtils.showToast(activity, "请选择所属栏目");
					return;
				}
				if ((draftId == null && topicId == null) && (titleEdit.getText().length() == 0)) {
					AppUtils.showToast(activity, "请输入标题");
					return;
				}
				if ((contentEdit.getText().length() == 0)) {
					AppUtils.showToast(activity, "请输入帖子内容");
					return;
				}
				if (AppUtils.hasInvalidChar(contentEdit.getText().toString())) {
					AppUtils.showToast(activity, "论坛不支持Emoji表情，请删除Emoji表情");
					return;
				}
				new PublishPostTask().execute("");
			}
		});

		// 每5秒自动保存一次编辑内容
		autoSaveTask = new TimerTask() {
			@Override
			public void run() {
				// The TimerTask runs on the timer's own thread, so it only posts a message; the
				// save itself runs in autoSaveHandler on the thread that created it.
				Message message = new Message();
				message.what = 1;
				autoSaveHandler.sendMessage(message);
			}
		};
		// First save after five seconds, then every five seconds.
		autoSaveTimer.schedule(autoSaveTask, 5000, 5000);

		UserDataStore userDS = BBSClientApplication.getInstance().getSettings(activity);
		// A stored "clean" or "none" value means the last session was published, discarded or
		// reset, so the local snapshot is removed instead of restored.
		String cleanTextData = userDS.getString("cleantextdata");
		if (cleanTextData.equals("clean") || cleanTextData.equals("none")) {
			userDS.clearString("bbspost");
			userDS.remove("bbspost");
			userDS.putString("clean", "cleantextdata");
		}
		// Restores the snapshot written by autoSaveHandler, using the same keys "mImgs", "title"
		// and "context"; restored paths are appended to imageUrls.
		JSONObject json = userDS.getJsonObject("bbspost");
		if (json != null) {
			JSONArray arr = json.optJSONArray("mImgs");
			if (imageUrls == null)
				imageUrls = new ArrayList<String>();
			for (int i = 0; i < arr.length(); i++) {
				imageUrls.add(arr.optString(i));
			}
			titleEdit.setText(json.optString("title"));
			contentEdit.setText(json.optString("context"));
		}
	}

	@Override
	public void onBeforeInit() {
		
	}

	@Override
	public void onAfterInit() {
		
	}

	@Override
	public boolean needsSession() {
		return false;
	}

	/**
	 * Fetches an existing draft with "GetDraftById" using the stored session values, then fills
	 * the title and body from "info". A non-zero "error" shows the server's "msg" in a confirm
	 * dialog; a failed request leaves draftJson null and the fields empty.
	 */
	private class LoadDraftTask extends AsyncTask<String, Integer, String> {

		private LoadingDialog progressDialog;

		private JSONObject draftJson;

		@Override
		protected String doInBackground(String... args) {
			ApiClient client = new ApiClient(activity);

			MultipartEntity postForm = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			UserDataStore userDataStore = new UserDataStore(activity);
			try {
				postForm.addPart("sid", new StringBody(userDataStore.getString("sid"), Charset.forName("UTF-8")));
				postForm.addPart("code", new StringBody(userDataStore.getString("code"), Charset.forName("UTF-8")));
				postForm.addPart("btime", new StringBody(userDataStore.getString("btime"), Charset.forName("UTF-8")));
				postForm.addPart("userid", new StringBody(userDataStore.getString("uid"), Charset.forName("UTF-8")));

				postForm.addPart("id", new StringBody(draftId, Charset.forName("UTF-8")));

				draftJson = client.post("GetDraftById", postForm);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = AppUtils.createLoadingDialog(activity);
		}

		@Override
		protected void onPostExecute(String result) {
			onDraftLoaded(result);
		}

		protected void onDraftLoaded(String result) {
			super.onPostExecute(result);

			AppUtils.dismissLoadingDialog(progressDialog);

			if (draftJson != null) {

				int error = draftJson.optInt("error");

				if (error != 0) {
					String msg = draftJson.optString("msg");
					AppUtils.showConfirmDialog(activity, msg, true);
					return;
				}

				draftJson = draftJson.optJSONObject("info");

				draftTitle = draftJson.optString("f_title");
				draftContent = draftJson.optString("f_content");

				if (draftTitle != null)
					titleEdit.setText(draftTitle);

				if (draftContent != null)
					contentEdit.setText(draftContent);

			}
		}

	}

	/**
	 * Uploads one image path: the file is decoded, saved again through AppUtils.saveBitmap, and
	 * that saved copy is posted as "Filedata" to "UploadAttach". An "error" of 0 adds the returned
	 * attachment id to attachIds; an unreadable image sends nothing, and the null result then
	 * shows the upload-failed dialog.
	 */
	private class UploadImageTask extends AsyncTask<String, Integer, String> {

		JSONObject uploadResult;

		@Override
		protected String doInBackground(String... args) {
			ApiClient client = new ApiClient(activity);

			try {
				MultipartEntity postForm = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				UserDataStore userDataStore = new UserDataStore(activity);

				Bitmap b = ImageUtils.loadBitmap(args[0]);
				if (b != null) {
					String savePath = AppUtils.saveBitmap(AppUtils.generateImageFileName(), b, activity);

					postForm.addPart("userid", new StringBody(userDataStore.getString("uid")));
					postForm.addPart("sid", new StringBody(userDataStore.getString("sid")));
					postForm.addPart("code", new StringBody(userDataStore.getString("code")));
					postForm.addPart("btime", new StringBody(userDataStore.getString("btime")));
					postForm.addPart("sid", new StringBody(userDataStore.getString("sid")));
					postForm.addPart("Filedata", new FileBody(new File(savePath)));
					uploadResult = client.post("UploadAttach", postForm);
					// 在发帖任务组织内容之前记下附件 id（上传与发帖在同一串行队列）
					if (uploadResult.optInt("error") == 0)
						attachIds.add(uploadResult.optJSONObject("attach").optString("id"));

				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(String result) {
			onImageUploaded(result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		protected void onImageUploaded(String result) {
			if (uploadResult == null) {
				AppUtils.showMessageDialog(activity, "上传图片失败");
			} else {
				int error = uploadResult.optInt("error");
				if (error != 0) {
					AppUtils.showMessageDialog(activity, uploadResult.optString("msg"));
				}
			}
		}

	}

	/**
	 * Saves the current text to the server draft box with "CreateDraft". attachimg markers are
	 * appended to the message as for publishing, and "draftid" is sent only when an existing draft
	 * is being edited. The screen closes only on "error" 0; "error" 1 shows the message, and a
	 * failed request leaves the screen open with no message.
	 */
	private class CreateDraftTask extends AsyncTask<String, Integer, String> {

		private LoadingDialog progressDialog;
		JSONObject draftResult;

		@Override
		protected String doInBackground(String... args) {
			ApiClient client = new ApiClient(activity);

			try {

				UserDataStore userDataStore = new UserDataStore(activity);

				MultipartEntity postForm = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				postForm.addPart("userid", new StringBody(userDataStore.getString("uid"), Charset.forName("UTF-8")));
				postForm.addPart("sid", new StringBody(userDataStore.getString("sid"), Charset.forName("UTF-8")));
				postForm.addPart("code", new StringBody(userDataStore.getString("code"), Charset.forName("UTF-8")));
				postForm.addPart("btime", new StringBody(userDataStore.getString("btime"), Charset.forName("UTF-8")));

				postForm.addPart("help", new StringBody(helpOn + "", Charset.forName("UTF-8")));
				postForm.addPart("cream", new StringBody(creamOn + "", Charset.forName("UTF-8")));

				String message = contentEdit.getText().toString();
				String title = titleEdit.getText().toString();

				if (categoryId != null) {
					postForm.addPart("category", new StringBody(categoryId, Charset.forName("UTF-8")));
				}
				if (endId != null) {
					postForm.addPart("endid", new StringBody(endId, Charset.forName("UTF-8")));
				}
				if (message == null)
					message = "";

				if (title == null)
					title = "";

				if (attachIds != null) {
					for (int i = 0; i < attachIds.size(); i++) {
						message += " \r\n [attachimg]" + attachIds.get(i) + "[/attachimg]";
					}
				}
				postForm.addPart("title", new StringBody(title, Charset.forName("UTF-8")));
				postForm.addPart("message", new StringBody(message, Charset.forName("UTF-8")));

				if (draftId != null) {
					postForm.addPart("draftid", new StringBody(draftId, Charset.forName("UTF-8")));
				}
				draftResult = client.post("CreateDraft", postForm);

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPreExecute() {
			progressDialog = AppUtils.createLoadingDialog(activity);
		}

		@Override
		protected void onPostExecute(String result) {
			onDraftCreated(result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		protected void onDraftCreated(String result) {
			AppUtils.dismissLoadingDialog(progressDialog);

			if (draftResult == null) {
				return;
			}
			int error = draftResult.optInt("error");
			if (error == 0) {
				finish();
			}
			String msg = draftResult.optString("msg");
			if (error == 1) {
				AppUtils.showMessageDialog(activity, msg);
			}

		}

	}

	/**
	 * Sends the post through one of three forms. With neither topicId nor replyPid it creates a
	 * topic ("CreateTopic") with category, endid, title, fixed option flags and the help and cream
	 * switches. With only topicId it replies to the topic, and with replyPid it replies to that
	 * post, both through "reply".
	 */
	private class PublishPostTask extends AsyncTask<String, Integer, String> {

		private LoadingDialog progressDialog;
		JSONObject publishResult;

		@Override
		protected String doInBackground(String... args) {
			ApiClient client = new ApiClient(activity);

			try {

				UserDataStore userDataStore = new UserDataStore(activity);

				MultipartEntity postForm = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				postForm.addPart("userid", new StringBody(userDataStore.getString("uid"), Charset.forName("UTF-8")));
				postForm.addPart("sid", new StringBody(userDataStore.getString("sid"), Charset.forName("UTF-8")));
				postForm.addPart("code", new StringBody(userDataStore.getString("code"), Charset.forName("UTF-8")));
				postForm.addPart("btime", new StringBody(userDataStore.getString("btime"), Charset.forName("UTF-8")));

				String message = contentEdit.getText().toString();

				// Each uploaded id adds a line to the message, e.g. ids 45 and 46 add " \r\n
				// [attachimg]45[/attachimg]" and " \r\n [attachimg]46[/attachimg]".
				if (attachIds != null) {
					for (int i = 0; i < attachIds.size(); i++) {
						message += " \r\n [attachimg]" + attachIds.get(i) + "[/attachimg]";
					}
				}

				if (topicId == null && replyPid == null) {
					postForm.addPart("forumid", new StringBody("0", Charset.forName("UTF-8")));
					postForm.addPart("category", new StringBody(categoryId, Charset.forName("UTF-8")));
					postForm.addPart("endid", new StringBody(endId, Charset.forName("UTF-8")));
					postForm.addPart("title", new StringBody(titleEdit.getText().toString(), Charset.forName("UTF-8")));
					postForm.addPart("message", new StringBody(message, Charset.forName("UTF-8")));
					postForm.addPart("discuz", new StringBody("0", Charset.forName("UTF-8")));
					postForm.addPart("smilie", new StringBody("0", Charset.forName("UTF-8")));
					postForm.addPart("mail", new StringBody("0", Charset.forName("UTF-8")));
					postForm.addPart("sign", new StringBody("0", Charset.forName("UTF-8")));
					postForm.addPart("attention_add", new StringBody("0", Charset.forName("UTF-8")));

					postForm.addPart("app", new StringBody("musicbox", Charset.forName("UTF-8")));
					postForm.addPart("cream", new StringBody(creamOn + "", Charset.forName("UTF-8")));
					postForm.addPart("help", new StringBody(helpOn + "", Charset.forName("UTF-8")));
					if (draftId != null) {
						postForm.addPart("draftid", new StringBody(draftId, Charset.forName("UTF-8")));
					}
					publishResult = client.post("CreateTopic", postForm);

				} else if (replyPid == null) {

					postForm.addPart("from", new StringBody("1", Charset.forName("UTF-8")));
					postForm.addPart("topicid", new StringBody(topicId, Charset.forName("UTF-8")));
					postForm.addPart("message", new StringBody(message, Charset.forName("UTF-8")));
					postForm.addPart("uname", new StringBody(userDataStore.getString("uname"), Charset.forName("UTF-8")));
					postForm.addPart("app", new StringBody("bbsclient", Charset.forName("UTF-8")));
					publishResult = client.post("reply", postForm);
				} else {
					postForm.addPart("from", new StringBody("1", Charset.forName("UTF-8")));
					postForm.addPart("topicid", new StringBody(topicId, Charset.forName("UTF-8")));
					postForm.addPart("pid", new StringBody(replyPid, Charset.forName("UTF-8")));
					postForm.addPart("message", new StringBody(message, Charset.forName("UTF-8")));
					postForm.addPart("uname", new StringBody(userDataStore.getString("uname"), Charset.forName("UTF-8")));
					postForm.addPart("app", new StringBody("bbsclient", Charset.forName("UTF-8")));
					publishResult = client.post("reply", postForm);
				}

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * The image uploads are started here, on the UI thread, before this task's own background
		 * work is handed to the executor.
		 */
		protected void onPreExecute() {
			progressDialog = AppUtils.createLoadingDialog(activity);
			uploadPendingImages();

		}

		@Override
		protected void onPostExecute(String result) {
			onPublished(result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		/**
		 * "error" 1 shows the server message; "error" 2 uses a message dialog on the reply screen
		 * and a confirm dialog otherwise. Any other value, 0 included, counts as success: the
		 * local snapshot is cleared, a sticky broadcast names the kind of post, and OK closes the
		 * screen and shows the points toast when "score" is positive.
		 */
		protected void onPublished(String result) {
			AppUtils.dismissLoadingDialog(progressDialog);

			if (publishResult == null) {
				AppUtils.showMessageDialog(activity, "发帖失败");
			} else {
				final int error = publishResult.optInt("error");
				final int score = publishResult.optInt("score");
				String msg = publishResult.optString("msg");

				Log.e("json", publishResult.toString());
				if (error == 1) {
					AppUtils.showMessageDialog(activity, msg);
				} else if (error == 2) {
					if (titleView.getText().toString().equals("回复")) {
						AppUtils.showMessageDialog(activity, msg);

					} else {

						AppUtils.showConfirmDialog(activity, msg, true);
					}
				} else {
					UserDataStore userDS = new UserDataStore(activity);
					userDS.clearString("bbspost");
					userDS.remove("bbspost");
					userDS.putString("clean", "cleantextdata");
					if (topicId == null && replyPid == null) {
						Intent in = new Intent();

						in.setAction("cn.taldabex.bbsclient.BBS.BBSPostingActivity.PublishPostSuccess");
						activity.sendStickyBroadcast(in);
						new AlertDialog.Builder(activity).setMessage("发帖成功").setNegativeButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								UserDataStore userDS = new UserDataStore(activity);
								userDS.clearString("bbspost");
								userDS.remove("bbspost");
								userDS.putString("clean", "cleantextdata");
								activity.finish();
								dialog.cancel();
								if (score > 0)
									AppUtils.showIntegralToast(getApplicationContext(), R.drawable.user_jifen, "积分+" + score, 0);
							}
						}).show();
					} else {
						Intent in = new Intent();

						in.setAction("cn.taldabex.bbsclient.BBS.BBSPostingActivity.replyPostSuccess");
						activity.sendStickyBroadcast(in);
						new AlertDialog.Builder(activity).setMessage("回复成功").setNegativeButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								UserDataStore userDS = new UserDataStore(activity);
								userDS.clearString("bbspost");
								userDS.remove("bbspost");
								userDS.putString("clean", "cleantextdata");
								activity.finish();
								dialog.cancel();
								if (score > 0)
									AppUtils.showIntegralToast(getApplicationContext(), R.drawable.user_jifen, "积分+" + score, 0);
							}
						}).show();
					}

				}
			}

		}

	}

	// 定时保存标题、内容和图片到本地
	Handler autoSaveHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			JSONObject json = new JSONObject();
			try {
				JSONArray arr = new JSONArray();
				if (imageUrls != null) {
					for (int i = 0; i < imageUrls.size(); i++) {
						arr.put(imageUrls.get(i));
					}
				}
				json.put("mImgs", arr);
				json.put("title", titleEdit.getText().toString());
				json.put("context", contentEdit.getText().toString());
				BBSClientApplication.getInstance().getSettings(activity).putJsonObject(json, "bbspost");

			} catch (JSONException e) {
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * The album's shared selection is cleared only when an album screen exists, so a later posting
	 * screen starts without old picks.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (PhotoAlbumActivity.instance != null) {
            PhotoAlbumActivity.selectedPaths.clear();
        }
		if (autoSaveTimer != null)
			autoSaveTimer.cancel();
	}

	@Override
	public void onBackPressed() {
		// For a topic reply the snapshot is discarded and the screen told to finish; the
		// empty-text check below still runs afterwards.
		if (topicId != null && topicId.length() != 0) {
			UserDataStore userDS = new UserDataStore(activity);
			userDS.clearString("bbspost");
			userDS.remove("bbspost");
			userDS.putString("clean", "cleantextdata");
			activity.finish();
		}
		// With nothing typed the screen closes at once; otherwise the exit box is created on the
		// first press and shown on later ones.
		if (contentEdit.getText().length() == 0 && (titleEdit.getText().length() == 0)) {
			activity.finish();
		} else {
			if (exitDialog == null) {
				exitDialog = new EditExitConfirmBox(activity, null, null, null);
				exitDialog.setListener(this);
			} else {
				exitDialog.show();
			}
		}
	}

	@Override
	public void onCancel() {
		exitDialog.hide();
	}

	@Override
	public void onSave() {
		UserDataStore userDS = new UserDataStore(activity);
		userDS.putString("noclean", "cleantextdata");
		exitDialog.hide();
		// 保存到草稿箱
		new CreateDraftTask().execute("");
	}

	@Override
	public void onConfirm() {
		exitDialog.hide();
		UserDataStore userDS = BBSClientApplication.getInstance().getSettings(activity);
		userDS.remove("bbspost");
		userDS.clearString("bbspost");
		userDS.putString("clean", "cleantextdata");
		finish();
	}

}
