/*
 * Lets a member edit their profile. It reads a JSON user record from the launching intent and
 * shows sex, birth date, province, city, city visibility and status in fields that open a picker
 * instead of a keyboard. Each show...Picker method raises its own selecting flag, fills the shared
 * wheel panel and attaches a listener that writes the choice into both the text field and a
 * backing field. Province and city lists come from a local territory SQLite table, and
 * getRegionName turns stored ids back into names. EditUserTask posts the backing fields as a
 * multipart form on a background thread and, on success, saves the returned session values and
 * sends a broadcast.
 */
package cn.taldabex.bbsclient;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.taldabex.defineview.TopBar;
import cn.taldabex.library.ApiClient;
import cn.taldabex.library.ArrayWheelAdapter;
import cn.taldabex.library.NetUtil;
import cn.taldabex.library.OnWheelChangedListener;
import cn.taldabex.library.TerritoryDbHelper;
import cn.taldabex.library.UserDataStore;
import cn.taldabex.library.WheelView;

import com.baidu.mobstat.StatService;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class UserChangeInfo extends Activity {

	/**
	 * Profile parsed from the "userinfo" intent extra; only f_name is read from it again at save
	 * time, and everything else is sent from the fields below.
	 */
	private JSONObject userInfo;
	private EditText sexText;
	private EditText provinceText;
	private EditText cityText;
	private EditText birthText;
	private EditText hideCityText;
	private EditText statusText;

	/**
	 * Territory f_id values. 0 means nothing chosen yet, which the picker OK buttons replace with
	 * the first row of the list.
	 */
	private int provinceId;
	private int cityId;
	/**
	 * Server sex code kept as text because it is posted as-is: "2" for the first wheel entry, "1"
	 * for the second.
	 */
	private String sex;
	/**
	 * Birth parts kept exactly as the wheels show them, for example "1985", "03", "07", and posted
	 * as three separate form fields.
	 */
	private String birthYear;
	private String birthMonth;
	private String birthDay;
	/**
	 * 0 for the first visibility entry; any other value displays as the second. Equals the wheel
	 * index when picked.
	 */
	private int hideCity;
	/**
	 * 1 to 4 from f_status or the wheel index plus one. It stays 0 when f_status is none of those,
	 * and the status picker's OK turns that 0 into 1.
	 */
	private int status;
	// Flags telling the shared wheel which field it is currently editing
	private boolean sexSelecting;
	/**
	 * Needed because listeners pile up on the one shared wheelView. The sex and birth pickers
	 * never remove theirs, so every earlier listener tests its own flag before writing.
	 */
	private boolean birthSelecting;
	private boolean spareSelecting;
	private boolean provinceSelecting;
	private boolean citySelecting;
	private boolean hideCitySelecting;
	private boolean statusSelecting;
	/**
	 * Set to this instance in onCreate; the pickers and the inner task use it for view lookups and
	 * as their Context.
	 */
	private static Activity activity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		

		setContentView(R.layout.user_info_change);
		activity = this;

		TopBar myBar = new TopBar(this);
		myBar.setTitle("修改会员信息");
		myBar.hideEdit();

		try {
			// The extra carries the user record as JSON text.
			String info = getIntent().getStringExtra("userinfo");
			userInfo = new JSONObject(info);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		sexText  = (EditText) activity.findViewById(R.id.club_sex);
		provinceText  = (EditText) activity.findViewById(R.id.club_province);
		cityText  = (EditText) activity.findViewById(R.id.club_city);
		birthText  = (EditText) activity.findViewById(R.id.club_bithdy);
		hideCityText  = (EditText) activity.findViewById(R.id.club_ys);
		statusText = (EditText) activity.findViewById(R.id.club_type);
		ImageView ok_button = (ImageView) activity.findViewById(R.id.button_ok);

		// TYPE_NULL keeps the soft keyboard away, so a tap only reaches the click listener that
		// opens a wheel.
		birthText.setInputType(InputType.TYPE_NULL);
		sexText.setInputType(InputType.TYPE_NULL);
		provinceText.setInputType(InputType.TYPE_NULL);
		cityText.setInputType(InputType.TYPE_NULL);
		hideCityText.setInputType(InputType.TYPE_NULL);
		statusText.setInputType(InputType.TYPE_NULL);
		birthText.setText(userInfo.optString("f_babybirth"));
		// When present, setBirthDate replaces the text set just above and also seeds the year,
		// month and day fields.
		if(userInfo.optString("f_birth")!=null){
			setBirthDate(userInfo.optString("f_birth"));
		}
		// Only "1" maps to the second label; any other value, including a missing key, is treated
		// as code "2".
		if (userInfo.optString("f_sex").equals("1")) {
			sexText.setText("女");
			sex = "1";
		} else {
			sexText.setText("男");
			sex = "2";
		}
		// optInt yields 0 for a missing key. Each id is turned into its display name with its own
		// database lookup.
		provinceId = userInfo.optInt("f_province");
		cityId = userInfo.optInt("f_city");
		provinceText.setText(getRegionName(provinceId+""));
		cityText.setText(getRegionName(cityId+""));
		hideCity = userInfo.optInt("f_hide_city");
		if (hideCity == 0) {
			hideCityText.setText("公开");
		} else {
			hideCityText.setText("隐藏");

		}

	Log.e("userinfo", ""+userInfo);
		// Maps codes "1" to "4" to the matching label and status number. Any other code leaves
		// status at 0 and the field as laid out.
		if (userInfo.optString("f_status").equals("1")) {
			statusText.setText("已有宝宝");
			status = 1;
		} else if (userInfo.optString("f_status").equals("2")) {
			statusText.setText("正在怀孕");
			status = 2;
		}	else if (userInfo.optString("f_status").equals("3")) {
			statusText.setText("准备怀孕");
			status = 3;		
		} else if (userInfo.optString("f_status").equals("4")) {
			statusText.setText("其它");
			status = 4;		
		}

		sexText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSexPicker();
			}
		});
		birthText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showBirthPicker();
			}
		});
		provinceText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showProvincePicker();
			}
		});
		cityText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCityPicker();
			}
		});
		hideCityText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showHideCityPicker();
			}
		});
		statusText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showStatusPicker();
			}
		});

		ok_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Without a network connection the tap does nothing and no task is started.
				if ( NetUtil.isNetworkAvailable(activity)) {
					new EditUserTask().execute("");
				}
			}
		});

	}

	/**
	 * Shows the panel with only the first wheel. The OK button just hides the panel, and the
	 * chosen code stays in sex.
	 */
	public void showSexPicker() {
		sexSelecting = true;
		birthSelecting = false;
		spareSelecting = false;
		provinceSelecting = false;
		citySelecting = false;
		hideCitySelecting = false;
		statusSelecting = false;
		WheelView wheelView = (WheelView) activity.findViewById(R.id.wheelView);
		final LinearLayout layout = (LinearLayout) activity.findViewById(R.id.select_type_layout);
		final WheelView wheelView2 = (WheelView) activity.findViewById(R.id.wheelView2);
		final WheelView wheelView3 = (WheelView) activity.findViewById(R.id.wheelView3);
		wheelView2.setVisibility(View.GONE); 
		wheelView3.setVisibility(View.GONE); 
		final Button button = (Button) activity
				.findViewById(R.id.button_type_ok);
		layout.setVisibility(View.VISIBLE);
		final String[] items = { "男", "女 " };

		wheelView.setVisibleItems(5);
		wheelView.setAdapter(new ArrayWheelAdapter<String>(items));
		OnWheelChangedListener wheelChangedListener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (sexSelecting) {
					sexText.setText(items[newValue]);
					// Index 0 gives "2" and index 1 gives "1", the same mapping onCreate uses to
					// pick the label.
					if (newValue == 0) {
						sex = "2";
					} else {
						sex = "1";
					}
				}
			}
		};
		// Added on every opening and never removed, so the sexSelecting check keeps old copies
		// quiet while another picker is active.
		wheelView.addChangingListener(wheelChangedListener);

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				layout.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Uses all three wheels: year 1980 to 2019, month 01 to 12 and day 01 to 31. Each listener
	 * rebuilds the text from all three fields, so changing one part keeps the others.
	 */
	public void showBirthPicker() {
		sexSelecting = false;
		birthSelecting = true;
		spareSelecting = false;
		provinceSelecting = false;
		citySelecting = false;
		hideCitySelecting = false;
		statusSelecting = false;
		WheelView wheelView = (WheelView) activity.findViewById(R.id.wheelView);
		final WheelView wheelView2 = (WheelView) activity.findViewById(R.id.wheelView2);
		final WheelView wheelView3 = (WheelView) activity.findViewById(R.id.wheelView3);
		wheelView2.setVisibility(View.VISIBLE); 
		wheelView3.setVisibility(View.VISIBLE); 
		final LinearLayout layout = (LinearLayout) activity.findViewById(R.id.select_type_layout);
		final Button button = (Button) activity.findViewById(R.id.button_type_ok);
		layout.setVisibility(View.VISIBLE);
		final String[] items = { "1980", "1981", "1982", "1983", "1984",
				"1985", "1986", "1987", "1988", "1989", "1990", "1991",
				"1992", "1993", "1994", "1995", "1996", "1997", "1998",
				"1999", "2000", "2001", "2002", "2003", "2004", "2005",
				"2006", "2007", "2008", "2009", "2010", "2011", "2012",
				"2013", "2014", "2015", "2016", "2017", "2018", "2019" };

		wheelView.setVisibleItems(5);
		wheelView.setAdapter(new ArrayWheelAdapter<String>(items));
		OnWheelChangedListener wheelChangedListener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (birthSelecting) {
					// Only the year listener sits on the shared wheel, so it alone needs the
					// birthSelecting guard. The month and day wheels are used by this picker only.
					birthYear = items[newValue];
					birthText.setText(birthYear + "-" + birthMonth + "-"
							+ birthDay);
				}
			}
		};
		wheelView.addChangingListener(wheelChangedListener);

		final String[] items2 = { "01", "02", "03", "04", "05", "06", "07",
				"08", "09", "10", "11", "12" };
		wheelView2.setVisibleItems(5);
		wheelView2.setAdapter(new ArrayWheelAdapter<String>(items2));
		OnWheelChangedListener wheelChangedListener2 = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				birthMonth = items2[newValue];
				birthText.setText(birthYear + "--" + birthMonth + "-"
						+ birthDay);
			}
		};
		wheelView2.addChangingListener(wheelChangedListener2);

		final String[] items3 = { "01", "02", "03", "04", "05", "06", "07",
				"08", "09", "10", "11", "12", "13", "14", "15", "16", "17",
				"18", "19", "20", "21", "22", "23", "24", "25", "26", "27",
				"28", "29", "30", "31" };
		wheelView3.setVisibleItems(5);
		wheelView3.setAdapter(new ArrayWheelAdapter<String>(items3));
		OnWheelChangedListener wheelChangedListener3 = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				birthDay = items3[newValue];
				birthText.setText(birthYear + "--" + birthMonth + "-"
						+ birthDay);
			}
		};
		wheelView3.addChangingListener(wheelChangedListener3);

		// Hides the two extra wheels along with the panel, so the next opening of the panel starts
		// with them hidden.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				layout.setVisibility(View.GONE);
				wheelView2.setVisibility(View.GONE); 
				wheelView3.setVisibility(View.GONE); 
			}
		});
	}

	/**
	 * Splits a hyphen-separated date, for example "1985-03-07" into "1985", "03", "07". The
	 * literal text "null" instead gives 1980/01/01, the first entry on each wheel.
	 */
	public void setBirthDate(String birthday) {
		List<String> timelist = Arrays.asList(birthday.split("\\-"));		
		if(birthday.equals("null")){
			birthYear = "1980";
			birthMonth = "01";
			birthDay = "01";
			birthText.setText(	birthYear + "--" + birthMonth + "-"+ birthDay);

		}else{			
			birthYear = timelist.get(0);
			birthMonth = timelist.get(1);
			birthDay = timelist.get(2);	
			birthText.setText(birthday);
		}
	}
	/**
	 * Four statuses; status is index plus one, so the third entry gives 3.
	 */
	public void showStatusPicker() {
		sexSelecting = false;
		birthSelecting = false;
		spareSelecting = false;
		provinceSelecting = false;
		citySelecting = false;
		hideCitySelecting = false;
		statusSelecting = true;
		final WheelView wheelView = (WheelView) activity.findViewById(R.id.wheelView);
		WheelView wheelView2 = (WheelView) activity.findViewById(R.id.wheelView2);
		WheelView wheelView3 = (WheelView) activity.findViewById(R.id.wheelView3);
		wheelView2.setVisibility(View.GONE); 
		wheelView3.setVisibility(View.GONE); 
		final LinearLayout layout = (LinearLayout) activity
				.findViewById(R.id.select_type_layout);
		final Button button = (Button) activity
				.findViewById(R.id.button_type_ok);
		layout.setVisibility(View.VISIBLE);
		final String[] items = { "已有宝宝", "正在怀孕 ", "准备怀孕 ", "其它" };

		wheelView.setVisibleItems(5);
		wheelView.setAdapter(new ArrayWheelAdapter<String>(items));
		final OnWheelChangedListener wheelChangedListener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (statusSelecting) {
					statusText.setText(items[newValue]);
					status = newValue + 1;
				}
			}
		};
		wheelView.addChangingListener(wheelChangedListener);
		wheelView.setCurrentItem(0);
		// OK falls back to the first status if none was ever set. It also detaches the listener so
		// later pickers on the same wheel cannot change status.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				layout.setVisibility(View.GONE);
				if (status == 0) {
					status = 1;
					statusText.setText("已有宝宝");
				}
				wheelView.removeChangingListener(wheelChangedListener);
			}
		});
	}

	/**
	 * Picks public or hidden; hideCity takes the wheel index directly, 0 or 1.
	 */
	public void showHideCityPicker() {
		sexSelecting = false;
		birthSelecting = false;
		spareSelecting = false;
		provinceSelecting = false;
		citySelecting = false;
		hideCitySelecting = true;
		statusSelecting = false;
		final WheelView wheelView = (WheelView) activity.findViewById(R.id.wheelView);
		WheelView wheelView2 = (WheelView) activity.findViewById(R.id.wheelView2);
		WheelView wheelView3 = (WheelView) activity.findViewById(R.id.wheelView3);
		wheelView2.setVisibility(View.GONE); 
		wheelView3.setVisibility(View.GONE); 
		final LinearLayout layout = (LinearLayout) activity
				.findViewById(R.id.select_type_layout);
		final Button button = (Button) activity
				.findViewById(R.id.button_type_ok);
		layout.setVisibility(View.VISIBLE);
		final String[] items = { "公开", "隐藏" };

		wheelView.setVisibleItems(5);
		wheelView.setAdapter(new ArrayWheelAdapter<String>(items));
		final OnWheelChangedListener wheelChangedListener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (hideCitySelecting) {
					hideCityText.setText(items[newValue]);
					hideCity = newValue;
				}
			}
		};
		wheelView.addChangingListener(wheelChangedListener);
		wheelView.setCurrentItem(0);
		// Hides the panel and removes this listener, so later use of the shared wheel cannot touch
		// hideCity.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				layout.setVisibility(View.GONE);
				if (hideCity == 0) {
					hideCity = 0;
					hideCityText.setText("公开");
				}
				wheelView.removeChangingListener(wheelChangedListener);
			}
		});
	}

	/**
	 * Loads every territory whose parent is 1 into two parallel arrays. The same index gives the
	 * wheel label and its f_id, so the listener can map a position to an id without the cursor.
	 */
	public void showProvincePicker() {
		sexSelecting = false;
		birthSelecting = false;
		spareSelecting = false;
		provinceSelecting = true;
		citySelecting = false;
		hideCitySelecting = false;
		statusSelecting = false;
		final WheelView wheelView = (WheelView) activity.findViewById(R.id.wheelView);
		WheelView wheelView2 = (WheelView) activity.findViewById(R.id.wheelView2);
		WheelView wheelView3 = (WheelView) activity.findViewById(R.id.wheelView3);
		wheelView2.setVisibility(View.GONE); 
		wheelView3.setVisibility(View.GONE); 
		

		final LinearLayout layout = (LinearLayout) activity
				.findViewById(R.id.select_type_layout);
		final Button button = (Button) activity
				.findViewById(R.id.button_type_ok);
		layout.setVisibility(View.VISIBLE);

		TerritoryDbHelper myDbHelper = new TerritoryDbHelper(activity);

		try {
			// Any IOException while preparing the database file is turned into an Error, ending
			// the picker with a crash rather than an empty list.
			myDbHelper.ensureDatabase();
		} catch (IOException ioe) {
			throw new Error("Unable to create database");
		}

		SQLiteDatabase myDb;

		try {
			myDb = myDbHelper.openDatabase();
		} catch (SQLException sqle) {
			throw sqle;
		}
		String query = "select f_id,f_description from em_territory where f_parent_id = 1";
		Cursor qcursor = myDb.rawQuery(query, null);
		final String[] items = new String[qcursor.getCount()];
		final String[] ids = new String[qcursor.getCount()];
		// Walks the cursor row by row, moving to the first row on the first pass and to the next
		// row after that, so index x matches row x.
		for (int x = 0; x < qcursor.getCount(); x++) {
			if (x == 0) {
				qcursor.moveToFirst();
			} else {
				qcursor.moveToNext();
			}
			items[x] = qcursor.getString(qcursor
					.getColumnIndex("f_description"));
			ids[x] = qcursor.getString(qcursor.getColumnIndex("f_id"));
		}		
		wheelView.setVisibleItems(5);
		wheelView.setAdapter(new ArrayWheelAdapter<String>(items));
		final OnWheelChangedListener wheelChangedListener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (provinceSelecting) {
					provinceText.setText(items[newValue]);
					provinceId = Integer.parseInt(ids[newValue]);
					// A new province clears the city, because the old cityId may not belong to it.
					// Setting cityId to 0 also lets the city picker's OK fall back to the new
					// province's first city.
					cityText.setText("");
					cityId = 0;
				}
			}
		};
		wheelView.addChangingListener(wheelChangedListener);

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				layout.setVisibility(View.GONE);
				// If no province was ever chosen, the first row is used so a real id is always
				// sent.
				if (provinceId == 0) {
					provinceText.setText(items[0]);
					provinceId = Integer.parseInt(ids[0]);
				}
				wheelView.removeChangingListener(wheelChangedListener);
			}
		});
		// The cursor and database are closed right away, which is fine because the listener only
		// reads the copied arrays.
		qcursor.close();
		myDb.close();
	}

	/**
	 * Same flow as the province picker, but it lists only rows whose parent is the current
	 * provinceId. It therefore shows the cities of the latest province pick.
	 */
	public void showCityPicker() {

		sexSelecting = false;
		birthSelecting = false;
		spareSelecting = false;
		provinceSelecting = false;
		citySelecting = true;
		hideCitySelecting = false;
		statusSelecting = false;
		final WheelView wheelView = (WheelView) activity.findViewById(R.id.wheelView);
		WheelView wheelView2 = (WheelView) activity.findViewById(R.id.wheelView2);
		WheelView wheelView3 = (WheelView) activity.findViewById(R.id.wheelView3);
		wheelView2.setVisibility(View.GONE); 
		wheelView3.setVisibility(View.GONE); 

		final LinearLayout layout = (LinearLayout) activity
				.findViewById(R.id.select_type_layout);
		final Button button = (Button) activity
				.findViewById(R.id.button_type_ok);
		layout.setVisibility(View.VISIBLE);

		TerritoryDbHelper myDbHelper = new TerritoryDbHelper(activity);

		try {
			myDbHelper.ensureDatabase();
		} catch (IOException ioe) {
			throw new Error("Unable to create database");
		}

		SQLiteDatabase myDb;

		try {
			myDb = myDbHelper.openDatabase();
		} catch (SQLException sqle) {
			throw sqle;
		}
		String query = "select f_id,f_description from em_territory where f_parent_id = ?";
		// provinceId is passed as a bound argument rather than pasted into the SQL text.
		Cursor qcursor = myDb.rawQuery(query,
				new String[] { String.valueOf(provinceId) });
		final String[] items = new String[qcursor.getCount()];
		final String[] ids = new String[qcursor.getCount()];
		for (int x = 0; x < qcursor.getCount(); x++) {
			if (x == 0) {
				qcursor.moveToFirst();
			} else {
				qcursor.moveToNext();
			}
			items[x] = qcursor.getString(qcursor
					.getColumnIndex("f_description"));
			ids[x] = qcursor.getString(qcursor.getColumnIndex("f_id"));
		}

		wheelView.setVisibleItems(5);
		wheelView.setAdapter(new ArrayWheelAdapter<String>(items));
		final OnWheelChangedListener wheelChangedListener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (citySelecting) {
					cityText.setText(items[newValue]);
					cityId = Integer.parseInt(ids[newValue]);
				}
			}
		};
		wheelView.addChangingListener(wheelChangedListener);

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				layout.setVisibility(View.GONE);
				// cityId is 0 after a province change or when none was stored, so OK then takes
				// the first city of the list.
				if (cityId == 0) {
					cityText.setText(items[0]);
					cityId = Integer.parseInt(ids[0]);
				}
				wheelView.removeChangingListener(wheelChangedListener);
			}
		});
		qcursor.close();
		myDb.close();
	}

	/**
	 * Returns the description of the single row whose f_id equals id. It opens and closes the
	 * database on every call, and onCreate calls it twice.
	 */
	public String getRegionName(String id) {
		TerritoryDbHelper myDbHelper = new TerritoryDbHelper(activity);

		try {
			myDbHelper.ensureDatabase();
		} catch (IOException ioe) {
			throw new Error("Unable to create database");
		}

		SQLiteDatabase myDb;

		try {
			myDb = myDbHelper.openDatabase();
		} catch (SQLException sqle) {
			throw sqle;
		}
		String query = "select f_id,f_description from em_territory where f_id = ?";
		Cursor qcursor = myDb.rawQuery(query,new String[] { String.valueOf(id) });			
		// Reads only the first matching row; f_id is expected to identify one territory.
		qcursor.moveToFirst();
		String name = qcursor.getString(qcursor.getColumnIndex("f_description"));		
		qcursor.close();
		myDb.close();
		return name;

	}

	@Override
	public void onResume() {
		super.onResume();
		// Starts the statistics session for this screen; onPause below ends it.
		StatService.onResume(activity);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(activity);
	}
	/**
	 * AsyncTask chain: onPreExecute shows the waiting overlay on the UI thread, and doInBackground
	 * builds and posts the form. onPostExecute passes control to handleResult, which reads the
	 * shared result field rather than the returned string.
	 */
	private class EditUserTask extends AsyncTask<String, Integer, String> {
		LinearLayout waitLayout;

		@Override
		protected String doInBackground(String... params) {
			return this.uploadUserInfo(params);
		}

		@Override
		protected void onPostExecute(String result) {
			this.handleResult(result);
		}

		@Override
		protected void onPreExecute() {
			waitLayout = (LinearLayout) activity
					.findViewById(R.id.waitting_layout);
			waitLayout.setVisibility(View.VISIBLE);
		}

		/**
		 * Filled by the background thread and read in onPostExecute. It stays null when the post
		 * throws, and handleResult then returns early.
		 */
		JSONObject result;

		/**
		 * Copies the stored session values (uid, sid, code, btime) and the edited backing fields
		 * into UTF-8 text parts. Numeric fields become strings through + "", for example
		 * provinceId 5 gives "5". The urls argument is not used.
		 */
		protected String uploadUserInfo(String... urls) {
			ApiClient ac = new ApiClient(activity);

			try {

				MultipartEntity mpEntity = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);

				UserDataStore userDataStore = new UserDataStore(activity);
				mpEntity
						.addPart("userid", new StringBody(userDataStore
								.getValue("uid"), Charset.forName("UTF-8")));
				mpEntity
						.addPart("sid", new StringBody(userDataStore.getValue("sid"),
								Charset.forName("UTF-8")));
				mpEntity
						.addPart("code", new StringBody(userDataStore.getValue("code"),
								Charset.forName("UTF-8")));
				mpEntity
						.addPart("btime", new StringBody(userDataStore.getValue("btime"),
								Charset.forName("UTF-8")));

				mpEntity
						.addPart("sid", new StringBody(userDataStore.getValue("sid"),
								Charset.forName("UTF-8")));
				mpEntity.addPart("name", new StringBody(userInfo
						.optString("f_name"), Charset.forName("UTF-8")));
				mpEntity.addPart("sex", new StringBody(sex, Charset
						.forName("UTF-8")));
				mpEntity.addPart("province", new StringBody(provinceId + "",
						Charset.forName("UTF-8")));
				mpEntity.addPart("city", new StringBody(cityId + "", Charset
						.forName("UTF-8")));

				mpEntity.addPart("year", new StringBody(birthYear, Charset
						.forName("UTF-8")));
				mpEntity.addPart("mouth", new StringBody(birthMonth, Charset
						.forName("UTF-8")));
				mpEntity.addPart("day", new StringBody(birthDay, Charset
						.forName("UTF-8")));
				mpEntity.addPart("hidecity", new StringBody(hideCity + "", Charset
						.forName("UTF-8")));
				mpEntity.addPart("bdstatus", new StringBody(status+"", Charset
						.forName("UTF-8")));			

				// The EditUser call returns the parsed JSON reply. Protocol, JSON and IO errors
				// are only logged, and the method returns null in every case.
				result = ac.post("EditUser", mpEntity);
			} catch (ClientProtocolException e2) {
				e2.printStackTrace();
			} catch (JSONException e2) {
				e2.printStackTrace();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		/**
		 * Always hides the overlay first, so a failed request does not leave the waiting screen
		 * up.
		 */
		protected void handleResult(String success) {
			waitLayout.setVisibility(View.GONE);
			if (result == null) {
				return;
			}
			try {
				// error 0 means success. The session values from the reply overwrite the stored
				// ones; setValue takes the value first and the key second.
				if (result.getInt("error") == 0) {
					UserDataStore userDataStore = new UserDataStore(activity);
					userDataStore.setValue(result.optString("sid"), "sid");
					userDataStore.setValue(result.optString("uid"), "uid");					
					userDataStore.setValue(result.optString("code"), "code");
					userDataStore.setValue(result.optString("btime"), "btime");
					NetUtil.showToast(activity, "修改成功");
					// Broadcasts with action cn.taldabex.bbsclient and msg "userInfoUpdata" so
					// registered receivers can reload the profile. The activity itself stays open.
					Intent broadcast = new Intent();
					broadcast.setAction("cn.taldabex.bbsclient");
					broadcast.putExtra("msg", "userInfoUpdata");
					activity.sendBroadcast(broadcast);

				} else {
					// Any nonzero error shows the server's msg text as a toast.
					NetUtil.showToast(activity, result.getString("msg"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}
	

}
