/*
 * Registers a new account from a phone number, a password and a six-digit verification code
 * fetched from the server. Tapping the code button posts the phone number to yzm.php on a
 * background thread, stores the returned code in save_yzm and blocks new requests for about a
 * minute through yzmTimer. Submitting validates every field locally, writes the login name and
 * password into MyApplication's reginfo object and opens LoadingActivity. Meanwhile regtimer polls
 * MyApplication.isRegType() every 100 ms. When that flag turns true, regHandler reads the "doreg"
 * result from MyApplication's intent message, shows one dialog per error code, and on success logs
 * in and opens MainActivity.
 */
package solrovan.com.tab2.Reg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import solrovan.com.tab2.Data;
import solrovan.com.tab2.LoadingActivity;
import solrovan.com.tab2.MainActivity;
import solrovan.com.tab2.MyApplication;
import solrovan.com.tab2.Post;
import solrovan.com.tab2.R;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegActivity extends Activity {
    private EditText phone;
    private EditText password, repassword, yzm;
    private TextView err;
    private int height;
    private int width;
    /**
     * Last code returned by the server; a submit passes the code check only when the typed code is
     * six characters long and equals this value.
     */
    private String save_yzm = "";
    /**
     * Polls for the registration result; each submit cancels it and builds a new one because a
     * cancelled Timer cannot take further tasks.
     */
    private Timer timer = new Timer();
    /**
     * Counts down the resend lockout; stays null until a code request succeeds, which is why
     * onDestroy checks it before cancelling.
     */
    private Timer yzm_tiemr;
    /**
     * True while a new code may be requested; set false when a code arrives and back to true by
     * yzmTimer after the countdown.
     */
    private boolean yzm_type = true;
    /**
     * Starts as an unstarted Thread so onDestroy can call interrupt on it without a null check
     * even if no code was ever requested.
     */
    private Thread thread = new Thread();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg);
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        height = metric.heightPixels;   // 屏幕高度（像素）
        width = metric.widthPixels;
        ImageButton back = (ImageButton) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        phone = (EditText) findViewById(R.id.edit_loginname);
        password = (EditText) findViewById(R.id.edit_password);
        repassword = (EditText) findViewById(R.id.edit_repassword);
        err = (TextView) findViewById(R.id.login_err);
        yzm = (EditText) findViewById(R.id.edit_yzm);
        ImageView submit = (ImageView) findViewById(R.id.sub_reg);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Post.isNetworkAvailable(RegActivity.this)) {
                    // Clears the message first, so each tap shows only the message of the first
                    // check that fails, even though every branch appends to the current text.
                    err.setText("");
                    if (phone.getText().toString().length() <= 0) {
                        err.setText(err.getText().toString() + "用户名不能为空!");
                    } else if (password.getText().toString().length() <= 0) {
                        err.setText(err.getText().toString() + "密码不能为空!");
                    } else if (repassword.getText().toString().length() <= 0) {
                        err.setText(err.getText().toString() + "密码不能为空!");
                    } else if (!isMobileNO(phone.getText().toString())) {
                        err.setText(err.getText().toString() + "用户名不符合格式!");
                    } else if (!password.getText().toString().equals(repassword.getText().toString())) {
                        err.setText(err.getText().toString() + "二次密码不一样!");
                    } else if (!isPassword(password.getText().toString())) {
                        err.setText(err.getText().toString() + "密码不符合格式!");
                    } else if (yzm.getText().toString().length() == 6 && yzm.getText().toString().equals(save_yzm)) {
                        // Marks the request as "doreg", the same key regHandler later reads from
                        // MyApplication.getIntent_msg().
                        MyApplication.setName("doreg");
                        // Fills the object returned by getReginfo() in place; a JSONException from
                        // put is only printed and the flow continues.
                        final JSONObject reginfo = MyApplication.getReginfo();
                        try {
                            reginfo.put("us_loginname", phone.getText().toString());
                            reginfo.put("us_password", password.getText().toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Restarts polling every 100 ms with no initial delay; regtimer sends one
                        // message and stops once MyApplication.isRegType() is true.
                        timer.cancel();
                        timer = new Timer();
                        timer.schedule(new regtimer(), 0, 100);
                        // Clears the result flag before LoadingActivity opens so polling waits for
                        // it to turn true again.
                        MyApplication.setRegType(false);
                        Intent intent = new Intent(RegActivity.this, LoadingActivity.class);
                        startActivity(intent);
                    } else {
                        err.setText(err.getText().toString() + "验证码不正确！");
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "当前没有网络", Toast.LENGTH_SHORT).show();
                }
            }
        });
        Button click_yzm = (Button) findViewById(R.id.click_yzm);
        click_yzm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Post.isNetworkAvailable(RegActivity.this)) {
                    // A code is requested only for a number that passes isMobileNO; otherwise a
                    // dialog reports a wrong number.
                    if (isMobileNO(phone.getText().toString())) {
                        if (yzm_type) {
                            new AlertDialog.Builder(RegActivity.this)
                                    .setTitle("验证码")
                                    .setMessage("向您的手机发送验证码")
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Runs the request off the UI thread; the reply must
                                            // be JSON with a "yzm" key, and a parse failure is
                                            // only printed, leaving yzm_type true so the user can
                                            // ask again.
                                            thread = new Thread() {
                                                public void run() {
                                                    String url = MyApplication.getUrl() + "yzm.php";
                                                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                                                    params.add(new BasicNameValuePair("phone", phone.getText().toString()));
                                                    try {
                                                        JSONObject json = new JSONObject(Post.dopost(url, params));
                                                        save_yzm = json.get("yzm").toString();
                                                        yzm_type = false;
                                                        // Sixty-tick countdown at one-second intervals
                                                        // starting at once, so yzm_type returns to true
                                                        // after about 59 seconds.
                                                        yzm_tiemr = new Timer();
                                                        yzm_tiemr.schedule(new yzmTimer(), 0, 1000);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            };
                                            // Network is checked again when the dialog is
                                            // confirmed; without a connection the thread is built
                                            // but never started.
                                            if (Post.isNetworkAvailable(RegActivity.this)) {
                                                thread.start();
                                            } else {
                                                Toast.makeText(getApplicationContext(), "当前没有网络", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    })
                                    .setNegativeButton("取消", null)
                                    .show();
                        } else {
                            new AlertDialog.Builder(RegActivity.this)
                                    .setTitle("验证码")
                                    .setMessage("不要频繁操作！！")
                                    .setPositiveButton("确定", null)
                                    .show();
                        }
                    } else {
                        new AlertDialog.Builder(RegActivity.this)
                                .setTitle("验证码")
                                .setMessage("手机号码不正确！！！")
                                .setPositiveButton("确定", null)
                                .show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "当前没有网络", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    // 验证手机号码的正则表达式
    public static boolean isMobileNO(String mobiles) {
        // Accepts exactly 11 digits: one of the listed three-digit prefixes (13x, 14x, 15x, 17x,
        // 18x with the allowed third digits) followed by eight digits. A number starting 154 fails
        // because the 15 branch excludes 4, and a ten-digit number fails the \d{8} tail. The
        // pattern is compiled on every call.
        Pattern p = Pattern.compile("^((13[0-9])|(15[^4,\\D])|(18[05-9])|(14[57])|(17[0678]))\\d{8}$");
        Matcher m = p.matcher(mobiles);
        return m.matches();
    }

    // 密码的正则表达式
    public static boolean isPassword(String password) {
        // Requires six or more word characters (letters, digits or underscore) with no upper
        // limit: "abc_12" matches, "abc12" is too short and "abc-123" fails on the hyphen.
        Pattern p = Pattern.compile("^\\w{6,}$");
        Matcher m = p.matcher(password);
        return m.matches();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels both timers and interrupts the last code-request thread when the activity is
        // destroyed.
        timer.cancel();
        if (yzm_tiemr != null)
            yzm_tiemr.cancel();
        thread.interrupt();
    }

    /**
     * Resets each MyApplication global listed below to zero, false, null or a fresh empty JSON
     * object or array; called only from the success dialog, just before Data.login records the new
     * user.
     */
    private void init() {
        MyApplication.setSort(0);
        MyApplication.setIndex(0);
        MyApplication.setStart(false);
        MyApplication.setNum(0);
        MyApplication.setN(null);
        MyApplication.setNetType(false);
        MyApplication.setRegType(false);
        MyApplication.setCarno_json(false);
        MyApplication.setData_type(false);
        MyApplication.setAdd_type(false);
        MyApplication.setDate_null(false);
        MyApplication.setQuery_type(false);
        MyApplication.setUser_type(false);
        MyApplication.setPasswrod_type(false);
        MyApplication.setParking(new JSONArray());
        MyApplication.setCarnoInfo(null);
        MyApplication.setName(null);
        MyApplication.setDids(null);
        MyApplication.setIntent_msg(new JSONObject());
        MyApplication.setUser(new JSONObject());
        MyApplication.setModify_user(new JSONObject());
        MyApplication.setPassword(new JSONObject());
        MyApplication.setRankinfo(new JSONObject());
        MyApplication.setReginfo(new JSONObject());
        MyApplication.setPhone_text(null);
        MyApplication.setSer_text(null);
        MyApplication.setCarno_text(null);
        MyApplication.setDid(null);
        MyApplication.setDate(null);
        MyApplication.setFace(null);
        MyApplication.setJson(null);
        MyApplication.setLogininfo(new JSONObject());
        MyApplication.setUsers(new JSONArray());
        MyApplication.setRili_day(new JSONObject());
        MyApplication.setRili_type(false);
    }

    /**
     * Created with the default constructor during activity construction on the main thread, so
     * messages sent from the regtimer thread are handled on that thread, where dialogs can be
     * shown. The message carries no data; the result comes from the "doreg" object in
     * MyApplication.getIntent_msg().
     */
    Handler regHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                final JSONObject reginfo = MyApplication.getIntent_msg().getJSONObject("doreg");
                // Codes 0 to 4 each show an error dialog and leave the user on this screen, and 5
                // is success. Any other value shows nothing, and a missing key or non-integer err
                // ends in the catch below.
                switch (reginfo.getInt("err")) {
                    case 0:
                        new AlertDialog.Builder(RegActivity.this)
                                .setTitle("注册")
                                .setMessage("用户名为空")
                                .setPositiveButton("确定", null)
                                .show();
                        break;
                    case 1:
                        new AlertDialog.Builder(RegActivity.this)
                                .setTitle("注册")
                                .setMessage("用户名格式不对")
                                .setPositiveButton("确定", null)
                                .show();
                        break;
                    case 2:
                        new AlertDialog.Builder(RegActivity.this)
                                .setTitle("注册")
                                .setMessage("用户名已经存在")
                                .setPositiveButton("确定", null)
                                .show();
                        break;
                    case 3:
                        new AlertDialog.Builder(RegActivity.this)
                                .setTitle("注册")
                                .setMessage("密码为空")
                                .setPositiveButton("确定", null)
                                .show();
                        break;
                    case 4:
                        new AlertDialog.Builder(RegActivity.this)
                                .setTitle("注册")
                                .setMessage("注册失败")
                                .setPositiveButton("确定", null)
                                .show();
                        break;
                    case 5:
                        new AlertDialog.Builder(RegActivity.this)
                                .setTitle("注册")
                                .setMessage("注册成功")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                        // Login time in the device's local time zone, as
                                        // year-month-day then hours:minutes:seconds on a 24-hour
                                        // clock.
                                        SimpleDateFormat sDateFormat   =   new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        String   date   =   sDateFormat.format(new Date());
                                        try {
                                            // Globals are reset first, then Data.login receives
                                            // the new user id, login name, the "true" flag and the
                                            // time, and MainActivity replaces this screen. If id
                                            // or us_loginname is missing, the JSONException skips
                                            // navigation and the dialog simply closes.
                                            init();
                                            Data.login(getApplicationContext(), reginfo.getInt("id"), reginfo.getString("us_loginname"), "true", date);
                                            // 注册成功
                                            Intent intent = new Intent(RegActivity.this, MainActivity.class);
                                            startActivity(intent);
                                            finish();
                                        }catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                })
                                .show();
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Polls the flag on the Timer's own thread; cancelling the outer timer from inside the task
     * stops further runs, so regHandler gets one message per submit.
     */
    private class regtimer extends TimerTask {
        @Override
        public void run() {
            if (MyApplication.isRegType()) {
                regHandler.sendMessage(new Message());
                timer.cancel();
            }
        }
    }

    /**
     * Each instance counts its own ticks down from 60; running once a second from the first tick,
     * the 60th run brings i to 0, re-enables code requests and cancels yzm_tiemr.
     */
    private class yzmTimer extends TimerTask {
        private int i = 60;

        @Override
        public void run() {
            i--;
            if (i == 0) {
                yzm_type = true;
                yzm_tiemr.cancel();
            }
        }
    }
}
