/*
 * Shows the signed-in user's profile from shared application state and lets the user edit and
 * submit it. user_init fills the views from the "user" object, and the modify, cancel and confirm
 * buttons switch the fields between read-only and editable. On confirm, the input is checked,
 * written into the shared modify_user object, and LoadingActivity is opened while a Timer polls a
 * shared flag every 100 ms; once the flag is true, userHandler reloads the fields. The birthday
 * field opens a date picker whose chosen date is kept in mYear, mMonth and mDay.
 */
package solrovan.com.tab2.Me;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import solrovan.com.tab2.LoadingActivity;
import solrovan.com.tab2.MyApplication;
import solrovan.com.tab2.Post;
import solrovan.com.tab2.R;

import org.json.JSONException;
import org.json.JSONObject;

public class InformationActivity extends Activity{
    private EditText title;
    private TextView phoneno;
    private EditText qq;
    private EditText email;
    private RadioButton man;
    private RadioButton women;
    /**
     * Label text of the checked sex radio button; set by user_init and by the radio group
     * listener, and sent as us_sex on confirm.
     */
    private String sex;
    private ImageView face;
    private ImageButton modify;
    private ImageButton cancel;
    private ImageButton determine;
    /**
     * User object last read from the shared intent message by user_init.
     */
    private JSONObject userinfo;
    /**
     * A new polling timer is created on each confirm; userTimer cancels it once the shared user
     * flag is set.
     */
    private Timer timer;
    /**
     * Receives the message posted by userTimer and runs on the thread that created the activity,
     * so the view updates in user_init happen there rather than on the Timer thread; it then sets
     * the shared information flag.
     */
    Handler userHandler = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            user_init();
            MyApplication.setInfor_type(true);
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);
        email = (EditText) findViewById(R.id.edit_me_email);
        qq = (EditText) findViewById(R.id.edit_me_qq);

        // Button widths come from the screen width minus 134 px: on a 1080 px wide screen modify
        // gets 946 px and cancel and confirm get 473 px each, so the two half buttons together
        // span the same 946 px as modify.
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        int width = metric.widthPixels;
        modify = (ImageButton) findViewById(R.id.img_modify);
        RelativeLayout.LayoutParams modify_paras = (RelativeLayout.LayoutParams) modify.getLayoutParams();
        modify_paras.width = width - 134;
        modify.setLayoutParams(modify_paras);
        cancel = (ImageButton) findViewById(R.id.img_cancel);
        RelativeLayout.LayoutParams cancel_paras = (RelativeLayout.LayoutParams) cancel.getLayoutParams();
        cancel_paras.width = (width / 2) - 67;
        cancel.setLayoutParams(cancel_paras);
        determine = (ImageButton) findViewById(R.id.img_determine);
        RelativeLayout.LayoutParams determine_paras = (RelativeLayout.LayoutParams) determine.getLayoutParams();
        determine_paras.width = (width / 2) - 67;
        determine.setLayoutParams(determine_paras);

        man = (RadioButton) findViewById(R.id.radio_sex_1);
        women = (RadioButton) findViewById(R.id.radio_sex_0);
        // showDate must be bound before user_init runs, because user_init sets its listener and
        // text.
        showDate = (EditText) findViewById(R.id.edit_me_birthday);
        title = (EditText) findViewById(R.id.edit_me_title);
        phoneno = (TextView) findViewById(R.id.me_phone_no);
        // Fills the fields once at start, using every view looked up above.
        user_init();
        RadioGroup radio = (RadioGroup) findViewById(R.id.radioGroup);
        // Keeps sex in step with the user's choice, using the button's label text rather than its
        // id.
        radio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton rb = (RadioButton) findViewById(checkedId);
                sex = rb.getText().toString();
                System.out.println(checkedId);
            }
        });
        // Enters edit mode: hides modify, enables the editable fields and shows cancel and confirm
        // in its place. The phone number view stays read-only.
        modify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modify.setVisibility(View.GONE);
                title.setEnabled(true);
                showDate.setEnabled(true);
                email.setEnabled(true);
                qq.setEnabled(true);
                man.setEnabled(true);
                women.setEnabled(true);
                cancel.setVisibility(View.VISIBLE);
                determine.setVisibility(View.VISIBLE);
            }
        });
        // Leaves edit mode by reloading the stored user data, which discards unsaved edits, then
        // restores the read-only state.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                user_init();
                modify.setVisibility(View.VISIBLE);
                title.setEnabled(false);
                showDate.setEnabled(false);
                email.setEnabled(false);
                qq.setEnabled(false);
                man.setEnabled(false);
                women.setEnabled(false);
                cancel.setVisibility(View.GONE);
                determine.setVisibility(View.GONE);
            }
        });
        // Validates, saves and submits the edits. Each failed check appends a line to the error
        // view, so several problems can show at once.
        determine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Post.isNetworkAvailable(InformationActivity.this)) {
                    TextView err = (TextView)findViewById(R.id.text_err);
                    // Cleared first so the checks below start from an empty message.
                    err.setText("");
                    String text_title = title.getText().toString();
                    // Nicknames longer than 10 characters are rejected; an empty nickname passes.
                    if (text_title.length() > 10) {
                        err.setText(err.getText().toString() + "\n昵称过长");
                    }
                    String emailRegex = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
                    String text_email = email.getText().toString();
                    // Email and QQ are optional: empty values skip their checks.
                    if (text_email.length() > 0) {
                        Pattern p = Pattern.compile(emailRegex);
                        Matcher m = p.matcher(text_email);
                        if (!m.matches()) {
                            err.setText(err.getText().toString() + "\n邮箱格式不对");
                        }
                    }
                    String text_qq = qq.getText().toString();
                    if (text_qq.length() > 0) {
                        if (!isNumeric(text_qq)) {
                            err.setText(err.getText().toString() + "\nqq号格式不对");
                        }
                    }
                    if (err.getText().toString() == "") {
                        // Copies the edited values into the shared modify_user object. The
                        // birthday is taken as displayed, in year-month-day form when it was set
                        // from the picker.
                        JSONObject modify_user = MyApplication.getModify_user();
                        try {
                            modify_user.put("us_alias", text_title);
                            modify_user.put("us_qq", text_qq);
                            modify_user.put("us_sex", sex);
                            modify_user.put("us_email", text_email);
                            modify_user.put("us_brith", showDate.getText().toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Returns to read-only mode before the request is made.
                        modify.setVisibility(View.VISIBLE);
                        title.setEnabled(false);
                        showDate.setEnabled(false);
                        email.setEnabled(false);
                        qq.setEnabled(false);
                        man.setEnabled(false);
                        women.setEnabled(false);
                        cancel.setVisibility(View.GONE);
                        determine.setVisibility(View.GONE);
                        // Names the pending request and clears the shared user flag, so userTimer
                        // waits until the flag is set true again before reloading.
                        MyApplication.setName("modify_user");
                        MyApplication.setUser_type(false);
                        // Polls every 100 ms starting at once, while LoadingActivity is opened on
                        // top.
                        timer = new Timer();
                        timer.schedule(new userTimer(), 0, 100);
                        Intent intent = new Intent(InformationActivity.this, LoadingActivity.class);
                        startActivity(intent);
                    }
                }else{
                    // Without a network nothing is validated or saved; only a short notice is
                    // shown.
                    Toast.makeText(getApplicationContext(), "当前没有网络", Toast.LENGTH_SHORT).show();
                }
            }
        });


        ImageButton back = (ImageButton) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the shared information flag on leaving, as userHandler does after a save.
                MyApplication.setInfor_type(true);
                InformationActivity.this.finish();
            }
        });
    }

    /**
     * Reads the user object from the shared intent message and copies its fields into the views;
     * fields whose value reads as the text null are shown empty. A JSONException, for example from
     * a missing key, is printed and stops the filling at that point, leaving later fields
     * unchanged.
     */
    private void user_init() {
        JSONObject intent_msg = MyApplication.getIntent_msg();
        try {
            userinfo = (JSONObject) intent_msg.get("user");
            // add_time writes today's date into the birthday field and sets its click listener;
            // the birthday branch below then replaces that text.
            add_time();
            if (userinfo.getString("us_alias" ) == "null") {
                title.setText("");
            }else {
                title.setText(userinfo.getString("us_alias"));
            }
            // The login name goes into a plain text view, which the edit buttons never enable.
            phoneno.setText(userinfo.getString("us_loginname"));

            if (userinfo.getString("us_brith") == "null") {
                showDate.setText("");
            }else {
                showDate.setText(userinfo.getString("us_brith"));
            }
            if(userinfo.getString("us_email") == "null"){
                email.setText("");
            }else {
                email.setText(userinfo.getString("us_email"));
            }
            if (userinfo.getString("us_qq") == "null") {
                qq.setText("");
            }else {
                qq.setText(userinfo.getString("us_qq"));
            }
            String sex = userinfo.getString("us_sex");
            // Only the value 女 selects the women button; any other value selects man.
            switch (sex){
                case "女":
                    women.setChecked(true);
                    break;
                default:
                    man.setChecked(true);
                    break;
            }
            // The local variable sex shadows the field, so the field is set through this; it takes
            // the label of whichever button ended up checked.
            if (man.isChecked() == true) {
                this.sex = man.getText().toString();
            }else {
                this.sex = women.getText().toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private EditText showDate = null;
    private Button pickDate = null;
    /**
     * Id passed to showDialog; onCreateDialog ignores the id and always builds a date picker.
     */
    private static final int DATE_DIALOG_ID = 1;
    /**
     * Year, zero-based month and day shown in the birthday field and used to seed the picker.
     */
    private int mYear;
    private int mMonth;
    private int mDay;

    /**
     * Attaches the picker listener to the birthday field and loads today's date; setDateTime reads
     * the calendar again and displays it.
     */
    private void add_time() {
        initializeViews();
        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        setDateTime();
    }

    /**
     * Opens the managed date dialog; the click listener reaches it through a message rather than
     * calling showDialog directly.
     */
    Handler dateandtimeHandler = new Handler(){
        public void handleMessage(Message msg) {
            showDialog(DATE_DIALOG_ID);
        }
    };

    /**
     * Each call replaces the birthday field's click listener, so repeated user_init calls still
     * leave a single listener.
     */
    private void initializeViews() {
        showDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Message msg = new Message();
                dateandtimeHandler.sendMessage(msg);
            }
        });
    }

    // 获取当前时间
    private void setDateTime() {
        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);

        updateDateDisplay();
    }

    private void updateDateDisplay() {
        // Formats as year-month-day with a two-digit month and day. Calendar months are
        // zero-based, so month index 2 and day 5 display as YYYY-03-05.
        showDate.setText(new StringBuilder().append(mYear).append("-")
                .append((mMonth + 1) < 10 ? "0" + (mMonth + 1) : (mMonth + 1))
                .append("-").append((mDay < 10) ? "0" + mDay : mDay));

    }

    /**
     * Stores the picked date and shows it in the birthday field.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
            mYear = year;
            mMonth = monthOfYear;
            mDay = dayOfMonth;
            updateDateDisplay();
        }
    };

    @Override
    protected Dialog onCreateDialog(int id) {
        return new DatePickerDialog(this, mDateSetListener, mYear,
                mMonth, mDay);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        ((DatePickerDialog) dialog).updateDate(mYear, mMonth, mDay);
    }

    /**
     * Returns true when every character is a digit from 0 to 9: 12345 gives true and 12a45 gives
     * false. Because the pattern allows zero digits, an empty string gives true; the caller checks
     * only non-empty input.
     */
    public boolean isNumeric(String str){
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        if( !isNum.matches() ){
            return false;
        }
        return true;
    }

    /**
     * Runs on the Timer's background thread every 100 ms. Once the shared user flag is true, it
     * stops the timer and hands control to userHandler; until then each tick does nothing.
     */
    private class userTimer extends TimerTask {
        public void run() {
            if (MyApplication.isUser_type()) {
                timer.cancel();
                userHandler.sendMessage(new Message());
            }
        }
    }
}
