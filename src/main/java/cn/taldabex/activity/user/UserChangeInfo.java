/*
 * Lets the user edit a profile record passed in as JSON: sex, province and city, birthday, whether
 * the city is hidden, and a status with four codes. The edited values are then posted to the
 * EditUser API. onCreate fills read-only fields and numeric code fields from that JSON, and
 * resolves province and city ids to names through the bundled territory SQLite table. Each field
 * opens one shared picker panel whose wheels are set up again for that field, and wheel listeners
 * write both the shown label and the code that EditUserTask later sends. On a successful reply the
 * returned session values are stored, a broadcast announces the change and the activity finishes.
 */
package cn.taldabex.activity.user;

import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.taldabex.bbsclient.R;
import cn.taldabex.defineview.LoadingDialog;
import cn.taldabex.defineview.TopBar;
import cn.taldabex.framework.activity.BasicActivity;
import cn.taldabex.library.ApiClient;
import cn.taldabex.library.AppUtils;
import cn.taldabex.library.ArrayWheelAdapter;
import cn.taldabex.library.TerritoryDbHelper;
import cn.taldabex.library.UserDataStore;
import cn.taldabex.library.WheelChangedListener;
import cn.taldabex.library.WheelView;

import com.baidu.mobstat.StatService;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All pickers reuse wheelView, wheelView2, wheelView3 and one OK button inside select_type_layout,
 * so only the most recently opened picker drives what the wheels mean; activity is inherited from
 * BasicActivity.
 */
public class UserChangeInfo extends BasicActivity {

    /**
     * Read-only fields that show labels only; the values actually sent live in sex, province,
     * city, the birth parts, hideCity and bbStatus below.
     */
    public EditText sexEdit;
    public EditText provinceEdit;
    public EditText cityEdit;
    public EditText birthdayEdit;
    public EditText privacyEdit;
    public EditText bbTypeEdit;

    // Which picker the shared wheel currently serves
    public boolean pickingSex;
    public boolean pickingBirthday;
    public boolean pickingOther;
    public boolean pickingProvince;
    public boolean pickingCity;
    public boolean pickingPrivacy;
    public boolean pickingBbStatus;

    /**
     * Birth parts kept as strings, filled by parseBirthday and the birthday wheels, and sent to
     * the server as three separate form parts.
     */
    public String birthYear;
    public String birthMonth;
    public String birthDay;

    /**
     * Sex code sent to the server: 1 is shown as 女 and 2 as 男.
     */
    public String sex;
    /**
     * Territory f_id values; city drops to 0 whenever a new province is picked, until a city is
     * chosen again.
     */
    public int province;
    public int city;
    /**
     * City listener added by the latest showCityPicker call, kept so the next call can detach it
     * before adding its own.
     */
    private WheelChangedListener cityListener;
    /**
     * 0 means the city is public (公开) and any other value hidden (隐藏); the privacy wheel index is
     * stored as is, so index 1 sends 1.
     */
    public int hideCity;
    /**
     * Status code 1 to 4, equal to the bbStatusItems index plus one; stays 0 when f_status holds
     * none of those codes.
     */
    public int bbStatus;

    /**
     * Profile record parsed from the launching intent; besides seeding the fields, its f_name is
     * sent back unchanged.
     */
    private JSONObject userInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The launching intent must carry the record as a JSON string under the userinfo
            // extra; every field below is read from it.
            userInfo = new JSONObject(getIntent().getStringExtra("userinfo"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sexEdit = (EditText) activity.findViewById(R.id.edit_sex);
        provinceEdit = (EditText) activity.findViewById(R.id.edit_province);
        cityEdit = (EditText) activity.findViewById(R.id.edit_city);
        birthdayEdit = (EditText) activity.findViewById(R.id.edit_birthday);
        privacyEdit = (EditText) activity.findViewById(R.id.edit_privacy);
        bbTypeEdit = (EditText) activity.findViewById(R.id.edit_bbtype);
        Button btnSend = (Button) activity.findViewById(R.id.btn_send);

        // TYPE_NULL keeps the soft keyboard from opening, so these fields change only through the
        // pickers.
        birthdayEdit.setInputType(InputType.TYPE_NULL);
        sexEdit.setInputType(InputType.TYPE_NULL);
        provinceEdit.setInputType(InputType.TYPE_NULL);
        cityEdit.setInputType(InputType.TYPE_NULL);
        privacyEdit.setInputType(InputType.TYPE_NULL);
        bbTypeEdit.setInputType(InputType.TYPE_NULL);

        // optString never returns null, so parseBirthday below always runs and replaces this text
        // with f_birth or its default.
        birthdayEdit.setText(userInfo.optString("f_babybirth"));

        if (userInfo.optString("f_birth") != null) {
            parseBirthday(userInfo.optString("f_birth"));
        }
        // Any f_sex other than "1", including a missing one, is shown as 男 with code 2.
        if (userInfo.optString("f_sex").equals("1")) {
            sexEdit.setText("女");
            sex = "1";
        } else {
            sexEdit.setText("男");
            sex = "2";
        }

        // optInt gives 0 for a missing id; queryTerritoryName returns an empty string when no row
        // has that id, leaving the field blank.
        province = userInfo.optInt("f_province");
        city = userInfo.optInt("f_city");
        provinceEdit.setText(queryTerritoryName(province + ""));
        cityEdit.setText(queryTerritoryName(city + ""));

        hideCity = userInfo.optInt("f_hide_city");
        if (hideCity == 0) {
            privacyEdit.setText("公开");
        } else {
            privacyEdit.setText("隐藏");
        }
        // Codes 1 to 4 use the same labels as bbStatusItems; any other value leaves the field text
        // untouched and bbStatus at 0.
        if (userInfo.optString("f_status").equals("1")) {
            bbTypeEdit.setText("已有宝宝");
            bbStatus = 1;
        } else if (userInfo.optString("f_status").equals("2")) {
            bbTypeEdit.setText("正在怀孕");
            bbStatus = 2;
        } else if (userInfo.optString("f_status").equals("3")) {
            bbTypeEdit.setText("准备怀孕");
            bbStatus = 3;
        } else if (userInfo.optString("f_status").equals("4")) {
            bbTypeEdit.setText("其它");
            bbStatus = 4;
        }
        sexEdit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSexPicker();
            }
        });
        birthdayEdit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showBirthdayPicker();
            }
        });

        provinceEdit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showProvincePicker();
            }
        });

        cityEdit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showCityPicker();
            }
        });

        privacyEdit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showPrivacyPicker();
            }
        });

        bbTypeEdit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showBbStatusPicker();
            }
        });


        btnSend.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // A task starts only when a network is available; otherwise this click starts
                // nothing.
                if (AppUtils.isNetworkAvailable(activity)) {
                    // The argument is ignored; the task reads this activity's fields directly when
                    // it runs.
                    new EditUserTask().execute("");
                }
            }
        });
    }

    @Override
    public TopBar createTitleBar() {
        final TopBar titleBar = new TopBar(activity);
        titleBar.setTitle("修改用户信息");
        titleBar.hideEdit();

        return titleBar;
    }

    @Override
    public int getLayoutId() {
        return R.layout.user_clubinfo_view;
    }

    @Override
    public void initViews() {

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
     * Puts two labels on the first wheel and hides the other two. Index 0 (男) stores code 2 and
     * index 1 (女) code 1, the reverse of the array order. The listener added here is not removed
     * on OK, so it stays on the shared wheel and relies on pickingSex to ignore changes made while
     * another picker is open.
     */
    public void showSexPicker() {
        // Exactly one picking flag is set true, so listeners left on the shared wheel by earlier
        // pickers skip updates meant for this one.
        pickingSex = true;
        pickingBirthday = false;
        pickingOther = false;
        pickingProvince = false;
        pickingCity = false;
        pickingPrivacy = false;
        pickingBbStatus = false;

        final WheelView typeWheel = (WheelView) activity.findViewById(R.id.wheelView);
        final LinearLayout selectTypeLayout = (LinearLayout) activity.findViewById(R.id.select_type_layout);
        final WheelView wheelView2 = (WheelView) activity.findViewById(R.id.wheelView2);
        final WheelView wheelView3 = (WheelView) activity.findViewById(R.id.wheelView3);

        wheelView2.setVisibility(View.GONE);
        wheelView3.setVisibility(View.GONE);

        Button okBtn = (Button) activity.findViewById(R.id.button_type_ok);
        selectTypeLayout.setVisibility(View.VISIBLE);
        final String[] sexItems = new String[]{"男", "女 "};
        typeWheel.setVisibleItems(5);
        typeWheel.setAdapter(new ArrayWheelAdapter<String>(sexItems));

        typeWheel.addChangingListener(new WheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                if (pickingSex) {
                    sexEdit.setText(sexItems[newValue]);
                    if (newValue == 0) {
                        sex = "2";
                    } else {
                        sex = "1";
                    }
                }
            }

        });

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectTypeLayout != null) {
                    selectTypeLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Shows all three wheels as year, month and day. Each change rebuilds the field text from all
     * three parts, so a part not yet moved keeps the value parseBirthday set; e.g. picking year
     * 1990 while month and day hold 01 gives 1990, 01 and 01 joined by dashes.
     */
    public void showBirthdayPicker() {
        pickingSex = false;
        pickingBirthday = true;
        pickingOther = false;
        pickingProvince = false;
        pickingCity = false;
        pickingPrivacy = false;
        pickingBbStatus = false;
        final WheelView yearWheel = (WheelView) activity.findViewById(R.id.wheelView);
        final WheelView monthWheel = (WheelView) activity.findViewById(R.id.wheelView2);
        final WheelView dayWheel = (WheelView) activity.findViewById(R.id.wheelView3);
        monthWheel.setVisibility(View.VISIBLE);
        dayWheel.setVisibility(View.VISIBLE);
        final LinearLayout selectTypeLayout = (LinearLayout) activity.findViewById(R.id.select_type_layout);
        Button okBtn = (Button) activity.findViewById(R.id.button_type_ok);
        selectTypeLayout.setVisibility(View.VISIBLE);
        // Years run from 1980 up to the later of the current year and 2019; with a current year of
        // 2019 or earlier that is 2019 - 1980 + 1 = 40 entries.
        final String[] years = new String[Math.max(Calendar.getInstance().get(Calendar.YEAR), 2019) - 1980 + 1];
        for (int i = 0; i < years.length; i++) {
            years[i] = (1980 + i) + "";
        }
        yearWheel.setVisibleItems(5);
        yearWheel.setAdapter(new ArrayWheelAdapter<String>(years));
        yearWheel.addChangingListener(new WheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                if (pickingBirthday) {
                    birthYear = years[newValue];
                    birthdayEdit.setText(birthYear + "-" + birthMonth + "-" + birthDay);
                }
            }

        });

        final String[] months = new String[]{"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12"};
        monthWheel.setVisibleItems(5);
        monthWheel.setAdapter(new ArrayWheelAdapter<String>(months));
        monthWheel.addChangingListener(new WheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // No flag check here: wheelView2 and wheelView3 are shown only by this picker, and
                // the other pickers and this picker's OK set them GONE.
                birthMonth = months[newValue];
                birthdayEdit.setText(birthYear + "-" + birthMonth + "-" + birthDay);
            }

        });

        final String[] days = new String[]{"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12", "13",
                "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24",
                "25", "26", "27", "28", "29", "30", "31"};
        dayWheel.setVisibleItems(5);
        dayWheel.setAdapter(new ArrayWheelAdapter<String>(days));
        dayWheel.addChangingListener(new WheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                birthDay = days[newValue];
                birthdayEdit.setText(birthYear + "-" + birthMonth + "-" + birthDay);
            }

        });
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Month and day wheels are hidden again so the next single-wheel picker starts
                // with only the first wheel visible.
                selectTypeLayout.setVisibility(View.GONE);
                monthWheel.setVisibility(View.GONE);
                dayWheel.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Splits a "yyyy-MM-dd" date into year, month and day; an empty date defaults to 1980-01-01.
     */
    public void parseBirthday(String date) {
        // A non-empty date needs at least three dash-separated parts or items.get throws
        // IndexOutOfBoundsException; extra parts are ignored and parts are kept as written, with
        // no zero padding.
        List<String> items = Arrays.asList(date.split("\\-"));
        if (date.equals("")) {
            birthYear = "1980";
            birthMonth = "01";
            birthDay = "01";
            birthdayEdit.setText(birthYear + "-" + birthMonth + "-" + birthDay);
        } else {
            birthYear = items.get(0);
            birthMonth = items.get(1);
            birthDay = items.get(2);
            birthdayEdit.setText(date);
        }
    }

    /**
     * Same single-wheel panel with four status labels; bbStatus becomes the index plus one, e.g.
     * 正在怀孕 at index 1 gives 2.
     */
    public void showBbStatusPicker() {
        pickingSex = false;
        pickingBirthday = false;
        pickingOther = false;
        pickingProvince = false;
        pickingCity = false;
        pickingPrivacy = false;
        pickingBbStatus = true;
        final WheelView typeWheel = (WheelView) activity.findViewById(R.id.wheelView);
        final WheelView wheelView2 = (WheelView) activity.findViewById(R.id.wheelView2);
        final WheelView wheelView3 = (WheelView) activity.findViewById(R.id.wheelView3);

        wheelView2.setVisibility(View.GONE);
        wheelView3.setVisibility(View.GONE);

        final LinearLayout selectTypeLayout = (LinearLayout) activity.findViewById(R.id.select_type_layout);
        Button okBtn = (Button) activity.findViewById(R.id.button_type_ok);
        selectTypeLayout.setVisibility(View.VISIBLE);
        final String[] bbStatusItems = new String[]{"已有宝宝", "正在怀孕 ", "准备怀孕 ", "其它"};
        typeWheel.setVisibleItems(5);
        typeWheel.setAdapter(new ArrayWheelAdapter<String>(bbStatusItems));

        final WheelChangedListener listenter = new WheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                if (pickingBbStatus) {
                    bbTypeEdit.setText(bbStatusItems[newValue]);
                    bbStatus = newValue + 1;
                }
            }
        };
        typeWheel.addChangingListener(listenter);
        typeWheel.setCurrentItem(0);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTypeLayout.setVisibility(View.GONE);

                // If bbStatus is still 0 on OK, meaning no change reached the listener, the first
                // entry is committed as code 1.
                if (bbStatus == 0) {
                    bbStatus = 1;
                    bbTypeEdit.setText(bbStatusItems[0]);
                }
                // Detaching on OK stops this listener from rewriting the status field when a later
                // picker loads other items into the same wheel.
                typeWheel.removeChangingListener(listenter);
            }
        });
    }

    /**
     * Two labels on the shared wheel; the chosen index goes straight into hideCity, so 公开 is 0 and
     * 隐藏 is 1.
     */
    public void showPrivacyPicker() {
        pickingSex = false;
        pickingBirthday = false;
        pickingOther = false;
        pickingProvince = false;
        pickingCity = false;
        pickingPrivacy = true;
        pickingBbStatus = false;
        final WheelView typeWheel = (WheelView) activity.findViewById(R.id.wheelView);
        final WheelView wheelView2 = (WheelView) activity.findViewById(R.id.wheelView2);
        final WheelView wheelView3 = (WheelView) activity.findViewById(R.id.wheelView3);

        wheelView2.setVisibility(View.GONE);
        wheelView3.setVisibility(View.GONE);

        final LinearLayout selectTypeLayout = (LinearLayout) activity.findViewById(R.id.select_type_layout);
        Button okBtn = (Button) activity.findViewById(R.id.button_type_ok);
        selectTypeLayout.setVisibility(View.VISIBLE);
        final String[] privacyItems = new String[]{"公开", "隐藏"};
        typeWheel.setVisibleItems(5);
        typeWheel.setAdapter(new ArrayWheelAdapter<String>(privacyItems));

        final WheelChangedListener listenter = new WheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                if (pickingPrivacy) {
                    privacyEdit.setText(privacyItems[newValue]);
                    hideCity = newValue;
                }
            }
        };
        typeWheel.addChangingListener(listenter);
        typeWheel.setCurrentItem(0);

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTypeLayout.setVisibility(View.GONE);
                // When hideCity is 0 on OK, the field is set to the first label, so the shown text
                // matches the value that will be sent.
                if (hideCity == 0) {
                    hideCity = 0;
                    privacyEdit.setText(privacyItems[0]);
                }
                typeWheel.removeChangingListener(listenter);
            }
        });
    }


    /**
     * Loads every territory row whose f_parent_id is 1 as the province list, keeping names and ids
     * in parallel arrays indexed like the wheel.
     */
    public void showProvincePicker() {
        pickingSex = false;
        pickingBirthday = false;
        pickingOther = false;
        pickingProvince = true;
        pickingCity = false;
        pickingPrivacy = false;
        pickingBbStatus = false;
        final WheelView provinceWheel = (WheelView) activity.findViewById(R.id.wheelView);
        final WheelView wheelView2 = (WheelView) activity.findViewById(R.id.wheelView2);
        final WheelView wheelView3 = (WheelView) activity.findViewById(R.id.wheelView3);

        wheelView2.setVisibility(View.GONE);
        wheelView3.setVisibility(View.GONE);

        final LinearLayout selectTypeLayout = (LinearLayout) activity.findViewById(R.id.select_type_layout);
        Button okBtn = (Button) activity.findViewById(R.id.button_type_ok);
        selectTypeLayout.setVisibility(View.VISIBLE);
        final TerritoryDbHelper myDbHelper;

        myDbHelper = new TerritoryDbHelper(activity);

        try {
            myDbHelper.ensureDatabase();
        } catch (IOException e) {
            // A failure to prepare the database file becomes an unchecked Error that ends the
            // call; an open failure is rethrown unchanged.
            throw new Error("Unable to create database");
        }

        SQLiteDatabase database;
        try {
            database = myDbHelper.openDatabase();
        } catch (SQLException sqle) {
            throw sqle;
        }
        Cursor cursor = database.rawQuery("select f_id,f_description from em_territory where f_parent_id = 1", null);

        final String[] provinceItems = new String[cursor.getCount()];
        final String[] provinceIds = new String[cursor.getCount()];
        for (int i = 0; i < cursor.getCount(); i++) {

            // moveToFirst for row 0 and moveToNext after it walks the cursor in step with i; the
            // loop bound is the row count, so an empty result gives empty arrays.
            if (i == 0) {
                cursor.moveToFirst();
            } else {
                cursor.moveToNext();
            }
            provinceItems[i] = cursor.getString(cursor.getColumnIndex("f_description"));
            provinceIds[i] = cursor.getString(cursor.getColumnIndex("f_id"));
        }
        provinceWheel.setVisibleItems(5);
        provinceWheel.setAdapter(new ArrayWheelAdapter<String>(provinceItems));

        final WheelChangedListener listenter = new WheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                if (pickingProvince) {
                    provinceEdit.setText(provinceItems[newValue]);
                    // The id text is parsed to int on each change. City ids are children of one
                    // province, so the old city is cleared and must be picked again under the new
                    // province.
                    province = Integer.parseInt(provinceIds[newValue]);
                    cityEdit.setText("");
                    city = 0;
                }
            }
        };
        provinceWheel.addChangingListener(listenter);

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTypeLayout.setVisibility(View.GONE);
                // If province is still 0 on OK, the first listed province is committed.
                if (province == 0) {
                    provinceEdit.setText(provinceItems[0]);
                    province = Integer.parseInt(provinceIds[0]);
                }
                provinceWheel.removeChangingListener(listenter);
            }
        });
        // Cursor and database close right away; the wheel and listeners use only the copied
        // arrays, so nothing reads the cursor after this.
        cursor.close();
        database.close();
    }


    /**
     * Lists territory rows whose parent is the current province, so the choices depend on the
     * province set by onCreate or showProvincePicker; after a province change the city list is
     * rebuilt on the next open.
     */
    public void showCityPicker() {
        pickingSex = false;
        pickingBirthday = false;
        pickingOther = false;
        pickingProvince = false;
        pickingCity = true;
        pickingPrivacy = false;
        pickingBbStatus = false;

        final WheelView cityWheel = (WheelView) activity.findViewById(R.id.wheelView);
        final WheelView wheelView2 = (WheelView) activity.findViewById(R.id.wheelView2);
        final WheelView wheelView3 = (WheelView) activity.findViewById(R.id.wheelView3);

        wheelView2.setVisibility(View.GONE);
        wheelView3.setVisibility(View.GONE);


        final LinearLayout selectTypeLayout = (LinearLayout) activity.findViewById(R.id.select_type_layout);
        Button okBtn = (Button) activity.findViewById(R.id.button_type_ok);
        selectTypeLayout.setVisibility(View.VISIBLE);
        final TerritoryDbHelper myDbHelper;

        myDbHelper = new TerritoryDbHelper(activity);

        try {
            myDbHelper.ensureDatabase();
        } catch (IOException e) {
            throw new Error("Unable to create database");
        }

        SQLiteDatabase database;
        try {
            database = myDbHelper.openDatabase();
        } catch (SQLException sqle) {
            throw sqle;
        }

        // The province id is bound as a query argument; with province 0 the list holds whatever
        // rows have parent 0.
        Cursor cursor = database.rawQuery("select f_id,f_description from em_territory where f_parent_id = ?", new String[]{String.valueOf(province)});
        final String[] cityItems = new String[cursor.getCount()];
        final String[] cityIds = new String[cursor.getCount()];
        for (int i = 0; i < cursor.getCount(); i++) {

            if (i == 0) {
                cursor.moveToFirst();
            } else {
                cursor.moveToNext();
            }
            cityItems[i] = cursor.getString(cursor.getColumnIndex("f_description"));
            cityIds[i] = cursor.getString(cursor.getColumnIndex("f_id"));
        }
        cityWheel.setVisibleItems(5);
        cityWheel.setAdapter(new ArrayWheelAdapter<String>(cityItems));

        final WheelChangedListener listenter = new WheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                if (pickingCity) {
                    cityEdit.setText(cityItems[newValue]);
                    city = Integer.parseInt(cityIds[newValue]);
                }
            }
        };
        // Detaching the listener from an earlier call keeps older city arrays from writing stale
        // names and ids into the field.
        if (cityListener != null) {
            cityWheel.removeChangingListener(cityListener);
        }
        cityListener = listenter;
        cityWheel.addChangingListener(listenter);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTypeLayout.setVisibility(View.GONE);
                // When the province has no child rows the arrays are empty, so this check leaves
                // city at 0 and skips reading index 0.
                if (city == 0 && cityItems.length > 0) {
                    cityEdit.setText(cityItems[0]);
                    city = Integer.parseInt(cityIds[0]);
                }
                cityWheel.removeChangingListener(listenter);
            }
        });
        cursor.close();
        database.close();
    }

    /**
     * Returns the f_description of the first row whose f_id matches, or an empty string when none
     * does. Each call opens and closes its own database connection, so the two calls in onCreate
     * each open it once.
     */
    public String queryTerritoryName(String id) {
        String data = "";
        TerritoryDbHelper myDbHelper;

        myDbHelper = new TerritoryDbHelper(activity);

        try {
            myDbHelper.ensureDatabase();
        } catch (IOException ioe) {
            throw new Error("Unable to create database");
        }

        SQLiteDatabase database;
        try {
            database = myDbHelper.openDatabase();
        } catch (SQLException sqle) {
            throw sqle;
        }
        Cursor cursor = database.rawQuery("select f_id,f_description from em_territory where f_id = ?", new String[]{String.valueOf(id)});

        if (cursor.moveToFirst()) {
            data = cursor.getString(cursor.getColumnIndex("f_description"));
        }
        cursor.close();
        database.close();
        return data;
    }

    /**
     * Runs the EditUser post off the UI thread. onPreExecute shows a loading dialog,
     * doInBackground fills the result field, and onPostExecute on the UI thread dismisses the
     * dialog and acts on that field. The String passed to handleResult is always null because
     * submitUserInfo returns null.
     */
    private class EditUserTask extends AsyncTask<String, Void, String> {
        /**
         * Parsed server reply; stays null when the request throws, which handleResult treats as a
         * failure with no message to show.
         */
        JSONObject result;
        private LoadingDialog loadingDialog;

        @Override
        protected String doInBackground(String... params) {
            return submitUserInfo(params);
        }

        @Override
        protected void onPostExecute(String nCount) {
            handleResult(nCount);
        }

        @Override
        protected void onPreExecute() {
            loadingDialog = AppUtils.createLoadingDialog(activity);
        }

        /**
         * Builds a browser-compatible multipart form of UTF-8 text parts from the stored session
         * values and this activity's current code fields. Protocol, IO and JSON errors are printed
         * and leave result null.
         */
        protected String submitUserInfo(String[] str) {
            ApiClient client = new ApiClient(activity);
            try {
                MultipartEntity params = new MultipartEntity(
                        HttpMultipartMode.BROWSER_COMPATIBLE);
                UserDataStore userDataStore = new UserDataStore(activity);
                // Session credentials come from UserDataStore, not from the profile record.
                params.addPart("userid", new StringBody(userDataStore.getString("uid"), Charset.forName("UTF-8")));
                params.addPart("sid", new StringBody(userDataStore.getString("sid"), Charset.forName("UTF-8")));
                params.addPart("code", new StringBody(userDataStore.getString("code"), Charset.forName("UTF-8")));
                params.addPart("btime", new StringBody(userDataStore.getString("btime"), Charset.forName("UTF-8")));
                params.addPart("sid", new StringBody(userDataStore.getString("sid"), Charset.forName("UTF-8")));
                params.addPart("name", new StringBody(userInfo.optString("f_name"), Charset.forName("UTF-8")));
                // Codes, not labels, are sent: e.g. 女 goes as sex 1, a hidden city as hidecity 1
                // and 准备怀孕 as bdstatus 3.
                params.addPart("sex", new StringBody(sex, Charset.forName("UTF-8")));
                params.addPart("province", new StringBody(province + "", Charset.forName("UTF-8")));
                params.addPart("city", new StringBody(city + "", Charset.forName("UTF-8")));
                params.addPart("year", new StringBody(birthYear, Charset.forName("UTF-8")));
                params.addPart("mouth", new StringBody(birthMonth, Charset.forName("UTF-8")));
                params.addPart("day", new StringBody(birthDay, Charset.forName("UTF-8")));
                params.addPart("hidecity", new StringBody(hideCity + "", Charset.forName("UTF-8")));
                params.addPart("bdstatus", new StringBody(bbStatus + "", Charset.forName("UTF-8")));

                result = client.postMultipart("EditUser", params);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        protected void handleResult(String nCount) {
            AppUtils.dismissLoadingDialog(loadingDialog);
            try {
                // An error value of 0 counts as success; a reply without error makes getInt throw
                // JSONException, which is only printed.
                if (result != null && result.getInt("error") == 0) {
                    UserDataStore userDataStore = new UserDataStore(activity);
                    // The session values in the reply replace the stored ones, so later requests
                    // use the sid, uid, code and btime returned here.
                    userDataStore.putString(result.optString("sid"), "sid");
                    userDataStore.putString(result.optString("uid"), "uid");
                    userDataStore.putString(result.optString("code"), "code");
                    userDataStore.putString(result.optString("btime"), "btime");

                    Intent intent = new Intent();
                    // A broadcast with this action and msg userInfoUpdata tells registered
                    // receivers the profile changed, before the screen closes.
                    intent.setAction("cn.taldabex.bbsclient");
                    intent.putExtra("msg", "userInfoUpdata");
                    activity.sendBroadcast(intent);

                    activity.finish();
                } else {
					// On failure the server's msg is shown in a dialog; with a null result nothing
					// is shown after the loading dialog closes.
					String webMsg = null;
					if (result != null) {
						webMsg = result.optString("msg");
						if (webMsg != null) {
							AppUtils.showMessageDialog(activity, result.getString("msg"));
						}
					}
				}

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Page start and end are reported to the statistics service in step with the activity
     * lifecycle.
     */
    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(activity);
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(activity);
    }

}
