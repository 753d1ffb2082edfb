/*
 * Lets the user pick a province and then a city from the em_territory SQLite table, using one
 * wheel inside a pop-up panel, and saves the pair. onCreate restores earlier picks from
 * UserDataStore and wires the two text fields to showProvinceSelector and showCitySelector. Both
 * selectors share the same WheelView, panel and panel OK button, and the
 * provincePicking/cityPicking flags decide which attached listener reacts. The city list is
 * queried by provinceId, so a province has to be chosen first. The main OK button needs both ids
 * to be non-zero, then stores them, starts MainActivity background tasks, broadcasts and finishes.
 */
package cn.taldabex.bbsclient;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import cn.taldabex.framework.activity.StatusBarHelper;
import cn.taldabex.library.WheelView;
import cn.taldabex.library.ArrayWheelAdapter;
import cn.taldabex.library.TerritoryDbHelper;
import cn.taldabex.library.UserDataStore;
import cn.taldabex.library.WheelChangedListener;
import cn.taldabex.library.ActivityInitializer;
import cn.taldabex.library.NetUtil;

import com.baidu.mobstat.StatService;

import java.io.IOException;

public class ActCityActivity extends Activity {
	private EditText provinceInput;
	private EditText cityInput;
	private Activity activity;
	
	/**
	 * Selected territory f_id values, where 0 means nothing is chosen yet; the main OK button
	 * rejects either one while it is 0.
	 */
	private int provinceId;
	private int cityId;
	/**
	 * Exactly one of these flags is true after a selector opens, so a listener still attached from
	 * the other selector ignores wheel changes.
	 */
	private boolean provincePicking;
	private boolean cityPicking;
	/**
	 * The last city listener added to the shared wheel; it is removed before a new one is added,
	 * so reopening the city picker does not stack listeners.
	 */
	private WheelChangedListener cityListener;
	private UserDataStore prefs;
	
	@Override
	public void onCreate(Bundle savedInstanceState ){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_city_list); 
		activity = this;
		
		setupStatusBar();
		
		prefs = new UserDataStore(this.activity);
		// The "back" extra defaults to true; when it is false, the back button is hidden and
		// ActivityInitializer is not run.
		if(getIntent().getBooleanExtra("back", true)){
			ActivityInitializer initHelper = new ActivityInitializer(this);
			initHelper.init();
		}else{
			((ImageButton) activity.findViewById(R.id.button_back)).setVisibility(View.GONE);
		}
		
		provinceInput = (EditText) activity.findViewById(R.id.reg_province);
		cityInput = (EditText) activity.findViewById(R.id.reg_city);
		Button button = (Button) activity.findViewById(R.id.button_ok);
		UserDataStore store = new UserDataStore(this.activity);
		provinceInput.setText(store.getString("provinceText"));
		cityInput.setText(store.getString("cityText"));
		provinceId = store.getInt("province");
		cityId = store.getInt("city");
		
		provinceInput.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				showProvinceSelector();
				// Both ids are cleared after the wheel is set up, so the panel OK falls back to
				// the first province unless the wheel is turned; a new province also voids the old
				// city.
				provinceId = 0;
				cityId = 0;
			}
		});
		cityInput.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				showCitySelector();
			}
		});
		
		button.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				((LinearLayout)activity.findViewById(R.id.select_type_layout)).setVisibility(View.GONE);
			
				if(provinceId==0){
					NetUtil.showToast(activity, "请选择省份");
				}else if(cityId==0){
				    NetUtil.showToast(activity, "请选择城市");
				}else{
					UserDataStore prefs = new UserDataStore(activity);
					// putInt and putString take the value first and the key second; these keys
					// match the ones read in onCreate.
					prefs.putInt(provinceId, "province");
					prefs.putInt(cityId, "city");
					prefs.putString(provinceInput.getText().toString(), "provinceText");
					prefs.putString(cityInput.getText().toString(), "cityText");
				    Intent intent = new Intent();
					// Receivers registered for this action get msg "province" after the new
					// location is saved.
					intent.setAction("cn.taldabex.bbsclient");
					intent.putExtra("msg", "province");
			        if(MainActivity.mainInstance!=null){
					    MainActivity.mainInstance.startBackgroundTasks();
				    }
					sendBroadcast(intent);
					activity.finish();
				}
			}
			
		});
		
		
	}
	public void showProvinceSelector(){
		provincePicking = true;
		cityPicking = false;
		final WheelView wheel = (WheelView)activity.findViewById(R.id.wheelView);
		final LinearLayout panel =(LinearLayout)activity.findViewById(R.id.select_type_layout);
		final Button okButton =(Button)activity.findViewById(R.id.button_type_ok);
		panel.setVisibility(View.VISIBLE);
		
		cn.taldabex.library.TerritoryDbHelper myDbHelper = new cn.taldabex.library.TerritoryDbHelper(activity);
 		SQLiteDatabase myDataBase;
 		try {
 			myDbHelper.ensureDatabase();	
 		} catch (IOException ioe) {
 			throw new Error("Unable to create database");
 		}
 		try {
 			myDataBase=myDbHelper.openDatabase();
 		}catch(SQLException sqle){
 			throw sqle;
 		}
 		
 		// Rows with f_parent_id 1 are the provinces, and a city row's parent is its province's
 		// f_id.
 		Cursor cursor = myDataBase.rawQuery("select f_id,f_description from em_territory where f_parent_id = 1", null);
		
 		final String[] provinceNames = new String[cursor.getCount()];
 		final String[] provinceIds = new String[cursor.getCount()];
 		// Fills parallel arrays so wheel index i maps to provinceNames[i] and provinceIds[i]; ids
 		// stay strings until Integer.parseInt runs on selection.
 		for(int i=0;i<cursor.getCount();i++){
 			if(i==0){
 				cursor.moveToFirst();
 			}else{
 				cursor.moveToNext();
 			}
 			provinceNames[i] = cursor.getString(cursor.getColumnIndex("f_description"));
 			provinceIds[i] = cursor.getString(cursor.getColumnIndex("f_id"));
 		}
		
		
		wheel.setVisibleItems(5);
		wheel.setAdapter(new ArrayWheelAdapter<>(provinceNames));
		wheel.setCurrentItem(0);
		// Updates the field and id on every wheel move, but only while provincePicking is true.
		final WheelChangedListener listener = new WheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if(provincePicking){
					provinceInput.setText(provinceNames[newValue]);
					provinceId = Integer.parseInt(provinceIds[newValue]);
					prefs.putInt(provinceId, "PROVINCE");
				}
			}
		};
		wheel.addChangedListener(listener);
		// Replaces whatever OK handler the shared button had from an earlier selector.
		okButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				panel.setVisibility(View.GONE);
				// provinceId is still 0 only if the wheel never moved, so the row shown at index 0
				// is taken.
				if(provinceId==0){
					provinceInput.setText(provinceNames[0]);
					provinceId = Integer.parseInt(provinceIds[0]);
					prefs.putInt(provinceId, "PROVINCE");
				}
				// Clears the city so that it has to be picked again under the new province.
				cityInput.setText("");
				cityId = 0;
				// Detaches this listener so that later wheel moves for the city cannot overwrite
				// the province.
				wheel.removeChangedListener(listener);
			}
			
		});
		// The cursor and database can be closed now because the listeners only read the copied
		// arrays.
		cursor.close();
		myDbHelper.close();
		myDataBase.close();
	}
	public void showCitySelector(){
		provincePicking = false;
		cityPicking = true;
		final WheelView wheel = (WheelView)activity.findViewById(R.id.wheelView);
		final LinearLayout panel =(LinearLayout)activity.findViewById(R.id.select_type_layout);
		final Button okButton =(Button)activity.findViewById(R.id.button_type_ok);
		panel.setVisibility(View.VISIBLE);
		
		cn.taldabex.library.TerritoryDbHelper myDbHelper = new cn.taldabex.library.TerritoryDbHelper(activity);
 		SQLiteDatabase myDataBase;
 		try {
 			myDbHelper.ensureDatabase();	
 		} catch (IOException ioe) {
 			throw new Error("Unable to create database");
 		}
 		try {
 			myDataBase=myDbHelper.openDatabase();
 		}catch(SQLException sqle){
 			throw sqle;
 		}
 		
 		// For example, if provinceId is 5, the query lists the rows whose f_parent_id is 5.
 		Cursor cursor = myDataBase.rawQuery("select f_id,f_description from em_territory where f_parent_id = ?", new String[]{String.valueOf(provinceId)});
 		final String[] cityNames = new String[cursor.getCount()];
 		final String[] cityIds = new String[cursor.getCount()];
 		// Same copy loop as for provinces, giving index-aligned cityNames and cityIds.
 		for(int i=0;i<cursor.getCount();i++){
 			if(i==0){
 				cursor.moveToFirst();
 			}else{
 				cursor.moveToNext();
 			}
 			cityNames[i] = cursor.getString(cursor.getColumnIndex("f_description"));
 			cityIds[i] = cursor.getString(cursor.getColumnIndex("f_id"));
 		}		
		wheel.setVisibleItems(5);
		wheel.setAdapter(new ArrayWheelAdapter<>(cityNames));
		wheel.setCurrentItem(0);
		
		final WheelChangedListener listener = new WheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if(cityPicking){
					cityInput.setText(cityNames[newValue]);
					cityId = Integer.parseInt(cityIds[newValue]);
				}
			}
		};
		// Drops the listener from a previous city opening before the new one is attached.
		if(cityListener!=null){
			wheel.removeChangedListener(cityListener);
		}
		cityListener = listener;
		wheel.addChangedListener(listener);
		okButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				panel.setVisibility(View.GONE);
				// If a province has no cities, cityId stays 0 and the main OK button then asks for
				// a city.
				if(cityId==0 && cityNames.length>0){
					cityInput.setText(cityNames[0]);
					cityId = Integer.parseInt(cityIds[0]);
				}
				wheel.removeChangedListener(listener);
			}			
		});
		cursor.close();
		myDataBase.close();
	}
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The listed keys are consumed by returning true without calling super, so Back does not
        // close this screen through the default handling; all other keys go to Activity.
        boolean flag = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_STAR:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_SYM:
            	flag = true;
            	break;
            default:
                flag = super.onKeyDown(keyCode, event);
                break;
        }
        return flag;
    }
	
	@Override
    public void onResume() {
        super.onResume();
        // Page tracking for Baidu Mobile Stats; onResume and onPause must be called as a pair.
        StatService.onResume(this.activity);
    }
 
	    @Override
	    public void onPause() {
	        super.onPause();
	        StatService.onPause(this.activity);
	    }

		private void setupStatusBar(){
			// From KitKat on, the status bar is made translucent and then tinted with
			// statusbar_bg; older versions keep the default bar.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				setStatusBarTranslucent(true);
				StatusBarHelper statusBarHelper = new StatusBarHelper(this);
				statusBarHelper.setStatusBarTintEnabled(true);
				statusBarHelper.setStatusBarTintResource(R.color.statusbar_bg);
			}
		}
		@TargetApi(Build.VERSION_CODES.KITKAT)
		private void setStatusBarTranslucent(boolean z) {
			Window window = getWindow();
			WindowManager.LayoutParams localLayoutParams = window.getAttributes();
			if (z) {
				// Sets or clears only the translucent-status bit, leaving the other window flags
				// as they were; setAttributes applies the change.
				localLayoutParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
			} else {
				localLayoutParams.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
			}
			window.setAttributes(localLayoutParams);
		}
}
