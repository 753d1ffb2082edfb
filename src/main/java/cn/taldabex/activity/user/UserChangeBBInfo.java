/*
 * Edits a baby's profile. It reads the record passed in the launching intent's "baby" extra as
 * JSON and fills the name, sex, birthday and note fields from it. Sex and birthday can only be
 * changed through wheel pickers in a shared panel, and the pickers write into sexCode, year, month
 * and day. SaveBabyTask posts those values, the two text fields and the stored session values as a
 * multipart "EditBaby" request. On a zero error code the returned session values are stored, an
 * update broadcast is sent and the screen closes; otherwise the server's message is shown.
 */
package cn.taldabex.activity.user;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.taldabex.bbsclient.R;
import cn.taldabex.defineview.LoadingDialog;
import cn.taldabex.defineview.TopBar;
import cn.taldabex.framework.activity.BasicActivity;
import cn.taldabex.library.ApiClient;
import cn.taldabex.library.ArrayWheelAdapter;
import cn.taldabex.library.AppUtils;
import cn.taldabex.library.OnWheelChangedListener;
import cn.taldabex.library.UserDataStore;
import cn.taldabex.library.WheelView;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Calendar;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class UserChangeBBInfo extends BasicActivity {
    /**
     * Parsed "baby" extra: the birth string sits under f_babybirth, and name, sex and note sit
     * under the nested f_baby object.
     */
    private JSONObject babyInfo;
    private EditText nameEdit, sexEdit, birthdayEdit, noteEdit;
    /**
     * Form state sent on save. sexCode is "B" or "G"; year, month and day come from parseBirthday
     * or the birthday wheels as digit strings.
     */
    private String year, month, day, sexCode;
    /**
     * The sex picker and the year wheel use the same WheelView, and each opening adds another
     * listener to it. These flags make sure only the listener of the picker opened last reacts to
     * wheel changes.
     */
    private boolean pickingBirthday, pickingSex;

    @Override
    public TopBar createTitleBar() {
        TopBar topBar = new TopBar(activity);

        topBar.setTitle("修改宝宝信息");
        topBar.hideEdit();

        return topBar;
    }

    @Override
    public int getLayoutId() {
        return R.layout.user_bbinfo_view;
    }

    @Override
    public void onBeforeInit() {
    }

    @Override
    public void onAfterInit() {
    }

    @Override
    public void initViews() {
        try {
            // A parse failure is only logged, which leaves babyInfo null.
            babyInfo = new JSONObject(getIntent().getStringExtra("baby"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        nameEdit = (EditText) activity.findViewById(R.id.edit_bbname);

        nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only loss of focus matters: leaving the name field toggles the soft keyboard
                // with HIDE_NOT_ALWAYS.
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });

        sexEdit = (EditText) activity.findViewById(R.id.edit_sex);
        birthdayEdit = (EditText) activity.findViewById(R.id.edit_birthday);
        noteEdit = (EditText) activity.findViewById(R.id.edit_note);
        Button postBTN = (Button) activity.findViewById(R.id.btn_send);

        // TYPE_NULL keeps the keyboard from editing these two fields, so their text changes only
        // through the pickers.
        birthdayEdit.setInputType(InputType.TYPE_NULL);
        sexEdit.setInputType(InputType.TYPE_NULL);
        JSONObject jsonObject = null;
        try {
            jsonObject = babyInfo.getJSONObject("f_baby");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The stored birth string is shown as is and also split into year, month and day. A save
        // that never opens the birthday picker therefore sends the stored date parts.
        birthdayEdit.setText(babyInfo.optString("f_babybirth"));
        if (babyInfo.optString("f_babybirth") != null) {
            parseBirthday(babyInfo.optString("f_babybirth"));
        }
        noteEdit.setText(jsonObject.optString("note"));
        nameEdit.setText(jsonObject.optString("name"));
        // Any sex value other than "G", including a missing one, is shown as 男 and sent as "B".
        if (jsonObject.optString("sex").equals("G")) {
            sexEdit.setText("女");
            sexCode = "G";
        } else {
            sexEdit.setText("男");
            sexCode = "B";
        }
        // The sex picker opens on focus gain, while the birthday picker opens on every click.
        sexEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showSexPicker();
                }
            }
        });

        birthdayEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showBirthdayPicker();
            }
        });

        postBTN.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With no network the click does nothing. The empty string argument reaches
                // submitBabyInfo, which does not read it.
                if (AppUtils.isNetworkAvailable(activity))
                    new SaveBabyTask().execute("");
            }
        });

    }

    @Override
    public boolean needsSession() {
        return false;
    }

    /**
     * Shows the shared panel with the sex wheel and keeps sexEdit and sexCode in step with the
     * selected row until OK hides the panel.
     */
    public void showSexPicker() {
        pickingBirthday = false;
        pickingSex = true;
        final WheelView wheelView = (WheelView) activity.findViewById(R.id.wheelView);
        final LinearLayout selectTypeLayout = (LinearLayout) activity.findViewById(R.id.select_type_layout);
        Button okBTN = (Button) activity.findViewById(R.id.button_type_ok);

        selectTypeLayout.setVisibility(View.VISIBLE);

        final String items[] = {"男", "女 "};
        // Initial
        final int initial = "G".equals(sexCode) ? 1 : 0;
        // The field and code are set to match the starting row before the wheel is set up. For
        // example, sexCode "G" gives row 1, text 女 and "G", while any other code gives row 0, 男
        // and "B".
        sexEdit.setText(initial == 0 ? "男" : "女");
        sexCode = initial == 0 ? "B" : "G";
        wheelView.setVisibleItems(5);
        wheelView.setAdapter(new ArrayWheelAdapter<String>(items));
        wheelView.addChangingListener(new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {

                // The flag keeps this listener quiet once the birthday picker has taken over the
                // shared wheel. Row 0 maps to "B" and any other row to "G".
                if (pickingSex) {
                    sexEdit.setText(items[newValue]);
                    if (newValue == 0) {
                        sexCode = "B";
                    } else {
                        sexCode = "G";
                    }
                }

            }
        });
        wheelView.setCurrentItem(initial);

        okBTN.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hiding the panel keeps the chosen value in sexEdit and sexCode; nothing is sent
                // until the post button is pressed.
                selectTypeLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Shows the shared panel with year, month and day wheels. Each wheel's listener rebuilds
     * birthdayEdit as year-month-day from the fields, filling any part that is still null from the
     * current calendar.
     */
    public void showBirthdayPicker() {
        pickingBirthday = true;
        pickingSex = false;
        final Calendar c = Calendar.getInstance();

        final WheelView yearWheel = (WheelView) activity.findViewById(R.id.wheelView);
        final WheelView monthWheel = (WheelView) activity.findViewById(R.id.wheelView2);
        final WheelView dayWheel = (WheelView) activity.findViewById(R.id.wheelView3);
        monthWheel.setVisibility(View.VISIBLE);
        dayWheel.setVisibility(View.VISIBLE);
        final LinearLayout selectTypeLayout = (LinearLayout) activity.findViewById(R.id.select_type_layout);
        Button okBTN = (Button) activity.findViewById(R.id.button_type_ok);

        selectTypeLayout.setVisibility(View.VISIBLE);

        // The year list runs from 1980 up to the later of the current year and 2019. For example,
        // in 2024 it has 2024 - 1980 + 1 = 45 entries, "1980" to "2024".
        final String years[] = new String[Math.max(c.get(Calendar.YEAR), 2019) - 1980 + 1];
        for (int i = 0; i < years.length; i++) {
            years[i] = (1980 + i) + "";
        }

        yearWheel.setVisibleItems(5);
        yearWheel.setAdapter(new ArrayWheelAdapter<String>(years));
        // Selects the current year's row and seeds year with it, which replaces any year parsed
        // from the stored birthday.
        for (int i = 0; i < years.length; i++) {
            if (years[i].equals(c.get(Calendar.YEAR) + "")) {
                yearWheel.setCurrentItem(i);
                year = years[i];
            }
        }
        final OnWheelChangedListener yearListener = new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {

                // Gated by pickingBirthday because the sex picker reuses this wheel. Any missing
                // month or day is filled from the calendar before the text is rebuilt.
                if (pickingBirthday) {
                    year = years[newValue];
                    if (month == null) {
                        month = c.get(Calendar.MONTH) + "";
                    }
                    if (day == null) {
                        day = c.get(Calendar.DAY_OF_MONTH) + "";
                    }
                    birthdayEdit.setText(year + "-" + month + "-" + day);
                }
            }
        };
        // Kept in a final variable so the OK handler can remove exactly this listener from the
        // shared wheel.
        yearWheel.addChangingListener(yearListener);

        final String months[] = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"};
        monthWheel.setVisibleItems(5);
        monthWheel.setAdapter(new ArrayWheelAdapter<String>(months));
        monthWheel.addChangingListener(new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // No flag is checked here, because the month and day wheels are shown only by this
                // picker.
                month = months[newValue];
                if (day == null) {
                    day = c.get(Calendar.DAY_OF_MONTH) + "";
                }
                birthdayEdit.setText(year + "-" + month + "-" + day);
            }
        });
        // Calendar months are zero-based, so the matching entry is one below the current month
        for (int i = 0; i < months.length; i++) {
            // For example, in March Calendar.MONTH is 2, which matches months[1], so row 2 ("3")
            // is selected. In January the value 0 matches no entry and the wheel keeps its default
            // row.
            if (months[i].equals(c.get(Calendar.MONTH) + "")) {
                monthWheel.setCurrentItem(i + 1);
            }
        }

        final String days[] = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15",
                "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30", "31"};
        dayWheel.setVisibleItems(5);
        dayWheel.setAdapter(new ArrayWheelAdapter<String>(days));
        dayWheel.addChangingListener(new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // Stores the picked day and fills any missing month or year from the calendar, so
                // the field always shows three parts.
                day = days[newValue];
                if (month == null) {
                    month = c.get(Calendar.MONTH) + "";
                }

                if (year == null) {
                    year = c.get(Calendar.YEAR) + "";
                }
                birthdayEdit.setText(year + "-" + month + "-" + day);
            }
        });
        // The day of month is one-based, so a matching entry's own index is selected; for example,
        // day 15 selects row 14.
        for (int i = 0; i < days.length; i++) {
            if (days[i].equals(c.get(Calendar.DAY_OF_MONTH) + "")) {
                dayWheel.setCurrentItem(i);
            }
        }
        okBTN.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectTypeLayout.setVisibility(View.GONE);
                monthWheel.setVisibility(View.GONE);
                dayWheel.setVisibility(View.GONE);
                // If any part is still unset at close, all three are replaced by calendar values,
                // so the save always has year, month and day.
                if (year == null || month == null || day == null) {
                    year = c.get(Calendar.YEAR) + "";
                    month = c.get(Calendar.MONTH) + "";
                    day = c.get(Calendar.DAY_OF_MONTH) + "";
                    birthdayEdit.setText(year + "-" + month + "-" + day);
                }
                // Removing the year listener stops later scrolls of the shared wheel from
                // rewriting the birthday.
                yearWheel.removeChangingListener(yearListener);
            }
        });
    }

    /**
     * Runs the save off the main thread. The parsed response travels to handleResponse through the
     * jsonObject field, while the returned string is always null.
     */
    private class SaveBabyTask extends AsyncTask<String, Integer, String> {
        private LoadingDialog mDialog;
        JSONObject jsonObject;

        @Override
        protected String doInBackground(String... params) {
            return submitBabyInfo(params);
        }

        @Override
        protected void onPostExecute(String result) {
            handleResponse(result);

        }

        @Override
        protected void onPreExecute() {
            // The loading dialog created here is dismissed first thing in handleResponse.
            mDialog = AppUtils.createLoadingDialog(activity);
        }

        /**
         * Builds the multipart form from UserDataStore's session values and the current form
         * state, all as UTF-8 text parts, and posts it to "EditBaby". If any caught exception
         * occurs, jsonObject stays null.
         */
        protected String submitBabyInfo(String... params) {
            ApiClient client = new ApiClient(activity);
            MultipartEntity reqEntity;
            try {
                reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

                UserDataStore userDataStore = new UserDataStore(activity);
                reqEntity.addPart("userid", new StringBody(userDataStore.getString("uid"), Charset.forName("UTF-8")));
                reqEntity.addPart("sid", new StringBody(userDataStore.getString("sid"), Charset.forName("UTF-8")));
                reqEntity.addPart("code", new StringBody(userDataStore.getString("code"), Charset.forName("UTF-8")));
                reqEntity.addPart("btime",
                        new StringBody(userDataStore.getString("btime"), Charset.forName("UTF-8")));
                reqEntity.addPart("sid", new StringBody(userDataStore.getString("sid"), Charset.forName("UTF-8")));
                reqEntity.addPart("name", new StringBody(nameEdit.getText().toString(), Charset.forName("UTF-8")));
                reqEntity.addPart("sex", new StringBody(sexCode, Charset.forName("UTF-8")));
                reqEntity.addPart("year", new StringBody(year, Charset.forName("UTF-8")));
                reqEntity.addPart("mouth", new StringBody(month, Charset.forName("UTF-8")));
                reqEntity.addPart("day", new StringBody(day, Charset.forName("UTF-8")));
                reqEntity.addPart("note", new StringBody(noteEdit.getText().toString(), Charset.forName("UTF-8")));

                jsonObject = client.postMultipart("EditBaby", reqEntity);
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

        protected void handleResponse(String result) {
            // Dismissing before the null check closes the dialog whether or not a response was
            // parsed.
            AppUtils.dismissLoadingDialog(mDialog);

            // The request failed before any response was parsed
            if (jsonObject == null) {
                return;
            }

            try {
                // An error value of 0 means success. A missing error key throws, and the exception
                // is only logged, so the screen stays open.
                if (jsonObject.getInt("error") == 0) {
                    UserDataStore userDataStore = new UserDataStore(activity);
                    // The sid, uid, code and btime returned by the server are written back to
                    // UserDataStore before the broadcast.
                    userDataStore.putString(jsonObject.optString("sid"), "sid");
                    userDataStore.putString(jsonObject.optString("uid"), "uid");
                    userDataStore.putString(jsonObject.optString("code"), "code");
                    userDataStore.putString(jsonObject.optString("btime"), "btime");
                    Intent intent = new Intent();
                    // Sends a broadcast with action "cn.taldabex.bbsclient" and msg
                    // "userInfoUpdata", then finishes the activity.
                    intent.setAction("cn.taldabex.bbsclient");
                    intent.putExtra("msg", "userInfoUpdata");
                    activity.sendBroadcast(intent);
                    activity.finish();
                } else {
                    AppUtils.showMessageDialog(activity, jsonObject.getString("msg"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Splits a dash-separated date into year, month and day. For example, "2015-6-1" gives "2015",
     * "6" and "1", while a string without exactly three parts, such as "2015-6", gives "0000",
     * "00" and "00".
     */
    public void parseBirthday(String birthday) {
        String[] everyNamber = birthday.split("\\-");
        if (everyNamber.length != 3) {
            year = "0000";
            month = "00";
            day = "00";
        } else {
            year = everyNamber[0];
            month = everyNamber[1];
            day = everyNamber[2];
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

}
