/*
 * Drives the login screen: the login button checks the phone number and password in a fixed order,
 * writes them into the shared login JSON held by MyApplication and hands off to LoadingActivity,
 * while the register link opens RegActivity. The forgot-password link asks for confirmation, then
 * forget() posts the phone number on a background thread, and forgetHandler turns the server's
 * "err" code into a dialog. A countdown TimerTask reports once per second through countdownHandler
 * to relabel the link. The type flag, timer and thread are shared across these paths, and type
 * stays false from the moment the dialog opens until it is cancelled or the countdown ends.
 */
package solrovan.com.tab2.Reg;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Selection;
import android.text.Spannable;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import solrovan.com.tab2.LoadingActivity;
import solrovan.com.tab2.MyApplication;
import solrovan.com.tab2.Post;
import solrovan.com.tab2.R;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity{
    private int height,width;
    /**
     * Starts as an idle Timer so cancel() in onDestroy and the click handler never meets null; a
     * cancelled Timer cannot schedule again, so a fresh one is created for every countdown.
     */
    private Timer timer=new Timer();
    /**
     * True when no forgot-password dialog or countdown is running; only then does a valid tap on
     * the link open the confirmation dialog.
     */
    private boolean type=true;
    private int uid=0;
    /**
     * An unstarted placeholder, so onDestroy and onKeyDown can interrupt it even if forget() has
     * never run.
     */
    private Thread thread= new Thread();
    /**
     * Created with the activity on the main thread, so the Timer thread can update the link text
     * through it. Values 60 down to 2 show a seconds-until-retry label, and the final value 1
     * restores the original link text.
     */
    Handler countdownHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what==1){
                forget.setText("忘记密码");
            }else {
                forget.setText(String.valueOf(msg.what)+"秒后重新获取");
            }
        }
    };
    /**
     * Maps the server's err code to a dialog: 0 means the account does not exist, 3 means the new
     * password was sent, and anything else, including the -1 sent on an unreadable response, is
     * shown as a failure. The error line is cleared first.
     */
    Handler forgetHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            TextView err = (TextView) findViewById(R.id.login_err);
            err.setText("");
                switch (msg.what){
                    case 0:
                        new AlertDialog.Builder(LoginActivity.this).setTitle("忘记密码").setMessage("账号不存在！").setPositiveButton("确定",null).show();
                        break;
                    case 3:
                        new AlertDialog.Builder(LoginActivity.this).setTitle("忘记密码").setMessage("发送成功！").setPositiveButton("确定",null).show();
                        break;
                    default :
                        new AlertDialog.Builder(LoginActivity.this).setTitle("忘记密码").setMessage("发送失败！").setPositiveButton("确定",null).show();
                        break;
                }
        }
    };
    private TextView forget;
    private String[] usernames;
    private JSONArray json;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        height = metric.heightPixels;
        width = metric.widthPixels;
        view();

        ImageView login = (ImageView) findViewById(R.id.login);

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText loginname = (EditText) findViewById(R.id.edit_loginname);
                // Spaces are stripped from the username only; the password is checked exactly as
                // typed.
                String loginnametext = loginname.getText().toString().replace(" ","");
                final EditText password = (EditText) findViewById(R.id.edit_password);
                String passwrodtext = password.getText().toString();
                TextView err = (TextView) findViewById(R.id.login_err);
                err.setText("");
                // The checks run as empty username, empty password, username format, password
                // format, and only the first one that fails writes its message, so at most one
                // error line appears.
                if (loginnametext.length()<=0){
                    err.setText(err.getText().toString()+"用户名不能为空\n");
                }else{
                    if (passwrodtext.length()<=0){
                        err.setText(err.getText().toString()+"密码不能为空\n");
                    }else{
                        if (!isMobileNO(loginnametext)){
                            err.setText(err.getText().toString()+"用户名不符合格式\n");
                        }else{
                            if (!isPassword(passwrodtext)){
                                err.setText(err.getText().toString()+"密码不符合格式\n");
                            }else {
                                try {
                                    // The credentials go into the shared object from
                                    // MyApplication, and the name "Login" is set, rather than
                                    // being passed in the Intent.
                                    JSONObject json = MyApplication.getLogininfo();
                                    json.put("username",loginnametext);
                                    json.put("password",passwrodtext);
                                    MyApplication.setName("Login");
                                    Intent intent = new Intent(LoginActivity.this,
                                            LoadingActivity.class);
                                    startActivity(intent);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                    }
                }
            }
        });
        // Pre-fills the username with the last entry of the stored user list and moves the cursor
        // to its end; a null list leaves the field empty.
        json = MyApplication.getUsers();
        if (json!=null){
            EditText loginname = (EditText) findViewById(R.id.edit_loginname);
            try {
                loginname.setText(json.getString(json.length()-1));
                CharSequence text = loginname.getText();
                if (text instanceof Spannable) {
                    Spannable spanText = (Spannable) text;
                    Selection.setSelection(spanText, text.length());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        forget = (TextView) findViewById(R.id.forget_password);
        forget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Post.isNetworkAvailable(LoginActivity.this)) {
                    // While idle, any leftover timer is cancelled before a new request can start.
                    if (type) timer.cancel();
                    final EditText loginname = (EditText) findViewById(R.id.edit_loginname);
                    // The number is used as typed here, without the space stripping that the login
                    // button applies.
                    String loginnametext = loginname.getText().toString();
                    if (!isMobileNO(loginnametext)) {
                        TextView err = (TextView) findViewById(R.id.login_err);
                        err.setText("");
                        err.setText(err.getText().toString() + "手机号不符合格式\n");
                    } else {
                        // type is cleared before the dialog shows, so repeated taps open only one
                        // dialog; the cancel button and dismissing the dialog both set it back.
                        // The negative button carries the confirm label and is the one that sends.
                        if (type) {
                            type = false;
                            new AlertDialog.Builder(LoginActivity.this).setTitle("忘记密码").setMessage("新密码将发送到手机上，点击‘确认’发送").setNegativeButton("确定",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            forget();
                                            timer = new Timer();
                                            // The countdown starts at once (delay 0) and ticks
                                            // every 1000 ms, whatever the outcome of the request.
                                            timer.schedule(new countdown(), 0, 1000);
                                        }
                                    }
                            ).setPositiveButton("取消",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            type = true;
                                        }
                                    }
                            ).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    type = true;
                                }
                            }).show();
                        }
                    }
                }else{
                    Toast.makeText(getApplicationContext(),"当前没有网络",Toast.LENGTH_SHORT).show();
                }
            }
        });
        TextView reg = (TextView) findViewById(R.id.reg);
        reg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this,
                        RegActivity.class);
                startActivity(intent);

            }
        });
    }

    /**
     * Builds a new request thread on each call and starts it only when a network is available.
     * Otherwise a toast is shown and the thread stays unstarted, while type remains false until
     * the already-started countdown ends.
     */
    private void forget() {
        thread=new Thread(){
            @Override
            public void run() {
                EditText loginname = (EditText) findViewById(R.id.edit_loginname);
                String url;
                url = MyApplication.getUrl()+"forget_password.php";
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                // The phone number is sent as the single form field "phone" to forget_password.php
                // under the base URL from MyApplication.
                params.add(new BasicNameValuePair("phone",loginname.getText().toString()));
                JSONObject json = null;
                try {
                    // A response that isn't JSON or has no "err" is shown as a failure.
                    json = new JSONObject(Post.dopost(url, params));
                    Message message = new Message();
                    message.what = json.getInt("err");
                    // The result goes back through forgetHandler because the dialogs must be shown
                    // from the main thread.
                    forgetHandler.sendMessage(message);
                } catch (JSONException e) {
                    e.printStackTrace();
                    forgetHandler.sendEmptyMessage(-1);
                }

            }
        };
        if (Post.isNetworkAvailable(LoginActivity.this)){
            thread.start();
        }else{
            Toast.makeText(getApplicationContext(),"当前没有网络",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the stored user names newest first by walking the array from the last index down,
     * each as a one-entry map under "title"; it also refreshes the json field. For [a, b, c] it
     * yields c, b, a. An element that cannot be read still adds an empty map.
     */
    private List<Map<String, Object>> getmuen() {
        List<Map<String, Object>> list_muen = new ArrayList<Map<String, Object>>();
        json = MyApplication.getUsers();
        for (int i = json.length()-1; i>=0; i--) {
            Map<String, Object> map = new HashMap<String, Object>();
            try {
                map.put("title",json.get(i).toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            list_muen.add(map);
        }
        return list_muen;
    }

    /**
     * Places the register and forgot links on either side of the screen centre using integer steps
     * of width/320. For a width of 720: 720/320 = 2, and 2 × 13 = 26, so register sits at 360 −
     * 182 = 178 and forgot at 360 + 26 = 386.
     */
    private void view(){
        TextView reg = (TextView) findViewById(R.id.reg);
        RelativeLayout.LayoutParams regParams = (RelativeLayout.LayoutParams) reg
                .getLayoutParams();
        regParams.leftMargin = width / 2 - width / 320 * 13 * 7;
        reg.setLayoutParams(regParams);

        TextView forget = (TextView) findViewById(R.id.forget_password);
        RelativeLayout.LayoutParams forgetParams = (RelativeLayout.LayoutParams) forget
                .getLayoutParams();
        forgetParams.leftMargin = width / 2 + width / 320 * 13;
        forget.setLayoutParams(forgetParams);


    }

    /**
     * Accepts exactly 11 digits: a 1, then 3, 4, 5, 7 or 8, then nine more digits. For example,
     * 13812345678 passes and 12812345678 fails.
     */
    public static boolean isMobileNO(String mobiles) {
        Pattern p = Pattern.compile("^[1][3-57-8]\\d{9}$");
        Matcher m = p.matcher(mobiles);
        return m.matches();
    }

    /**
     * Requires at least six characters, each a letter, digit or underscore. "abc12_" passes, "abc
     * 12" fails on the space, and "abc12" is too short.
     */
    public static boolean isPassword(String password) {
        Pattern p = Pattern.compile("^\\w{6,}$");
        Matcher m = p.matcher(password);
        return m.matches();
    }

    // Counts down from 60 once per second before the password can be requested again
    private class countdown extends TimerTask {
        /**
         * Each tick sends i and then decrements it, so messages 60 down to 1 are sent. After 1 is
         * sent, i reaches 0, the timer is cancelled and type becomes true again, about 60 seconds
         * after the start.
         */
        private int i=60;
        @Override
        public void run() {
            System.out.println(i);
            Message message = new Message();
            message.what=i;
            countdownHandler.sendMessage(message);
            i--;
            if (i==0){
                timer.cancel();
                type =true;
            }
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the countdown so it stops posting to countdownHandler, and interrupts the
        // request thread.
        timer.cancel();
        thread.interrupt();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isback = false;
        // Back is consumed rather than closing only this screen. On API levels above 7 the home
        // screen is launched and the process exits; on older levels restartPackage is asked to end
        // the app's package.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startMain);
                System.exit(0);
                thread.interrupt();
            } else {
                ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                am.restartPackage(getPackageName());
            }
            isback = true;
        } else {
            isback = super.onKeyDown(keyCode, event);
        }
        return isback;
    }
}
