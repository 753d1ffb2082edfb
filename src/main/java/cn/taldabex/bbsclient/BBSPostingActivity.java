/*
 * Composes a forum post: a new topic when the launching intent carries neither a "yId" nor a "pid"
 * extra, otherwise a reply, each with its own layout. For new topics, two linked wheels built from
 * cached "top" and "childs" JSON let the user pick a top category and a sub-category; their f_id
 * values go into typeTid and typeCid. Picking an image from the camera or gallery previews it and
 * starts UploadTask at once; a successful upload stores the attachment id in imgId. SendTask later
 * appends that id to the message, so an image is attached only if its upload finished before
 * sending. A successful send broadcasts a refresh and closes the activity.
 */
package cn.taldabex.bbsclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.taldabex.library.ArrayWheelAdapter;
import cn.taldabex.library.DataSave;
import cn.taldabex.library.OnWheelChangedListener;
import cn.taldabex.library.PublicWidgets;
import cn.taldabex.library.Transceiver;
import cn.taldabex.library.Util;
import cn.taldabex.library.WheelView;

import com.baidu.mobstat.StatService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BBSPostingActivity extends Activity{

	/**
	 * Kept so anonymous listeners and the inner AsyncTasks can use the activity as a Context.
	 */
	private Activity thisActivity;
	/**
	 * A Button, not an EditText; it exists only in the new-topic layout and shows the chosen
	 * sub-category name.
	 */
	private Button editText_type;
	private EditText editText_title;
	private EditText editText_info;
	private ImageView imageView_image;
	private ImageView button_add_img;
	/**
	 * Both are filled from the upload response by UploadTask; imgId stays null until an upload
	 * succeeds.
	 */
	private String imgSrc;
	private String imgId;
	/**
	 * Index of the selected top category, shared by topArray, childArray and topJsonArray; the
	 * sub-category lookups read it.
	 */
	private int tInt;
	/**
	 * f_id values sent as "category" and "endid"; 0 means nothing chosen yet, and the OK button
	 * then fills in defaults.
	 */
	private int typeTid;
	private int typeCid;
	private String tName;
	private String cName;
	/**
	 * Local path of the image that UploadTask sends; it must be set before each UploadTask starts.
	 */
	private String fileStr;
	/**
	 * Topic id and quoted post id taken from the intent; both 0 selects new-topic mode.
	 */
	private int yId;
	private int pid;
	
	/**
	 * Request codes given to startActivityForResult and matched again in onActivityResult.
	 */
	private static final int PHOTO_PICKED_WITH_DATA=3021;
	private static final int CAMERA_WITH_DATA = 3023;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		thisActivity = this;
		Intent intent = getIntent();
		// A missing extra reads as 0, which the check below treats as absent.
		this.yId = intent.getIntExtra("yId", 0);
		this.pid = intent.getIntExtra("pid", 0);
		if(this.yId==0 && this.pid==0){
			newPost();
		}else{
			hfPost();
		}
		
		//初始化回退按钮
		PublicWidgets pw = new PublicWidgets(this.thisActivity);
		pw.BackButtom();
	}
	
	/**
	 * Reply layout: it has no category picker, so editText_type stays null in this mode, and
	 * SendTask sends no title for replies.
	 */
	public void hfPost(){
		setContentView(R.layout.bbs_posting_hf);
		editText_title = (EditText)thisActivity.findViewById(R.id.editText_name);
		editText_info = (EditText)thisActivity.findViewById(R.id.editText_info);
		imageView_image = (ImageView)thisActivity.findViewById(R.id.imageView_image);
		button_add_img= (ImageView)thisActivity.findViewById(R.id.button_add_img);
		Intent intent = getIntent();
		String f_title = intent.getStringExtra("f_title");
		// The quoted title is shown with a reply prefix and locked; without the extra the field
		// stays editable.
		if(f_title!=null){
			this.editText_title.setText("回复："+f_title);
			this.editText_title.setEnabled(false);
		}
		/*
		 * 添加图片按钮
		 */
		this.button_add_img.setOnClickListener(new View.OnClickListener(){
			@Override
	    	public void onClick(View button_add_img) {
				// Checked here because choosing an image starts an upload right away.
				if(!Util.checkNetworkMsg(thisActivity)){
					return;
				}
				doPickPhotoAction();
			}
		});
		//发表按钮触发事件;
		final ImageButton FtButtom = (ImageButton)thisActivity.findViewById(R.id.Button_ft);
		FtButtom.setOnClickListener(new View.OnClickListener(){
					@Override
			    	public void onClick(View view) {
						//判断网络连接
						if(!Util.checkNetworkMsg(thisActivity)){
							return;
						}
						// A new task is made per click because an AsyncTask instance can run only
						// once; the "" argument is ignored.
						final SendTask RTbyTask = new SendTask();
						RTbyTask.execute("");
					}
		});
	}
	/*
	 * 布置灌水界面。
	 */
	public void newPost(){
		// New-topic layout: the same image and send buttons as the reply layout, plus the category
		// button that opens the wheels.
		setContentView(R.layout.bbs_posting);
		editText_type = (Button)thisActivity.findViewById(R.id.editText_type);
		editText_title = (EditText)thisActivity.findViewById(R.id.editText_name);
		editText_info = (EditText)thisActivity.findViewById(R.id.editText_info);
		imageView_image = (ImageView)thisActivity.findViewById(R.id.imageView_image);
		button_add_img= (ImageView)thisActivity.findViewById(R.id.button_add_img);
		/*
		 * 选择主题分类
		 */
		editText_type.setOnClickListener(new View.OnClickListener(){
			@Override
	    	public void onClick(View view) {
				disTypeSelect();
			}
		});
		/*
		 * 添加图片按钮
		 */
		this.button_add_img.setOnClickListener(new View.OnClickListener(){
			@Override
	    	public void onClick(View button_add_img) {
				if(!Util.checkNetworkMsg(thisActivity)){
					return;
				}
				doPickPhotoAction();
			}
		});
		//发表按钮触发事件;
		final ImageButton FtButtom = (ImageButton)thisActivity.findViewById(R.id.Button_ft);
		FtButtom.setOnClickListener(new View.OnClickListener(){
					@Override
			    	public void onClick(View view) {
						//判断网络连接
						if(!Util.checkNetworkMsg(thisActivity)){
							return;
						}
						final SendTask RTbyTask = new SendTask();
						RTbyTask.execute("");
					}
		});
		
	}
	/**
	 * 选择照片来源
	 */
	private void doPickPhotoAction(){
		// The light theme wrapper gives both the dialog and its list rows that theme.
		final Context dialogContext = new ContextThemeWrapper(thisActivity,android.R.style.Theme_Light);
		String cancel="返回";
		String[] choices;
		choices = new String[2];
		choices[0] = "拍照";    //拍照
		choices[1] = "从相册中选择"; //从相册中选择
		
		final ListAdapter adapter = new ArrayAdapter<String>(dialogContext,android.R.layout.simple_list_item_1,choices);
		final AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
		builder.setTitle("选择照片");
		// -1 means no row is preselected; "which" is the row index, 0 for camera and 1 for
		// gallery.
		builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				switch (which) {
				case 0:
					// The camera writes its photo to external storage, so that storage must be
					// mounted.
					String status=Environment.getExternalStorageState();
					if(status.equals(Environment.MEDIA_MOUNTED)){ //判断是否有SD卡
						doTakePhoto();		// 用户点击了从照相机获取按钮
					}else{
						Toast.makeText(thisActivity, "没有SD卡",Toast.LENGTH_LONG).show();
					}
					break;
				case 1:
					doPickPhotoFromGallery();	// 从相册中去获取
					break;
				default:
					break;
				}
			}
		});
		builder.setNegativeButton(cancel,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		final AlertDialog dialog = builder.create();
		dialog.show();
		
		
	}
	/**
	 * 拍照获取图片。
	 */
    protected void doTakePhoto(){
      // The photo always goes to the same file, post_tp.jpg in the taldabex folder, so each
      // capture overwrites the last; onActivityResult rebuilds this path and the two must match.
      try {
          //Launch camera to take photo
    	    Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE,null);
    	    String PATH = Environment.getExternalStorageDirectory() + "/taldabex/";
    	
    	File dirs = new File(PATH);//创建本地储存目录，如果不存在的情况下
    	// The directory must exist before the camera app writes into it.
    	if(!dirs.exists()){ //判断目录是否存在
    		dirs.mkdirs(); 
    	}
    	String imageFilePath = PATH+"post_tp"+".jpg";
    	intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(imageFilePath))); //将拍取的照片保存到指定URI
        startActivityForResult(intent,CAMERA_WITH_DATA);	//CAMERA_WITH_DATA 捕获的图片返回
      } catch (ActivityNotFoundException e) {
          Toast.makeText(this, "照片没有发现",Toast.LENGTH_LONG).show();
      }
    }
	/**
	 * Launches Activity to take a photo 启动照片
	 */
	public static Intent getTakePickIntent(File f) {
	       // Builds the same capture intent as doTakePhoto, with the output file supplied by the
	       // caller.
	       Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE,null);
	       intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
	       return intent;
	}
	/**
	 * Used to provide the actual filename for the temp file
	 * when creating a new file in MediaStor
	 */
	private String getPhotoFileName(){
	  Date date = new Date(System.currentTimeMillis());
	  // The name is the literal IMG, an underscore, the date and a colon-separated time, plus
	  // ".jpg".
	  SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyy-MM-dd HH:mm:ss");
	  return dateFormat.format(date) + ".jpg";
	}
	protected void doPickPhotoFromGallery() {
        try {
            // Launch picker to choose photo
            final Intent intent = getPhotoPickIntent();
            startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "照片没有发现",Toast.LENGTH_LONG).show();
        }
    }
	/**
	 * 获取选择资源。
	 * @return
	 */
	public static Intent getPhotoPickIntent() {
	       Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
	       intent.setType("image/*");
	       return intent;
	}
	/**
	 * 获取资源完毕后，返回参数。
	 */
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data) {
        Bitmap bitmap = null;
        // Cancelled or failed results are ignored.
        if (resultCode == RESULT_OK) {
            switch(requestCode){	//数据返回请求编码
            case PHOTO_PICKED_WITH_DATA:	//PHOTO_PICKED_WITH_DATA 捕获的图片返回
            	Uri uri = data.getData();
            	// May be null when the provider exposes no file path for the URI.
            	String selectedImagePath = getPath(uri);
            	bitmap = getBitmap(selectedImagePath);
            	// getBitmap yields null for images 800 px wide or narrower, so such picks end here
            	// with no preview and no upload.
            	if(bitmap!=null){
            		imageView_image.setImageBitmap(bitmap);
            		try {
            			// The scaled bitmap is saved to a new file, and its returned path becomes
            			// what UploadTask sends.
            			fileStr = Util.saveMyBitmap("upload", bitmap, thisActivity);
            			UploadTask RTbyTask = new UploadTask();
        				RTbyTask.execute("");
            		} catch (IOException e) {
            			e.printStackTrace();
            		}
            	}
                break;
            case CAMERA_WITH_DATA:	//CAMERA_WITH_DATA 捕获到照片返回
                String PATH = Environment.getExternalStorageDirectory() + "/taldabex/";
                // For camera photos the full-size file itself is uploaded, not the scaled bitmap
                // shown in the preview.
                fileStr = PATH+"post_tp"+".jpg";
                bitmap = getBitmap(fileStr);
        		imageView_image.setImageBitmap(bitmap);
        		UploadTask RTbyTask = new UploadTask();
        		RTbyTask.execute("");
                break;
            }
        }
    }
	/**
	 * 加载最新要显示的图片。
	 * @return
	 */
    protected String getRealFilePath(){
    	// Returns the DATA path of the most recently modified external image, or "" when the query
    	// has no rows.
    	String result = "";
    	Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
    	         null, null, null, "date_modified desc");
    	if (cursor.moveToNext()) {
    	  result = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
    	  }
    	return result;
    }
    /**
     * 加载图片 从Uri中
     * @param uri
     * @return
     */
	public String getPath(Uri uri) {
		// Only the DATA column (a file path) is requested; null is returned when there is no
		// cursor, no such column or no row.
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		if(cursor==null){
			return null;
		}
		int column_index = cursor
				.getColumnIndex(MediaStore.Images.Media.DATA);
		if(column_index<0 || !cursor.moveToFirst()){
			return null;
		}
		return cursor.getString(column_index);
	}
	/**
	 * 按缩放比例加载图片，宽度不超过800时返回null
	 */
	public Bitmap getBitmap(String path){
		Bitmap  bitmap = null;
		//1.需要获取图片的宽度和高度，处理了图片，=====获取图片的大小
		BitmapFactory.Options op = new BitmapFactory.Options();
		// First pass: fills outWidth and outHeight without allocating pixels.
		op.inJustDecodeBounds = true; //开启该参数。可以获取处理图片的时候的一些参数，不会加载图片，
		BitmapFactory.decodeFile(path, op); //返回为空，但是可以获取一些参数。
		int imageHeigh = op.outHeight;  //图片的高度
		int imageWidth = op.outWidth;  //图片的宽度
		if(imageWidth>800){
			// The ratio to the 800 px target width, e.g. a 1600 px wide image gives 2.0;
			// Util.calculateInSampleSize turns the requested size into the sampling factor.
			double bl = imageWidth/800.0;
			int width = 800;
			int heigh = (int)(imageHeigh*bl);
			op.inSampleSize = Util.calculateInSampleSize(op, width, heigh);
			// If left true, the second decode would also return no bitmap.
			op.inJustDecodeBounds = false; //这里一定要设置为false，因为之前我们设置为了true，拉伸
			bitmap = BitmapFactory.decodeFile(path,op); //重新加载图片
		}
		return bitmap;
	}
	/*
	 *板块选择对话框
	 */
	public void disTypeSelect(){
		// Shows the wheel panel. Each key of the cached "top" object maps to an object with name
		// and f_id, and the "childs" array under the same key holds sub-category objects with name
		// and f_id.
		final LinearLayout select_type_layout = (LinearLayout)thisActivity.findViewById(R.id.select_type_layout);
		select_type_layout.setVisibility(View.VISIBLE);
		final WheelView type_top = (WheelView) findViewById(R.id.type_top);
		String [] topArray;
		String [][] childArray;
		//加载top数据。
		final DataSave ds = new DataSave(thisActivity);
		final JSONObject top = ds.LoadObjectJson("top");
		final JSONArray topJsonArray = new JSONArray();
		final JSONObject childs = ds.LoadObjectJson("childs");
		String tS = "";
		// Keys are copied into a JSONArray so that a wheel index j can be mapped back to its key;
		// topArray[j] and childArray[j] follow the same order.
		Iterator i = top.keys();
		while(i.hasNext()){	  
			 tS = ( String )i.next();
			 topJsonArray.put(tS);
		}
		topArray = new String[topJsonArray.length()];
		childArray = new String[topJsonArray.length()][];
		for(int j = 0;j<topJsonArray.length();j++){
			 //解析
			 JSONObject cell = null;
			 try {
				cell = top.getJSONObject(""+topJsonArray.opt(j));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			 try {
				topArray[j] = cell.getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// Builds one array of sub-category names per top key, in the same index order.
		for(int j = 0;j<topJsonArray.length();j++){
			 //解析
			 JSONArray arr = null;
			 try {
				 arr = childs.getJSONArray(""+topJsonArray.opt(j));
			 } catch (JSONException e) {
				 e.printStackTrace();
			 }
			 String [] cities = new String[arr.length()];
			 
			 for(int k = 0;k<arr.length();k++){
				 JSONObject item = null;
				try {
					item = arr.getJSONObject(k);
				} catch (JSONException e) {
					e.printStackTrace();
				}
	
				try {
					cities[k] = item.getString("name");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			 }
			childArray[j] = cities;	 
		}
		type_top.setVisibleItems(5);
		type_top.setAdapter(new ArrayWheelAdapter<String>(topArray));
		
		final WheelView type_child = (WheelView) findViewById(R.id.type_child);
		type_child.setVisibleItems(5);
		
		// On a top-wheel change this swaps in that category's children, puts the child wheel at 0,
		// and records the top name, the index, the first child's name and the top f_id.
		OnWheelChangedListener topListener = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                //set cid
            	type_child.setAdapter(new ArrayWheelAdapter<String>(childArray[newValue]));      	
            	type_child.setCurrentItem(0);
            	//set id
            	tName = topArray[newValue];
            	tInt = newValue;
            	cName = childArray[tInt][0];            	
            	JSONObject cell;
				try {
					cell = top.getJSONObject(""+topJsonArray.opt(tInt));
					typeTid = cell.getInt("f_id");
				} catch (JSONException e) {
					e.printStackTrace();
				}

            }
        }; 
        type_top.addChangingListener(topListener);
        type_top.setCurrentItem(2);
        
        // Maps the child index within the current top category (tInt) to its name and f_id.
        OnWheelChangedListener cidListener = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                //新的value
            	cName = childArray[tInt][newValue];
            	JSONArray arr = null;
				try {
					arr = childs.getJSONArray(""+topJsonArray.opt(tInt));
				} catch (JSONException e) {
					e.printStackTrace();
				}
	            JSONObject item = null;
					try {
						item = arr.getJSONObject(newValue);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						typeCid = item.getInt("f_id");
					} catch (JSONException e) {
						e.printStackTrace();
					}
            }
        };
        type_child.addChangingListener(cidListener);
        
        final Button button_type_ok= (Button)thisActivity.findViewById(R.id.button_type_ok);
        button_type_ok.setOnClickListener(new View.OnClickListener(){
			@Override
	    	public void onClick(View view) {
				//关掉wheel
				select_type_layout.setVisibility(View.GONE);
				// If the top wheel never produced an id, the first top category is used; e.g.
				// typeTid 0 gives tInt 0 and that entry's f_id.
				if(typeTid == 0){
					tName = topArray[0];
					//set id
	            	tInt = 0;
	            	cName = childArray[tInt][0];            	
	            	JSONObject cell;
					try {
						cell = top.getJSONObject(""+topJsonArray.opt(tInt));
						typeTid = cell.getInt("f_id");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Likewise, a missing sub-category falls back to the first child of the current
				// top category.
				if(typeCid == 0){
					cName = childArray[tInt][0];
					JSONArray arr = null;
					 try {
						 arr = childs.getJSONArray(""+topJsonArray.opt(tInt));
					 } catch (JSONException e) {
						 e.printStackTrace();
					 }
					JSONObject item = null;
					try {
						item = arr.getJSONObject(0);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						typeCid = item.getInt("f_id");
					} catch (JSONException e) {
						e.printStackTrace();
					}					
				}
				// The button text shows the chosen sub-category name.
				editText_type.setText(cName);
			}
		});

	}
	@Override
	public void onResume(){
		super.onResume();
		// Resume and pause are reported together so the statistics service can time each visit to
		// this screen.
		StatService.onResume(this.thisActivity);
	}
	@Override
	public void onPause(){
        super.onPause();
        StatService.onPause(this.thisActivity);
	}
	/**
	 * 发帖或回复
	 *
	 */
	private class SendTask extends AsyncTask<String,Integer,String> {  
		JSONObject jsonObject;
		RelativeLayout wait_layout;
	    @Override  
	    protected void onPreExecute() {
	    	wait_layout = (RelativeLayout)thisActivity.findViewById(R.id.waitting_layout);
	    	wait_layout.setVisibility(View.VISIBLE);
	    }  
	    @Override  
	    protected String doInBackground(String... params) {
	    	Transceiver mtranservice = new Transceiver(thisActivity);
	    	
			try {
				MultipartEntity mpEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				DataSave ds = new DataSave(thisActivity);
		        // Session values are read from DataSave on every send.
		        mpEntity.addPart("userid",new StringBody(ds.Load_String("uid")));
		        mpEntity.addPart("uid",new StringBody(ds.Load_String("uid")));
		        mpEntity.addPart("sid",new StringBody(ds.Load_String("sid")));
		        mpEntity.addPart("code",new StringBody(ds.Load_String("code")));
		        mpEntity.addPart("btime",new StringBody(ds.Load_String("btime")));
		        mpEntity.addPart("sid",new StringBody(ds.Load_String("sid")));
		        mpEntity.addPart("uname",new StringBody(ds.Load_String("uname")));
		        mpEntity.addPart("from",new StringBody("1"));
		        String msg = editText_info.getText().toString();
		        // The attachment tag is added only after a successful upload; e.g. message "hi"
		        // with imgId "42" becomes "hi\r\n [attachimg]42[/attachimg]".
		        if(imgId!=null){
		        	msg = msg +"\r\n [attachimg]"+imgId+"[/attachimg]";
		        }
		        // Message and title are given UTF-8 explicitly since they hold free user text.
		        mpEntity.addPart("message",new StringBody(msg,Charset.forName("UTF-8")));
		        //回复
		        if(yId!=0 || pid!=0){
		        	if(pid!=0){
		        		// The StringBuilder only yields the decimal string of the number.
		        		mpEntity.addPart("pid",new StringBody(new StringBuilder(String.valueOf(pid)).toString()));
		        		mpEntity.addPart("topicid",new StringBody(new StringBuilder(String.valueOf(yId)).toString()));
		        		this.jsonObject = mtranservice.getJSONObject("Requote_Reply", mpEntity);
		        	}else if(yId!=0){
		        		mpEntity.addPart("topicid",new StringBody(new StringBuilder(String.valueOf(yId)).toString()));
		        		this.jsonObject = mtranservice.getJSONObject("reply", mpEntity);
		        	}
		        }else{//发表新贴
		        	mpEntity.addPart("title",new StringBody(editText_title.getText().toString(),Charset.forName("UTF-8")));
		        	mpEntity.addPart("category",new StringBody(new StringBuilder(String.valueOf(typeTid)).toString()));
		        	// typeTid and typeCid are 0 if the category panel was never confirmed.
		        	mpEntity.addPart("endid",new StringBody(new StringBuilder(String.valueOf(typeCid)).toString()));
			        this.jsonObject = mtranservice.getJSONObject("CreateTopic", mpEntity);
		        }
		     } catch (ClientProtocolException e) {
		    	 e.printStackTrace();
		     } catch (JSONException e1) {
		    	 e1.printStackTrace();
		     } catch (IOException e1) {
		    	 e1.printStackTrace();
		     }
	        return null;
	    }  
	    @Override  
	    protected void onCancelled() {
	        super.onCancelled();
	    }  
	    @Override  
	    protected void onPostExecute(String result) {
	    	wait_layout.setVisibility(View.GONE);
	    	if(this.jsonObject==null){
	    		Util.showMessage(thisActivity, "发送失败");
	    		return;
	    	}
	        try {
	        	// getInt throws when "error" is missing; that is caught and no message is shown.
	        	int error = this.jsonObject.getInt("error");
	        	if(error==0){	//发送成功
	        		Intent myIntent = new Intent();
	        		// Error 0 is success: receivers of this action are asked to refresh, and the
	        		// screen closes.
	        		myIntent.setAction("cn.taldabex.bbsclient");
	        		myIntent.putExtra("msg", "refresh");
	        		thisActivity.sendBroadcast(myIntent);
	        		thisActivity.finish();
	        	}else{
	        		Util.showMessage(thisActivity, this.jsonObject.getString("msg"));
	        	}
			} catch (JSONException e) {
				e.printStackTrace();
			}
	        
	    }  
	 }
	/**
	 * 上传图片
	 *
	 */
	private class UploadTask extends AsyncTask<String,Integer,String> {  
		JSONObject jsonObject;
		RelativeLayout wait_layout;
	    @Override  
	    protected void onPreExecute() { 
	    	wait_layout = (RelativeLayout)thisActivity.findViewById(R.id.waitting_layout);
	    	wait_layout.setVisibility(View.VISIBLE);
	    }  
	    @Override  
	    protected String doInBackground(String... params) {
	    	Transceiver mtranservice = new Transceiver(thisActivity);
	    	
			try {
				MultipartEntity mpEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				DataSave ds = new DataSave(thisActivity);
		        mpEntity.addPart("userid",new StringBody(ds.Load_String("uid")));
		        mpEntity.addPart("sid",new StringBody(ds.Load_String("sid")));
		        mpEntity.addPart("code",new StringBody(ds.Load_String("code")));
		        mpEntity.addPart("btime",new StringBody(ds.Load_String("btime")));
		        mpEntity.addPart("sid",new StringBody(ds.Load_String("sid")));
		        // FileBody reads fileStr, so onActivityResult sets it before starting this task.
		        mpEntity.addPart("Filedata",new FileBody(new File(fileStr)));
		        
		        this.jsonObject = mtranservice.getJSONObject("UploadAttach", mpEntity);
		    } catch (ClientProtocolException e) {
		    	e.printStackTrace();
		    } catch (JSONException e1) {
		    	e1.printStackTrace();
		    } catch (IOException e1) {
		    	e1.printStackTrace();
		    }	
	        return null;
	    }  
	    @Override  
	    protected void onCancelled() {
	        super.onCancelled();
	    }  
	    @Override  
	    protected void onPostExecute(String result) {
	    	wait_layout.setVisibility(View.GONE);	    	
	    	if(this.jsonObject==null){
	    		Util.showMessage(thisActivity, "上传失败");
	        }else{
	    	  // optInt gives 0 when "error" is absent, and that case also counts as success.
	    	  int error = this.jsonObject.optInt("error");
		      if(error==0){//上传成功
		    	  //保存附件的src和id
		        JSONObject attach = this.jsonObject.optJSONObject("attach");
		        imgSrc = attach.optString("src");
		        // Replacing imgId means a later upload's attachment replaces the earlier one in
		        // the message.
		        imgId = attach.optString("id");
		        Util.showMessage(thisActivity, "上传成功");
		      }else{
		  		Util.showMessage(thisActivity, this.jsonObject.optString("msg"));
		      }
	    	}
	    }  
	 } 
	
}
