/*
 * Runs a multi-page sign-up form and sends the collected answers to a server as a multipart
 * request. reg1 shows the account page, and its next button validates the input, then branches on
 * type: 1 goes to reg2 for baby details, 2 goes to reg3 for a date only, and any other value calls
 * sendReg directly. The choice fields are read-only EditTexts filled from a shared panel
 * (select_type_layout, three WheelViews and one OK button). Each *Wheel method rebinds that
 * panel's adapter, listeners and OK handler and writes the selection into activity fields. RegTask
 * later reads those fields, posts them to "register", and on success saves the returned session
 * values, broadcasts and finishes the activity.
 */
package cn.taldabex.bbsclient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.taldabex.library.ArrayWheelAdapter;
import cn.taldabex.library.DataBase;
import cn.taldabex.library.DataSave;
import cn.taldabex.library.OnWheelChangedListener;
import cn.taldabex.library.PublicWidgets;
import cn.taldabex.library.Transceiver;
import cn.taldabex.library.Util;
import cn.taldabex.library.WheelView;

import com.baidu.mobstat.StatService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Calendar;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All picked values are kept on the activity rather than in views, because every page switch
 * through setContentView inflates fresh, empty views while the choices must last until RegTask
 * sends them.
 */
public class UserRegActivity extends Activity {
	private Activity thisActivity;
	//账号的信息
	private EditText reg_username;
	private EditText reg_email;
	private EditText reg_password;
	private EditText reg_repassword;
	private EditText reg_type;
	private EditText reg_province;
	private EditText reg_city;
	//宝宝信息
	private EditText bb_bithdy;
	private EditText bb_bbname;
	private EditText bb_sex;
	private EditText bb_gx;
	
	/**
	 * Date parts as strings, null until one of the date wheels sets them; reg2 and reg3 refuse to
	 * register while any is null.
	 */
	private String year;
	private String mouth;
	private String day;
	/**
	 * "B" for the first sex entry, "G" for the second, null while nothing is chosen.
	 */
	private String sexId;
	/**
	 * Territory id parsed from em_territory.f_id; 0 means unset, and the next button rejects it.
	 */
	private int province;
	private int city;
	/**
	 * 1-based position in typeWheel's list (wheel index + 1), so 0 means unset and the values run
	 * from 1 to 4.
	 */
	private int type;
	/**
	 * Wheel index in the relation list, so 0 is both the initial value and the first entry; for
	 * that reason reg2 validates the relation by bb_gx's text instead.
	 */
	private int gx;
	
	/**
	 * Flags for which picker opened the shared wheelView last. The sex, relation and year
	 * listeners write only while their own flag is set, because a listener is removed only by its
	 * OK handler and may still be attached when another picker reuses the wheel.
	 */
	private boolean bithdayAct;
	private boolean sexAct;
	private boolean gxAct;

	/**
	 * Taken from the launching intent; when openid is non-null, both values are added to the
	 * register request (openfrom defaults to 0).
	 */
	private String openid;
	private int openfrom;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		thisActivity = this;
		openid = getIntent().getStringExtra("openid");
		openfrom = getIntent().getIntExtra("openfrom", 0);
		reg1();
	}
	
	/**
	 * Builds the account page. It is also the target of the back buttons in reg2 and reg3, so it
	 * carries typed text across the rebuild: when reg_username already points to an earlier view,
	 * that text is read and then written into the newly inflated views. The type, province and
	 * city ints need no copying because they are fields.
	 */
	@SuppressWarnings("deprecation")
	public void reg1(){
		this.setContentView(R.layout.user_register);
		PublicWidgets widgets=new PublicWidgets(this);
		widgets.BackButtom();
      // Tapping the background toggles the soft keyboard while the input method is active, which
      // lets the user dismiss it outside any field.
      RelativeLayout bg_layout = (RelativeLayout)thisActivity.findViewById(R.id.bg_layout);
      //设置点击事件
      bg_layout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				if(imm.isActive()){
					imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
      });
		//用以缓存之前填写的信息
		if (reg_username!=null){
			// Read the old views first: after the findViewById calls below, the fields point at
			// the new, empty views and the old text is no longer reachable.
			String old_username,old_email,old_password,old_repassword,old_type,old_province,old_city;
			old_username = reg_username.getText().toString();
			old_email = reg_email.getText().toString();
			old_password = reg_password.getText().toString();
			old_repassword = reg_repassword.getText().toString();
			old_type = reg_type.getText().toString();
			old_province = reg_province.getText().toString();
			old_city = reg_city.getText().toString();
			reg_username = (EditText)thisActivity.findViewById(R.id.reg_username);
			reg_email = (EditText)thisActivity.findViewById(R.id.reg_email);
			reg_password = (EditText)thisActivity.findViewById(R.id.reg_password);
			reg_repassword = (EditText)thisActivity.findViewById(R.id.reg_repassword);
			reg_type = (EditText)thisActivity.findViewById(R.id.reg_type);
			reg_province = (EditText)thisActivity.findViewById(R.id.reg_province);
			reg_city = (EditText)thisActivity.findViewById(R.id.reg_city);
			reg_username.setText(old_username);
			reg_email.setText(old_email);
			reg_password.setText(old_password);
			reg_repassword.setText(old_repassword);
			reg_type.setText(old_type);
			reg_province.setText(old_province);
			reg_city.setText(old_city);
		}else{
			// First visit, with nothing to restore, so only the references are bound.
			reg_username = (EditText)thisActivity.findViewById(R.id.reg_username);
			reg_email = (EditText)thisActivity.findViewById(R.id.reg_email);
			reg_password = (EditText)thisActivity.findViewById(R.id.reg_password);
			reg_repassword = (EditText)thisActivity.findViewById(R.id.reg_repassword);
			reg_type = (EditText)thisActivity.findViewById(R.id.reg_type);
			reg_province = (EditText)thisActivity.findViewById(R.id.reg_province);
			reg_city = (EditText)thisActivity.findViewById(R.id.reg_city);
		}
		ImageView next = (ImageView)thisActivity.findViewById(R.id.next);
		//设置不可修改
		reg_type.setInputType(InputType.TYPE_NULL);
		reg_province.setInputType(InputType.TYPE_NULL);
		reg_city.setInputType(InputType.TYPE_NULL);
		// With typing disabled above, a tap on a choice field only opens its picker in the shared
		// panel.
		reg_type.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				typeWheel();
			}
		});
		reg_province.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				provinceWheel();
			}
		});
		reg_city.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				cityWheel();
			}
		});
		// Tapping a text field hides the picker panel; a wheel listener stays attached, since only
		// the OK handlers remove one.
		reg_username.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				((LinearLayout) thisActivity.findViewById(R.id.select_type_layout)).setVisibility(View.GONE);
			}
		});
		reg_email.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				((LinearLayout) thisActivity.findViewById(R.id.select_type_layout)).setVisibility(View.GONE);
			}
		});
		reg_password.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				((LinearLayout) thisActivity.findViewById(R.id.select_type_layout)).setVisibility(View.GONE);
			}
		});
		reg_repassword.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				((LinearLayout) thisActivity.findViewById(R.id.select_type_layout)).setVisibility(View.GONE);
			}
		});
		// The checks run in order and stop at the first failure, so only one message appears at a
		// time. The password check is an exact string comparison, and type, province and city
		// treat 0 as not chosen.
		next.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				((LinearLayout) thisActivity.findViewById(R.id.select_type_layout)).setVisibility(View.GONE);
				if (reg_username.getText().toString().length() == 0){
					Util.showMessage(thisActivity, "用户名不能为空");
				}else if (reg_email.getText().toString().length() == 0){
					Util.showMessage(thisActivity, "e-mail不能为空");
				}else if (reg_password.getText().toString().length() == 0){
					Util.showMessage(thisActivity, "密码不能为空");
				}else if (!reg_password.getText().toString().equals(reg_repassword.getText().toString())){
					Util.showMessage(thisActivity, "两次密码输入不一致");
				}else if (type == 0){
					Util.showMessage(thisActivity, "请选择当前状态");
				}else if (province == 0){
					Util.showMessage(thisActivity, "请选择省份");
				}else if (city == 0){
					Util.showMessage(thisActivity, "请选择城市");
				}else{
					/*根据会员身份进入不同的下一步*/
					if (type == 1){
						// Type 1 (first list entry) needs the baby page.
						reg2();
					}else if (type == 2){
						reg3();
					}else{
						// Types 3 and 4, the last two entries, have no extra page and register
						// immediately.
						sendReg();
					}
				}
			}
		});
	}
	
	/**
	 * Baby-details page for type 1. The wheel results (sexId, year, mouth, day, gx) live in fields
	 * and survive a trip back to reg1, but setContentView brings back empty texts, including
	 * bb_bbname and bb_gx, so those must be filled again.
	 */
	@SuppressWarnings("deprecation")
	public void reg2(){
		this.setContentView(R.layout.user_register1);
      //注册后退功能
      ImageButton GoBack=(ImageButton) thisActivity.findViewById(R.id.button_back);
      // Back rebuilds the account page, which restores its typed text from the views bound here
      // before.
      GoBack.setOnClickListener(new OnClickListener(){
				@Override public void onClick(View arg0) {
					reg1();
				}
      });
      RelativeLayout bg_layout = (RelativeLayout)thisActivity.findViewById(R.id.bg_layout);
      //设置点击事件
      bg_layout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				if(imm.isActive()){
					imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
      });
      bb_bithdy = (EditText)thisActivity.findViewById(R.id.bb_bithdy);
      bb_bbname = (EditText)thisActivity.findViewById(R.id.bb_bbname);
      bb_sex = (EditText)thisActivity.findViewById(R.id.bb_sex);
      bb_gx =(EditText)thisActivity.findViewById(R.id.bb_gx);
		ImageView reg = (ImageView)thisActivity.findViewById(R.id.reg);

		bb_bithdy.setInputType(InputType.TYPE_NULL);
		bb_sex.setInputType(InputType.TYPE_NULL);
		bb_gx.setInputType(InputType.TYPE_NULL);
		bb_sex.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				//避免点击蹦出软键盘
				InputMethodManager  imm = (InputMethodManager)thisActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(bb_sex.getWindowToken(),0);
				sexWheel();
			}
		});
		bb_bithdy.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				//避免点击蹦出软键盘
				InputMethodManager  imm = (InputMethodManager)thisActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(bb_bithdy.getWindowToken(),0);
				bithdyWheel();
			}
		});
		bb_gx.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				gxWheel();
			}
		});
		// Name and relation are checked by their text, sex and date by their fields; only when all
		// four pass is the request sent.
		reg.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if (bb_bbname.getText().toString().length() == 0){
					Util.showMessage(thisActivity, "宝宝姓名不能为空");
				}else if (sexId == null){
					Util.showMessage(thisActivity, "请选择与宝宝的性别");
				}else if (year == null || mouth == null || day == null){
					Util.showMessage(thisActivity, "请选择与宝宝的生日");
				}else if(bb_gx.getText().toString().equals("")){
					Util.showMessage(thisActivity, "请选择与宝宝的关系");
				}else{
					sendReg();
				}
			}
		});
	}
	
	/**
	 * Page for type 2, which asks only for a date through the same three-wheel picker and has no
	 * name, sex or relation fields.
	 */
	@SuppressWarnings("deprecation")
	public void reg3(){
		this.setContentView(R.layout.user_register2);
      //注册后退功能
      ImageButton GoBack=(ImageButton) thisActivity.findViewById(R.id.button_back);
      GoBack.setOnClickListener(new OnClickListener(){
				@Override public void onClick(View arg0) {
					reg1();
				}
      });
      RelativeLayout bg_layout = (RelativeLayout)thisActivity.findViewById(R.id.bg_layout);
      //设置点击事件
      bg_layout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				if(imm.isActive()){
					imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
      });
      bb_bithdy = (EditText)thisActivity.findViewById(R.id.bb_bithdy);
		ImageView reg = (ImageView)thisActivity.findViewById(R.id.reg);

		bb_bithdy.setInputType(InputType.TYPE_NULL);
		bb_bithdy.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				bithdyWheel();
			}
		});
		reg.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Unlike reg2, this check also rejects empty strings in any part.
				if (year == null || mouth == null || day == null
						|| year.length() == 0 || mouth.length() == 0 || day.length() == 0){
					Util.showMessage(thisActivity, "请选择与宝宝的生日");
				}else{
					sendReg();
				}
			}
		});
	}
	
	/**
	 * Starts a new RegTask only when Util.checkNetworkMsg returns true, and otherwise sends
	 * nothing. A new task is needed on each call because an AsyncTask instance may execute only
	 * once; the "" argument is ignored by doInBackground.
	 */
	public void sendReg(){
		/*向服务器发出注册请求*/
		if(Util.checkNetworkMsg(thisActivity)){		
			RegTask regTask=new RegTask();
			regTask.execute("");
		}
	}
	
	/**
	 * Shows only the first wheel with the four status entries. The listener sets type = index + 1,
	 * so scrolling to the second entry (index 1) gives type 2. Because setOnClickListener replaces
	 * any earlier handler on the OK button, OK always closes the picker opened most recently. If
	 * nothing was scrolled, OK selects the first entry (type 1), then removes this listener so
	 * later pickers on the same wheel don't change reg_type.
	 */
	public void typeWheel(){
		/*用滚轮来表示会员身份*/
		final WheelView wheelView = (WheelView)thisActivity.findViewById(R.id.wheelView);
		final WheelView wheelView2 = (WheelView)thisActivity.findViewById(R.id.wheelView2);
		final WheelView wheelView3 = (WheelView)thisActivity.findViewById(R.id.wheelView3);
		wheelView2.setVisibility(View.GONE);
		wheelView3.setVisibility(View.GONE);
		final LinearLayout select_type_layout = (LinearLayout) thisActivity.findViewById(R.id.select_type_layout);
		Button button_type_ok = (Button)thisActivity.findViewById(R.id.button_type_ok);
		select_type_layout.setVisibility(View.VISIBLE);
		final String[] typeArray = new String[]{"已有宝宝", "正在怀孕 ", "准备怀孕 ", "其它"};
		wheelView.setVisibleItems(5);
		wheelView.setAdapter(new ArrayWheelAdapter<String>(typeArray));
		final OnWheelChangedListener wheelChangedListener = new OnWheelChangedListener(){
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				reg_type.setText(typeArray[newValue]);
				type = newValue + 1;
			}
		};
		wheelView.addChangingListener(wheelChangedListener);
		button_type_ok.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				select_type_layout.setVisibility(View.GONE);
				if (type == 0){
					type = 1;
					reg_type.setText("已有宝宝");
				}
				wheelView.removeChangingListener(wheelChangedListener);
			}
		});
	}
	
	/**
	 * Loads the rows of em_territory whose f_parent_id is 1 into two parallel arrays indexed like
	 * the wheel: descriptions for display and ids for province. A createDataBase IOException
	 * becomes an Error. The cursor and database are closed at the end of this method, after the
	 * arrays are filled, because the listeners use only the arrays.
	 */
	public void provinceWheel(){
		/*用滚轮来选择省份*/
		final WheelView wheelView = (WheelView)thisActivity.findViewById(R.id.wheelView);
		final WheelView wheelView2 = (WheelView)thisActivity.findViewById(R.id.wheelView2);
		final WheelView wheelView3 = (WheelView)thisActivity.findViewById(R.id.wheelView3);
		wheelView2.setVisibility(View.GONE);
		wheelView3.setVisibility(View.GONE);
		final LinearLayout select_type_layout = (LinearLayout) thisActivity.findViewById(R.id.select_type_layout);
		Button button_type_ok = (Button)thisActivity.findViewById(R.id.button_type_ok);
		select_type_layout.setVisibility(View.VISIBLE);
      DataBase myDbHelper = new DataBase(thisActivity);
		try{
		    myDbHelper.createDataBase();
		}catch (IOException ioe){
		    throw new Error("Unable to create database");
		}
		SQLiteDatabase dicData;
		try{
		    dicData = myDbHelper.openDataBase();
		}catch(SQLException sqle){
		    throw sqle;
		}
		String sql = "select f_id,f_description from em_territory where f_parent_id = 1";
		final Cursor cursor = dicData.rawQuery(sql,null);
		final String[] typeArray = new String[cursor.getCount()];
		final String[] numArray = new String[cursor.getCount()];
		// The cursor starts before the first row, so the first pass moves to the first row and
		// each later pass steps forward one row.
		for (int i = 0;i < cursor.getCount();i++){
			if (i == 0){
				cursor.moveToFirst();
			}else{
				cursor.moveToNext();
			}
			typeArray[i] = cursor.getString(cursor.getColumnIndex("f_description"));
			numArray[i] = cursor.getString(cursor.getColumnIndex("f_id"));
		}
		wheelView.setVisibleItems(5);
		wheelView.setAdapter(new ArrayWheelAdapter<String>(typeArray));
		final OnWheelChangedListener wheelChangedListener = new OnWheelChangedListener(){
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				reg_province.setText(typeArray[newValue]);
				// The id text is parsed to an int; this is the value bound into cityWheel's query
				// and sent as "province".
				province = Integer.parseInt(numArray[newValue]);
			}
		};
		wheelView.addChangingListener(wheelChangedListener);
		button_type_ok.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				select_type_layout.setVisibility(View.GONE);
				if (province == 0){
					reg_province.setText(typeArray[0]);
					province = Integer.parseInt(numArray[0]);
				}
				// Any previous city belonged to the old province list, so OK clears it and sets
				// city back to 0, even when the same province is chosen again. The next button
				// then requires a fresh city choice.
				reg_city.setText("");
				city = 0;
				wheelView.removeChangingListener(wheelChangedListener);
			}
		});
		cursor.close();
		dicData.close();
	}
	
	/**
	 * Same panel, filled with the rows whose f_parent_id equals the current province id. For
	 * example, province 5 binds the parameter "5". The OK default and listener removal work as in
	 * provinceWheel.
	 */
	public void cityWheel(){
		/*用滚轮来选择所选省份下的城市*/
		final WheelView wheelView = (WheelView)thisActivity.findViewById(R.id.wheelView);
		final WheelView wheelView2 = (WheelView)thisActivity.findViewById(R.id.wheelView2);
		final WheelView wheelView3 = (WheelView)thisActivity.findViewById(R.id.wheelView3);
		wheelView2.setVisibility(View.GONE);
		wheelView3.setVisibility(View.GONE);
		final LinearLayout select_type_layout = (LinearLayout) thisActivity.findViewById(R.id.select_type_layout);
		Button button_type_ok = (Button)thisActivity.findViewById(R.id.button_type_ok);
		select_type_layout.setVisibility(View.VISIBLE);
      DataBase myDbHelper = new DataBase(thisActivity);
		try{
		    myDbHelper.createDataBase();
		}catch (IOException ioe){
		    throw new Error("Unable to create database");
		}
		SQLiteDatabase dicData;
		try{
		    dicData = myDbHelper.openDataBase();
		}catch(SQLException sqle){
		    throw sqle;
		}
		// Bound as a query parameter rather than concatenated into the SQL.
		String sql = "select f_id,f_description from em_territory where f_parent_id = ?";
		final Cursor cursor = dicData.rawQuery(sql,new String[]{String.valueOf(province)});
		final String[] typeArray = new String[cursor.getCount()];
		final String[] numArray = new String[cursor.getCount()];
		for (int i = 0;i < cursor.getCount();i++){
			if (i == 0){
				cursor.moveToFirst();
			}else{
				cursor.moveToNext();
			}
			typeArray[i] = cursor.getString(cursor.getColumnIndex("f_description"));
			numArray[i] = cursor.getString(cursor.getColumnIndex("f_id"));
		}
		wheelView.setVisibleItems(5);
		wheelView.setAdapter(new ArrayWheelAdapter<String>(typeArray));
		final OnWheelChangedListener wheelChangedListener = new OnWheelChangedListener(){
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				reg_city.setText(typeArray[newValue]);
				city = Integer.parseInt(numArray[newValue]);
			}
		};
		wheelView.addChangingListener(wheelChangedListener);
		button_type_ok.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				select_type_layout.setVisibility(View.GONE);
				if (city == 0){
					reg_city.setText(typeArray[0]);
					city = Integer.parseInt(numArray[0]);
				}
				wheelView.removeChangingListener(wheelChangedListener);
			}
		});
		cursor.close();
		dicData.close();
	}
	
	/**
	 * Sets the flags so that only this picker's listener writes while the panel is open. Index 0
	 * maps to sexId "B" and index 1 to "G". OK with no choice sets the first entry, "B".
	 */
	public void sexWheel(){
		/*用滚轮来表示宝宝的性别*/
		bithdayAct = false;
		sexAct = true;
		gxAct = false;
		final WheelView wheelView = (WheelView)thisActivity.findViewById(R.id.wheelView);
		final WheelView wheelView2 = (WheelView)thisActivity.findViewById(R.id.wheelView2);
		final WheelView wheelView3 = (WheelView)thisActivity.findViewById(R.id.wheelView3);
		wheelView2.setVisibility(View.GONE);
		wheelView3.setVisibility(View.GONE);
		final LinearLayout select_type_layout = (LinearLayout) thisActivity.findViewById(R.id.select_type_layout);
		Button button_type_ok = (Button)thisActivity.findViewById(R.id.button_type_ok);
		select_type_layout.setVisibility(View.VISIBLE);
		final String[] typeArray = new String[]{"男", "女 "};
		wheelView.setVisibleItems(5);
		wheelView.setAdapter(new ArrayWheelAdapter<String>(typeArray));
		final OnWheelChangedListener wheelChangedListener = new OnWheelChangedListener(){
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (sexAct){
					bb_sex.setText(typeArray[newValue]);
					if (newValue == 0){
						sexId = "B";
					}else{
						sexId = "G";
					}
				}
			}
		};
		wheelView.addChangingListener(wheelChangedListener);
		wheelView.setCurrentItem(0);
		button_type_ok.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				select_type_layout.setVisibility(View.GONE);
				if (sexId == null){
					sexId = "B";
					bb_sex.setText("男");
				}
				wheelView.removeChangingListener(wheelChangedListener);
			}
		});
	}
	
	/**
	 * Index 0, 1 or 2 is stored straight into gx. Since 0 is a real choice, OK with gx still 0
	 * only writes the first label into bb_gx; reg2's text-based check then passes.
	 */
	public void gxWheel(){
		/*用滚动来表示与宝宝的关系*/
		bithdayAct = false;
		sexAct = false;
		gxAct = true;
		final WheelView wheelView = (WheelView)thisActivity.findViewById(R.id.wheelView);
		final WheelView wheelView2 = (WheelView)thisActivity.findViewById(R.id.wheelView2);
		final WheelView wheelView3 = (WheelView)thisActivity.findViewById(R.id.wheelView3);
		wheelView2.setVisibility(View.GONE);
		wheelView3.setVisibility(View.GONE);
		final LinearLayout select_type_layout = (LinearLayout) thisActivity.findViewById(R.id.select_type_layout);
		Button button_type_ok = (Button)thisActivity.findViewById(R.id.button_type_ok);
		select_type_layout.setVisibility(View.VISIBLE);
		final String[] typeArray = new String[]{"亲友", "爸爸 ", "妈妈"};
		wheelView.setVisibleItems(5);
		wheelView.setAdapter(new ArrayWheelAdapter<String>(typeArray));
		final OnWheelChangedListener wheelChangedListener = new OnWheelChangedListener(){
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (gxAct){
					bb_gx.setText(typeArray[newValue]);
					gx = newValue;
				}
			}
		};
		wheelView.setCurrentItem(0);
		wheelView.addChangingListener(wheelChangedListener);
		button_type_ok.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				select_type_layout.setVisibility(View.GONE);
				if (gx == 0){
					gx = 0;
					bb_gx.setText("亲友");					
				}
				wheelView.removeChangingListener(wheelChangedListener);
			}
		});
	}
	
	/**
	 * Shows all three wheels, each set to today's year, month and day from Calendar.
	 * Calendar.MONTH is zero-based, hence the +1: in March MONTH is 2 and the string is "3". Each
	 * listener fills missing parts from today so the text always has three parts; picking year
	 * "2010" on 5 March with nothing else set shows "2010-3-5". The month and day listeners need
	 * no flag because wheelView2 and wheelView3 are shown only by this picker.
	 */
	public void bithdyWheel(){
		/*用滚动来表示宝宝的生日*/
		bithdayAct = true;
		sexAct = false;
		gxAct = false;
		final Calendar c = Calendar.getInstance();
		final WheelView wheelView = (WheelView)thisActivity.findViewById(R.id.wheelView);
		final WheelView wheelView2 = (WheelView)thisActivity.findViewById(R.id.wheelView2);
		final WheelView wheelView3 = (WheelView)thisActivity.findViewById(R.id.wheelView3);
		wheelView2.setVisibility(View.VISIBLE);
		wheelView3.setVisibility(View.VISIBLE);
		final LinearLayout select_type_layout = (LinearLayout) thisActivity.findViewById(R.id.select_type_layout);
		Button button_type_ok = (Button)thisActivity.findViewById(R.id.button_type_ok);
		select_type_layout.setVisibility(View.VISIBLE);
		final String[] yearArray = new String[]{"1980", "1981", "1982", "1983", "1984", "1985", "1986", "1987", "1988", "1989", "1990", "1991", "1992", "1993", "1994", "1995", "1996", "1997", "1998", "1999", "2000", "2001", "2002", "2003", "2004", "2005", "2006", "2007", "2008", "2009", "2010", "2011", "2012", "2013", "2014", "2015", "2016", "2017", "2018", "2019"};
		wheelView.setVisibleItems(5);
		wheelView.setAdapter(new ArrayWheelAdapter<String>(yearArray));
		// Selects the entry equal to the current year; if none matches, the wheel stays where it
		// was.
		for (int i = 0;i < yearArray.length;i++){
			if (yearArray[i].equals(String.valueOf(c.get(Calendar.YEAR)))){
				wheelView.setCurrentItem(i);
			}
		}
		final OnWheelChangedListener wheelChangedListener = new OnWheelChangedListener(){
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (bithdayAct){
					year = yearArray[newValue];
					if (mouth == null){
						mouth = String.valueOf(c.get(Calendar.MONTH) + 1);
					}
					if (day == null){
						day = String.valueOf(c.get(Calendar.DATE));
					}
					bb_bithdy.setText(year + "-" + mouth + "-" +	day);
				}
			}
		};
		wheelView.addChangingListener(wheelChangedListener);
		final String[] mouthArray = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"};
		wheelView2.setVisibleItems(5);
		wheelView2.setAdapter(new ArrayWheelAdapter<String>(mouthArray));
		wheelView2.addChangingListener(new OnWheelChangedListener(){
				@Override
				public void onChanged(WheelView wheel, int oldValue, int newValue) {
					mouth = mouthArray[newValue];
					if (day == null){
						day = String.valueOf(c.get(Calendar.DATE));
					}
					bb_bithdy.setText(year + "-" + mouth + "-" +	day);
				}
		});
		for (int i = 0;i < mouthArray.length;i++){
			if (mouthArray[i].equals(String.valueOf(c.get(Calendar.MONTH) + 1))){
				wheelView2.setCurrentItem(i);
			}
		}
		final String[] dayArray = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30", "31"};
		wheelView3.setVisibleItems(5);
		wheelView3.setAdapter(new ArrayWheelAdapter<String>(dayArray));
		wheelView3.addChangingListener(new OnWheelChangedListener(){
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				day = dayArray[newValue];
				if (mouth == null){
					mouth = String.valueOf(c.get(Calendar.MONTH) + 1);
				}
				if (year == null){
					year = String.valueOf(c.get(Calendar.YEAR));
				}
				bb_bithdy.setText(year + "-" + mouth + "-" +	day);
			}
		});
		for (int i = 0;i < dayArray.length;i++){
			if (dayArray[i].equals(String.valueOf(c.get(Calendar.DATE)))){
				wheelView3.setCurrentItem(i);
			}
		}
		button_type_ok.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				select_type_layout.setVisibility(View.GONE);
				wheelView2.setVisibility(View.GONE);
				wheelView3.setVisibility(View.GONE);
				// If any part is still missing, all three are reset to today, dropping parts
				// already picked. For example, choosing only a month leaves year null, so OK
				// replaces the whole date with today's.
				if (year == null || mouth == null || day == null){
					year = String.valueOf(c.get(Calendar.YEAR));
					mouth = String.valueOf(c.get(Calendar.MONTH) + 1);
					day = String.valueOf(c.get(Calendar.DATE));
					bb_bithdy.setText(year + "-" + mouth + "-" +	day);
				}
				wheelView.removeChangingListener(wheelChangedListener);
			}
		});
	}
	
	/**
	 * Reads an asset file line by line and joins the lines with no separator, so line breaks are
	 * lost. Any exception is printed and null is returned.
	 */
	public String getFromAssets(String fileName) { 
		try { 
			InputStreamReader inputReader = new InputStreamReader( getResources().getAssets().open(fileName) );
			BufferedReader bufReader = new BufferedReader(inputReader); 
			String line="";
			String Result="";
			while((line = bufReader.readLine()) != null){
				Result = Result+line;
			}
			return Result;
		}catch (Exception e) {
			e.printStackTrace();
		} 
		return null;
	}
   /**
    * onResume and onPause report to StatService as a pair, so each visible period of this screen
    * is counted.
    */
   @Override
   public void onResume() {
      super.onResume();
      StatService.onResume(thisActivity);
   }
   @Override
   public void onPause() {
      super.onPause();
      StatService.onPause(thisActivity);
   }
	/**
	 * The String result is unused. The parsed reply is stored in jsonObject on the worker thread
	 * and read in onPostExecute on the UI thread; AsyncTask makes doInBackground's writes visible
	 * there.
	 */
	private class RegTask extends AsyncTask<String,Integer,String>{
		JSONObject jsonObject;
		LinearLayout wait_layout= null;

		@Override
		protected void onPreExecute() {
			// Looked up when the task starts, from whichever page is current; onPostExecute hides
			// this same view.
			wait_layout= (LinearLayout)thisActivity.findViewById(R.id.waitting_layout);
			wait_layout.setVisibility(View.VISIBLE);
		}
		/**
		 * Builds a UTF-8 multipart body. The account fields, province, city and type (as bdstatus)
		 * are always included; type 1 adds the date, sex, relation and baby name, and type 2 adds
		 * only the date. A ClientProtocolException, JSONException or IOException is printed and
		 * leaves jsonObject null, which onPostExecute treats as a silent stop.
		 */
		@Override
		protected String doInBackground(String... params) {
			Transceiver transceiver=new Transceiver(thisActivity);

			try {
				MultipartEntity entity=new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE,
						null, Charset.forName("UTF-8"));

				entity.addPart("regname",new StringBody(reg_username.getText().toString(),Charset.forName("UTF-8")));
				entity.addPart("regemail",new StringBody(reg_email.getText().toString(),Charset.forName("UTF-8")));
				entity.addPart("regpwd",new StringBody(reg_password.getText().toString(),Charset.forName("UTF-8")));
				entity.addPart("rpwd",new StringBody(reg_repassword.getText().toString(),Charset.forName("UTF-8")));

				// Appending "" turns the int id into text, e.g. 5 becomes "5".
				entity.addPart("province",new StringBody(province + "",Charset.forName("UTF-8")));
				entity.addPart("city",new StringBody(city + "",Charset.forName("UTF-8")));
				entity.addPart("bdstatus",new StringBody(type + "",Charset.forName("UTF-8")));

				if(type==1){
					entity.addPart("bzmouth",new StringBody(mouth + "",Charset.forName("UTF-8")));
					entity.addPart("bzday",new StringBody(day + "",Charset.forName("UTF-8")));
					entity.addPart("bzyear",new StringBody(year + "",Charset.forName("UTF-8")));
					entity.addPart("bzsex",new StringBody(sexId + "",Charset.forName("UTF-8")));
					// gx goes under the key "sex", while the baby's sexId goes as "bzsex".
					entity.addPart("sex",new StringBody(gx + "",Charset.forName("UTF-8")));
					entity.addPart("bzname",new StringBody(bb_bbname.getText().toString(),Charset.forName("UTF-8")));
				}else if(type==2){
					entity.addPart("bzmouth",new StringBody(mouth + "",Charset.forName("UTF-8")));
					entity.addPart("bzday",new StringBody(day + "",Charset.forName("UTF-8")));
					entity.addPart("bzyear",new StringBody(year + "",Charset.forName("UTF-8")));
				}

				if(openid!=null){
					entity.addPart("openfrom",new StringBody(openfrom+"",Charset.forName("UTF-8")));
					entity.addPart("openid",new StringBody(openid+"",Charset.forName("UTF-8")));
				}

				// The reply from the "register" call is kept for onPostExecute.
				jsonObject=transceiver.getJSONObject("register",entity);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Always null; the outcome is passed through jsonObject instead.
			return null;
		}
		@Override
		protected void onCancelled(){
			super.onCancelled();
		}
		/**
		 * Hides the wait layout before anything else, so it disappears on every outcome. With
		 * error 0 it stores sid, uid, code and btime (optString gives "" when a key is missing)
		 * plus the typed username, sends a broadcast with action "cn.taldabex.bbsclient" and extra
		 * msg "region", and finishes. With any other error it shows the server's msg. A missing
		 * "error" or "msg" key throws JSONException, which is caught and printed.
		 */
		@Override
		protected void onPostExecute(String result) {
			wait_layout.setVisibility(View.GONE);
			if (jsonObject == null){
				return;
			}
			try {
				int error=jsonObject.getInt("error");
				if(error==0){
					/*保存登录信息*/
					DataSave dataSave=new DataSave(thisActivity);
					dataSave.Save_String(jsonObject.optString("sid"), "sid");
					dataSave.Save_String(jsonObject.optString("uid"), "uid");
					dataSave.Save_String(jsonObject.optString("code"), "code");
					dataSave.Save_String(jsonObject.optString("btime"), "btime");
					dataSave.Save_String(reg_username.getText().toString(), "uname");
					/*广播注册成功*/
					Intent myIntent=new Intent();
					myIntent.setAction("cn.taldabex.bbsclient");
					myIntent.putExtra("msg","region");
					thisActivity.sendBroadcast(myIntent);
					thisActivity.finish();
				}else{
					Util.showMessage(thisActivity, jsonObject.getString("msg"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
