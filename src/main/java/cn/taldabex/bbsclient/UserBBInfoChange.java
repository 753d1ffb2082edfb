/*
 * Lets the user edit one child's profile (name, sex, birthday, note) and save it to the server.
 * onCreate parses the JSON passed in the "baby" extra, fills the form, and sets the year, month,
 * day and sex fields from the stored values. The sex and birthday boxes open wheel pickers. These
 * pickers share one wheel view and overwrite those same fields as the wheels turn, while the name
 * and note come straight from their text boxes. Submitting runs SaveBabyTask, which posts all of
 * these with values read from UserDataStore and, on success, stores the returned session values
 * and broadcasts an update message.
 */
package cn.taldabex.bbsclient;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.taldabex.library.ActivityInitializer;
import cn.taldabex.library.ApiClient;
import cn.taldabex.library.ArrayWheelAdapter;
import cn.taldabex.library.NetUtil;
import cn.taldabex.library.OnWheelChangeListener;
import cn.taldabex.library.UserDataStore;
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

public class UserBBInfoChange extends Activity {
    /**
     * Static reference to the latest instance, set in onCreate; the pickers and SaveBabyTask find
     * views and show messages through it, so it must be set before either runs.
     */
    private static Activity activity;
    private EditText nameInput;
    private EditText birthdayInput;
    private EditText noteInput;
    private EditText sexInput;

    /**
     * Birthday parts as strings, sent by SaveBabyTask as they stand; parseBirthday always sets all
     * three, and the birthday wheels replace them later.
     */
    private String year;
    private String month;
    private String day;
    /**
     * Sex code sent to the server, "G" or "B"; onCreate maps any stored value other than "G" to
     * "B".
     */
    private String sex;

    /**
     * The gender picker and the year column of the birthday picker reuse the same first wheel, and
     * the gender picker's listeners stay attached, so these flags let only the listener of the
     * picker last opened write its field.
     */
    private boolean selectingBirthday;
    private boolean selectingGender;

    /**
     * The birthday sits at the top level of this object, while the name, sex and note sit inside
     * its nested "f_baby" object.
     */
    private JSONObject babyInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_bbinfo_change);
        activity = this;
        new ActivityInitializer(this).init();
        try {
            // A JSONException here is printed and babyInfo stays null.
            babyInfo = new JSONObject(getIntent().getStringExtra("baby"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        birthdayInput = (EditText) activity.findViewById(R.id.bm_birthday);
        nameInput = (EditText) activity.findViewById(R.id.bm_bbname);
        sexInput = (EditText) activity.findViewById(R.id.bm_bbsex);
        noteInput = (EditText) activity.findViewById(R.id.bb_bz);
        ImageView submit = (ImageView) activity.findViewById(R.id.button_ok);
        // With no input type the boxes raise no keyboard, so a tap only reaches the click
        // listeners that open the pickers.
        birthdayInput.setInputType(InputType.TYPE_NULL);
        sexInput.setInputType(InputType.TYPE_NULL);
        JSONObject babyobj = null;
        try {
            babyobj = babyInfo.getJSONObject("f_baby");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //预先填充数据
        birthdayInput.setText(babyInfo.optString("f_babybirth"));
        if (babyInfo.optString("f_babybirth") != null) {
            // Seeds year, month and day so that saving without opening the birthday picker still
            // sends the stored birthday.
            parseBirthday(babyInfo.optString("f_babybirth"));
        }
        nameInput.setText(babyobj.optString("name"));
        // Only the stored code "G" shows the second label; any other value, including a missing
        // one, shows the first label and sets "B", matching the picker's index order.
        if (babyobj.optString("sex").equals("G")) {
            sexInput.setText("女");
            sex = "G";
        } else {
            sexInput.setText("男");
            sex = "B";
        }
        noteInput.setText(babyobj.optString("note"));

        //改变性别
        sexInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGenderPicker();
            }
        });
        //改变生日
        birthdayInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBirthdayPicker();
            }
        });

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The task starts only when NetUtil.checkNetwork returns true; otherwise the tap
                // does nothing here.
                if (NetUtil.checkNetwork(activity))
                    new SaveBabyTask().execute("");
            }
        });

    }

    /**
     * Shows the selection panel with the first wheel holding the two sex labels; index 0 maps to
     * "B" and index 1 to "G", and the chosen label is copied into the sex box. Each call adds
     * another listener to the wheel, which is why the listener checks selectingGender before
     * writing.
     */
    public void showGenderPicker() {
        selectingBirthday = false;
        selectingGender = true;
        WheelView wheelView = (WheelView) activity.findViewById(R.id.wheelView);
        final LinearLayout selectTypeLayout = (LinearLayout) activity.findViewById(R.id.select_type_layout);
        Button okButton = (Button) activity.findViewById(R.id.button_type_ok);
        selectTypeLayout.setVisibility(View.VISIBLE);
        final String items[] = new String[]{"男", "女 "};
        wheelView.setVisibleItems(5);
        wheelView.setAdapter(new ArrayWheelAdapter<String>(items));
        wheelView.addChangingListener(new OnWheelChangeListener() {
            @Override
            public void onItemSelected(WheelView wheel, int oldValue, int newValue) {
                if (selectingGender) {
                    sexInput.setText(items[newValue]);
                    if (newValue == 0) {
                        sex = "B";
                    } else {
                        sex = "G";
                    }

                }
            }
        });
        wheelView.setCurrentItem(0);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK only hides the panel, because sex and the box text were already set by the
                // listener as the wheel moved.
                selectTypeLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Shows three wheels for year, month and day, each positioned on today's date, and rebuilds
     * the birthday box as year-month-day whenever one turns. Before writing, the listeners fill
     * any missing month or day from today's date, and the day listener also fills a missing year.
     */
    public void showBirthdayPicker() {
        selectingBirthday = true;
        selectingGender = false;
        final Calendar calendar = Calendar.getInstance();
        final WheelView wheelView = (WheelView) activity.findViewById(R.id.wheelView);
        final WheelView wheelView2 = (WheelView) activity.findViewById(R.id.wheelView2);
        final WheelView wheelView3 = (WheelView) activity.findViewById(R.id.wheelView3);
        wheelView2.setVisibility(View.VISIBLE);
        wheelView3.setVisibility(View.VISIBLE);
        final LinearLayout selectTypeLayout = (LinearLayout) activity.findViewById(R.id.select_type_layout);
        Button okButton = (Button) activity.findViewById(R.id.button_type_ok);
        selectTypeLayout.setVisibility(View.VISIBLE);
        // Years run from 1980 to the later of the current year and 2019, inclusive, so max(Y,
        // 2019) - 1980 + 1 entries; a current year below 2019 still gives 40 entries, 1980 through
        // 2019.
        final String years[] = new String[Math.max(calendar.get(Calendar.YEAR), 2019) - 1980 + 1];
        for (int i = 0; i < years.length; i++) {
            years[i] = (1980 + i) + "";
        }
        wheelView.setVisibleItems(5);
        wheelView.setAdapter(new ArrayWheelAdapter<String>(years));
        // Selects the entry equal to the current year; this happens before listener1 is attached
        // below.
        for (int i = 0; i < years.length; i++) {
            if (years[i].equals(calendar.get(Calendar.YEAR) + "")) {
                wheelView.setCurrentItem(i);
            }
        }
        // Kept in a variable so the OK button can detach it; it is gated by selectingBirthday
        // because the gender picker reuses this wheel.
        final OnWheelChangeListener listener1 = new OnWheelChangeListener() {
            @Override
            public void onItemSelected(WheelView wheel, int oldValue, int newValue) {
                if (selectingBirthday) {
                    year = years[newValue];
                    if (month == null) {
                        // Calendar.MONTH is zero-based, hence the +1: index 0 gives "1" and index
                        // 11 gives "12".
                        month = (calendar.get(Calendar.MONTH) + 1) + "";
                    }
                    if (day == null) {
                        day = calendar.get(Calendar.DAY_OF_MONTH) + "";
                    }
                    birthdayInput.setText(year + "-" + month + "-" + day);
                }
            }
        };
        wheelView.addChangingListener(listener1);

        final String months[] = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12",};
        wheelView2.setVisibleItems(5);
        wheelView2.setAdapter(new ArrayWheelAdapter<String>(months));
        // Only this picker shows the month and day wheels, so their listeners need no flag.
        wheelView2.addChangingListener(new OnWheelChangeListener() {
            @Override
            public void onItemSelected(WheelView wheel, int oldValue, int newValue) {
                month = months[newValue];
                if (day == null) {
                    day = calendar.get(Calendar.DAY_OF_MONTH) + "";
                }
                birthdayInput.setText(year + "-" + month + "-" + day);
            }
        });
        for (int i = 0; i < months.length; i++) {
            if (months[i].equals((calendar.get(Calendar.MONTH) + 1) + "")) {
                wheelView2.setCurrentItem(i);
            }
        }

        final String days[] = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "10",
                "11", "12", "13", "14", "15", "16", "17", "18", "19", "20",
                "21", "22", "23", "24", "25", "26", "27", "28", "29", "30", "31"
        };
        wheelView3.setVisibleItems(5);
        wheelView3.setAdapter(new ArrayWheelAdapter<String>(days));
        wheelView3.addChangingListener(new OnWheelChangeListener() {
            @Override
            public void onItemSelected(WheelView wheel, int oldValue, int newValue) {
                day = days[newValue];
                if (month == null) {
                    month = (calendar.get(Calendar.MONTH) + 1) + "";
                }
                if (year == null) {
                    year = calendar.get(Calendar.YEAR) + "";
                }
                birthdayInput.setText(year + "-" + month + "-" + day);
            }
        });

        for (int i = 0; i < days.length; i++) {
            if (days[i].equals(calendar.get(Calendar.DAY_OF_MONTH) + "")) {
                wheelView3.setCurrentItem(i);
            }
        }

        // Hides the panel and the two extra wheels, which the gender picker does not show.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTypeLayout.setVisibility(View.GONE);
                wheelView2.setVisibility(View.GONE);
                wheelView3.setVisibility(View.GONE);
                // If any part is still null, all three are replaced with today's date together
                // rather than only the missing one.
                if (year == null || month == null || day == null) {
                    year = calendar.get(Calendar.YEAR) + "";
                    month = (calendar.get(Calendar.MONTH) + 1) + "";
                    day = calendar.get(Calendar.DAY_OF_MONTH) + "";
                    birthdayInput.setText(year + "-" + month + "-" + day);
                }
                // Detaching listener1 stops later turns of the shared first wheel, as in the
                // gender picker, from overwriting year; the month and day listeners stay on their
                // own wheels.
                wheelView.removeChangingListener(listener1);
            }
        });
    }

    /**
     * Splits a birthday string on dashes into year, month and day. Exactly three parts are
     * required: a value with no dash gives one part and one with three dashes gives four. Either
     * case stores "0000", "00" and "00", which SaveBabyTask then sends unchanged.
     */
    public void parseBirthday(String birthday) {
        List<String> bs = Arrays.asList(birthday.split("\\-"));
        if (bs.size() != 3) {
            this.year = "0000";
            this.month = "00";
            this.day = "00";
        } else {
            this.year = bs.get(0);
            this.month = bs.get(1);
            this.day = bs.get(2);
        }
    }

    /**
     * Posts the edited profile off the main thread, with the wait layout shown before the request
     * and hidden after it. The outcome travels in the response field; the String result stays
     * null.
     */
    private class SaveBabyTask extends AsyncTask<String, Void, String> {
        LinearLayout waitLayout;
        JSONObject response;

        @Override
        protected void onPreExecute() {
            waitLayout = (LinearLayout) UserBBInfoChange.activity.findViewById(R.id.waitting_layout);
            waitLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            return postBabyEdit(params);
        }

        @Override
        protected void onPostExecute(String result) {
            onBabyEditResult(result);
        }

        protected String postBabyEdit(String... params) {
            String result = null;
            ApiClient client = new ApiClient(UserBBInfoChange.activity);
            try {
                MultipartEntity multiPartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                UserDataStore dataStore = new UserDataStore(UserBBInfoChange.activity);
                // Values read from UserDataStore go first, then the form; sex, year, month and day
                // come from the fields set by the pickers or parseBirthday, not from the text
                // boxes.
                multiPartEntity.addPart("userid", new StringBody(dataStore.getString("uid"), Charset.forName("UTF-8")));
                multiPartEntity.addPart("sid", new StringBody(dataStore.getString("sid"), Charset.forName("UTF-8")));
                multiPartEntity.addPart("code", new StringBody(dataStore.getString("code"), Charset.forName("UTF-8")));
                multiPartEntity.addPart("btime", new StringBody(dataStore.getString("btime"), Charset.forName("UTF-8")));
                multiPartEntity.addPart("sid", new StringBody(dataStore.getString("sid"), Charset.forName("UTF-8")));
                multiPartEntity.addPart("name", new StringBody(nameInput.getText().toString(), Charset.forName("UTF-8")));
                multiPartEntity.addPart("sex", new StringBody(sex, Charset.forName("UTF-8")));
                multiPartEntity.addPart("year", new StringBody(year, Charset.forName("UTF-8")));
                multiPartEntity.addPart("mouth", new StringBody(month, Charset.forName("UTF-8")));
                multiPartEntity.addPart("day", new StringBody(day, Charset.forName("UTF-8")));
                multiPartEntity.addPart("note", new StringBody(noteInput.getText().toString(), Charset.forName("UTF-8")));
                // Any of the three exceptions caught below leaves response null, and
                // onBabyEditResult then returns early.
                response = client.post("EditBaby", multiPartEntity);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        protected void onBabyEditResult(String result) {
            // Hidden first so the wait layout goes away even when there is no response.
            waitLayout.setVisibility(View.GONE);
            // the request failed before a response arrived
            if (response == null) {
                return;
            }
            try {
                // A missing or non-numeric error key throws JSONException, which is caught below,
                // so no message is shown.
                if (response.getInt("error") == 0) {
                    UserDataStore dataStore = new UserDataStore(activity);
                    // UserDataStore.putString takes the value first and the key second, as in
                    // every call here; the returned session values replace the stored ones.
                    dataStore.putString(response.optString("sid"), "sid");
                    dataStore.putString(response.optString("uid"), "uid");
                    dataStore.putString(response.optString("code"), "code");
                    dataStore.putString(response.optString("btime"), "btime");

                    NetUtil.showMessage(activity, "修改成功");

                    // Sends the update message on the app's broadcast action to any registered
                    // receiver; this activity is not finished here.
                    Intent intent = new Intent();
                    intent.setAction("cn.taldabex.bbsclient");
                    intent.putExtra("msg", "userInfoUpdata");
                    activity.sendBroadcast(intent);
                } else {
                    // On a nonzero error the server's msg text is shown and nothing is stored.
                    NetUtil.showMessage(activity, response.getString("msg"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports this screen's resume to the statistics service, paired with the onPause call
        // below.
        StatService.onResume(activity);
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(activity);
    }
}
