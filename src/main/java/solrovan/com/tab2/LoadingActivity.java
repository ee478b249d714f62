/*
 * Loading screen that runs one server request, chosen by MyApplication.getName(), stores the
 * response in MyApplication's shared state and then closes itself or opens the next screen.
 * onCreate starts no request: each connectivity broadcast calls wifi(), which either shows a
 * tap-to-retry prompt or starts the request on a worker thread kept in newThread. Before posting,
 * the request workers arm a time_tiemr watchdog that, once num seconds pass, interrupts newThread
 * and shows the retry prompt; a worker cancels its watchdog when its post returns. Results reach
 * the UI thread through the Handler fields, which show dialogs with retry or close buttons. Most
 * requests instead put the response into MyApplication.getIntent_msg(), set a flag in
 * MyApplication and finish.
 */
package solrovan.com.tab2;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import solrovan.com.tab2.Me.RankingActivity;
import solrovan.com.tab2.Rili.RiliActivity;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//统一加载界面类，用来向服务器获取数据
public class LoadingActivity extends Activity {
    /**
     * Watchdog of the latest request, cancelled in onDestroy. Each request stores its own watchdog
     * here and cancels that one, not this field, when its post returns, so concurrent requests
     * leave each other's watchdogs alone. Timer(true) runs on a daemon thread.
     */
    private Timer timer;
    /**
     * Read from MyApplication.getUser_2() in onCreate. It stays null when the screen opens for
     * "Login" or when reading "uid" throws, and wifi() relies on that null to skip userinfo() and
     * rankinfo().
     */
    private String uid;
    private TextView text_msg;//加载界面提示信息
    private GifView gifView;
    /**
     * Counts network checks that found a connection. userinfo() and rankinfo() run only while it
     * is 0 and a user is logged in, and the retry listeners put it back to 0 only from 1.
     */
    private int i = 0;

    /**
     * Always holds the most recently started worker, because every request method replaces it
     * before calling start(). onStop, wifi(), the watchdog and the back key therefore interrupt
     * only that latest thread. The initial unstarted Thread makes an early interrupt() harmless.
     */
    private Thread newThread = new Thread();//用来执行多线程任务
    /**
     * Timeout threshold shared by all watchdogs and read on every tick. query() raises it to 60,
     * and a watchdog that fires lowers it to 15 for the watchdogs after it.
     */
    private int num = 20;//联网超时秒数，超时后提示用户重新请求
    /**
     * Runs wifi() on every connectivity change, so the request for the current name is started
     * again each time the network comes back.
     */
    BroadcastReceiver mNetworkStateReceiver = new BroadcastReceiver() {//用来获取网络状态
        @Override
        public void onReceive(Context context, Intent intent) {
            wifi();
        }
    };
    /**
     * Created on the main thread, so handleMessage runs there. Workers and the watchdog send here
     * rather than touching text_msg themselves. what == 1 selects the retry prompt, and any other
     * value selects the normal text.
     */
    Handler viewHandler = new Handler() {//改变加载界面的提示文字
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1)//联网失败提示文字处理
                text_msg.setText("请链接网络，点击重新请求");
            else//正常加载数据提示文字
                text_msg.setText("数据加载中");
        }
    };
    /**
     * Receives del_device()'s result, where msg.what is the server's integer "msg" field. Only 3
     * counts as success. Both the success button and the close button clear the carno_json flag
     * that wifi() set before the request. Retry calls del_device() again and leaves the flag set.
     */
    Handler my_post_n = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 3://返回3代表解绑成功，其他代表解绑失败
                    new AlertDialog.Builder(LoadingActivity.this)
                            .setTitle("解绑设备")
                            .setMessage("解绑成功！！！")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    MyApplication.setCarno_json(false);
                                    LoadingActivity.this.finish();

                                }
                            })
                            .show();

                    break;
                default:
                    new AlertDialog.Builder(LoadingActivity.this)
                            .setTitle("解绑设备")
                            .setMessage("解绑失败！！！")
                            .setPositiveButton("重试", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    del_device();//重新请求数据
                                }
                            })
                            .setNegativeButton("确定", new DialogInterface.OnClickListener() {                //解绑失败则弹出对话框提示用户
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    MyApplication.setCarno_json(false);

                                    LoadingActivity.this.finish();
                                }
                            })
                            .show();
                    break;
            }
        }
    };
    /**
     * Switches on arg1, the "err" value of query()'s first array element. A value outside 0–2
     * shows no toast but still sets query_type and finishes. query() calls handleMessage directly,
     * so this code runs on that worker thread and not through the main queue.
     */
    Handler submitHandler = new Handler() {//对返回数据类型进行处理
        @Override
        public void handleMessage(Message msg) {
            switch (msg.arg1) {
                case 0://0代表查询成功
                    Toast.makeText(LoadingActivity.this, "查询成功", Toast.LENGTH_LONG).show();
                    break;
                case 1://1代表没有查到数据
                    Toast.makeText(LoadingActivity.this, "今天没有数据产生", Toast.LENGTH_LONG).show();
                    break;
                case 2://2代表服务器上没有该车辆
                    Toast.makeText(LoadingActivity.this, "不存在该设备", Toast.LENGTH_LONG).show();
                    break;
            }
            MyApplication.setQuery_type(true);
            LoadingActivity.this.finish();

        }
    };
    /**
     * Receives modify_user()'s result, where what == 1 means the server returned err true. The
     * failure dialog offers another modify_user() call or gives up, setting user_type and
     * finishing.
     */
    Handler modify = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1)//1代表修改成功
                new AlertDialog.Builder(LoadingActivity.this)
                        .setTitle("修改个人信息")
                        .setMessage("修改成功！！！")
                        .setPositiveButton("更新个人信息", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Re-reads the user record after a successful edit. It only stores
                                // "user" and finishes when err is true; otherwise the dialog
                                // closes and the screen stays up. This thread is not stored in
                                // newThread and has no watchdog.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {

                                        String url = MyApplication.getUrl() + "userinfo.php";
                                        List<NameValuePair> params = new ArrayList<NameValuePair>();
                                        params.add(new BasicNameValuePair("uid", uid));
                                        try {
                                            JSONObject user = new JSONObject(Post.dopost(url, params));
                                            if (user.getBoolean("err")) {
                                                MyApplication.getIntent_msg().put("user", user);
                                                MyApplication.setUser_type(true);
                                                LoadingActivity.this.finish();

                                            }

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).start();
                            }
                        })
                        .show();
            else {
                new AlertDialog.Builder(LoadingActivity.this)
                        .setTitle("修改个人信息")
                        .setMessage("修改失败！！！")
                        .setPositiveButton("继续修改", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                modify_user();//重新修改信息
                            }
                        })
                        .setNegativeButton("下次在改", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MyApplication.setUser_type(true);
                                LoadingActivity.this.finish();
                            }
                        })
                        .show();
            }
        }
    };
    /**
     * Time of the last back press that showed the exit toast. A second press within 2000 ms of it
     * exits.
     */
    private long exitTime = 0;//返回退出计时
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题
        // The name decides both whether a logged-in user exists and, later in wifi(), which
        // request runs.
        if (!MyApplication.getName().equals("Login")) {
            JSONObject user = MyApplication.getUser_2();
            try {
                uid = user.getString("uid");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        setContentView(R.layout.activity_loading);
        text_msg = (TextView) findViewById(R.id.msg);
        text_msg.setText("数据加载中...");
        gifView = (GifView) findViewById(R.id.gif1);
        gifView.setMovieResource(R.drawable.loading);
        // Only a toast. The request itself waits for the receiver registered below to call wifi().
        if (!Post.isNetworkAvailable(LoadingActivity.this)) {
            Toast tst = Toast.makeText(getApplicationContext(), "当前没有网络", Toast.LENGTH_SHORT);//网络不可用提示
            tst.show();
        }
        IntentFilter mFilter = new IntentFilter();  //动态获取网络状态的广播过滤器
        mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // Unregistered in onDestroy. Until then every connectivity broadcast re-enters wifi().
        registerReceiver(mNetworkStateReceiver, mFilter);           //注册联网广播
    }

    @Override
    protected void onStop() {
        super.onStop();
        newThread.interrupt();//关闭线程
    }

    /**
     * Counts the device as online if Wi-Fi is connected or the active network is connected. When
     * offline, it interrupts the worker and shows a tap-to-retry prompt. When online, it restores
     * the normal text, starts userinfo() and rankinfo() on the first pass, and dispatches the
     * request named by MyApplication.getName().
     */
    private void wifi() {         //检测网络
        boolean connected = false;
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiInfo != null && NetworkInfo.State.CONNECTED == wifiInfo.getState()) {
            connected = true;
        }
        NetworkInfo mNetworkInfo = connManager.getActiveNetworkInfo();
        if (mNetworkInfo != null && mNetworkInfo.isConnected()) {
            if (mNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {
                connected = true;
            }
        }
        if (!connected) {
            newThread.interrupt();
            Message msg = new Message();
            msg.what = 1;
            viewHandler.sendMessage(msg);
            RelativeLayout loading = (RelativeLayout) findViewById(R.id.loading);
            // Tapping retries wifi(). Putting i back from 1 to 0 lets the retry fetch user and
            // ranking data again. Example: the first online pass moves i 0→1; after a timeout, a
            // tap sets i to 0, and wifi() runs userinfo() and rankinfo() again before moving i
            // back to 1. If i has reached 2 or more, taps leave it unchanged and those two fetches
            // are skipped.
            loading.setOnClickListener(new View.OnClickListener() {                       //点击重新加载
                public void onClick(View v) {
                    if (i == 1)
                        i = 0;
                    wifi();
                }
            });
        } else {
            Message msg = new Message();
            msg.what = 0;
            viewHandler.sendMessage(msg);
            // Both calls replace newThread. The named request started below replaces it again, so
            // later interrupts target that request and not these two.
            if (i == 0 && uid != null) { // 未登录（Login、注册）时没有 uid，不取用户信息
                userinfo();
                rankinfo();
            }
            i++;
            int data_type = 0;
            // Maps the name to a code, and the second switch maps the code to a method. A name not
            // listed gives -1, which matches no case, so no request starts and the screen stays on
            // the loading view.
            switch (MyApplication.getName()) {
                case "carno_info":
                    data_type = 1;
                    break;
                case "del_device":
                    data_type = 0;
                    break;
                case "add_device":
                    data_type = 2;
                    break;
                case "query":
                    data_type = 3;
                    break;
                case "modify_user":
                    data_type = 4;
                    break;
                case "modify_password":
                    data_type = 5;
                    break;
                case "rankinfo":
                    data_type = 6;
                    break;
                case "Login":
                    data_type = 7;
                    break;
                case "doreg":
                    data_type = 8;
                    break;
                case "rili":
                    data_type = 9;
                    break;
                case "rili_day":
                    data_type = 10;
                    break;
                case "activity":
                    data_type = 11;
                    break;
                default:
                    data_type = -1;
                    break;
            }
            switch (data_type) {
                case 0:
                    // Set before the unbind request. my_post_n clears it on success or when the
                    // user closes the failure dialog.
                    MyApplication.setCarno_json(true);
                    del_device();//解绑设备
                    break;
                case 1:
                    carno_info();//获取车辆数据
                    break;
                case 2:
                    addDevice();//新增车辆
                    break;
                case 3:
                    query();//车辆查询
                    break;
                case 4:
                    modify_user();//修改用户个人信息
                    break;
                case 5:
                    modify_password();//修改用户密码
                    break;
                case 6:
                    rankinfo();//获取排行榜数据
                    break;
                case 7:
                    login();//登录进去
                    break;
                case 8:
                    doreg();//注册账号
                    break;
                case 9:
                    rili();//获取车辆里程数
                    break;
                case 10:
                    rili_day();//车辆详细里程
                    break;
                case 11:
                    upload_activity();//获取活动
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels only the watchdog from the latest request. Earlier watchdogs were cancelled by
        // their own workers or stopped themselves on timeout.
        unregisterReceiver(mNetworkStateReceiver);
        if (timer != null)
            timer.cancel();
    }

    /**
     * Posts uid and expects a JSON array whose element 0 is a boolean, followed by objects
     * carrying "carno" and "did". On true, it stores the array, extracts the plate and device
     * lists, then makes a second post with the same uid for positions and stores that as parking.
     * A JSON error at any step is only printed, and the screen stays up.
     */
    private void carno_info() {        //TODO:获取车辆信息
        newThread = new Thread() {
            @Override
            public void run() {
                String position_url = MyApplication.getUrl() + "new_weizhi.php";
                String url = MyApplication.getUrl() + "new_carno_info.php";
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("uid", uid));
                try {
                    Timer watchdog = new Timer(true);
                    watchdog.schedule(new time_tiemr(), 0, 1000);
                    timer = watchdog;
                    JSONArray json = new JSONArray(Post.dopost(url, params));
                    watchdog.cancel();
                    if (json.getBoolean(0)) {//如果用户有绑定车辆则把绑定过的车辆数据存档
                        MyApplication.getIntent_msg().put("carno_info", json);
                        MyApplication.setData_type(true);
                        // Both arrays are one shorter than the response because element 0 is the
                        // flag, so the loop starts at 1 and writes to i - 1. Example: [true,
                        // {c1,d1}, {c2,d2}] gives carnoInfo of length 2 holding c1 and c2, and
                        // dids holding d1 and d2 in the same order.
                        String[] carnoInfo = new String[json.length() - 1];
                        String[] dids = new String[json.length() - 1];
                        for (int i = 1; i < json.length(); i++) {
                            JSONObject json_i = (JSONObject) json.get(i);
                            carnoInfo[i - 1] = (String) json_i.get("carno");
                            dids[i - 1] = (String) json_i.get("did");
                        }
                        MyApplication.setDids(dids);
                        MyApplication.setCarnoInfo(carnoInfo);
                        MyApplication.setDate_null(true);                                              //数据加载成功
                        // A fresh watchdog is needed because the first one was cancelled after the
                        // first post returned.
                        watchdog = new Timer(true);
                        watchdog.schedule(new time_tiemr(), 0, 1000);
                        timer = watchdog;
                        JSONArray weizhi = new JSONArray(Post.dopost(position_url, params));
                        watchdog.cancel();
                        MyApplication.setParking(weizhi);
                        LoadingActivity.this.finish();
                    } else {//没有绑定车辆则清空车辆数据
                        MyApplication.getIntent_msg().put("carno_info", new JSONArray());
                        MyApplication.setDids(null);
                        MyApplication.setCarnoInfo(null);
                        MyApplication.setParking(null);
                    }
                    LoadingActivity.this.finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        newThread.start();
    }

    /**
     * Sends the plate held in MyApplication.getN() and forwards the server's integer "msg" to
     * my_post_n. The dialog there either finishes the screen or calls this method again.
     */
    private void del_device() {        //TODO:解绑车辆
        newThread = new Thread() {
            @Override
            public void run() {
                String url = MyApplication.getUrl() + "new_del_device.php";
                ArrayList<NameValuePair> params_n = new ArrayList<>();
                params_n.add(new BasicNameValuePair("carno", MyApplication.getN()));
                try {
                    Timer watchdog = new Timer(true);
                    watchdog.schedule(new time_tiemr(), 0, 1000);
                    timer = watchdog;
                    JSONObject json_n = new JSONObject(Post.dopost(url, params_n));
                    watchdog.cancel();
                    Message msg = new Message();
                    msg.what = json_n.getInt("msg");
                    my_post_n.sendMessage(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        newThread.start();
    }

    /**
     * Sends uid together with the phone, ser and plate texts stored in MyApplication. The server's
     * integer "msg" is stored under "add_device", add_type is set, and the screen closes.
     */
    private void addDevice() {        //新增车辆
        newThread = new Thread() {
            @Override
            public void run() {
                String url = MyApplication.getUrl() + "new_add_device.php";
                ArrayList<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("uid", uid));
                params.add(new BasicNameValuePair("phone", MyApplication.getPhone_text()));//获取参数
                params.add(new BasicNameValuePair("ser", MyApplication.getSer_text()));
                params.add(new BasicNameValuePair("carno", MyApplication.getCarno_text()));
                try {
                    Timer watchdog = new Timer(true);
                    watchdog.schedule(new time_tiemr(), 0, 1000);
                    timer = watchdog;
                    JSONObject json = new JSONObject(Post.dopost(url, params));
                    watchdog.cancel();
                    MyApplication.getIntent_msg().put("add_device", json.getInt("msg"));
                    MyApplication.setAdd_type(true);
                    LoadingActivity.this.finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        newThread.start();
    }

    /**
     * Fetches track points for the stored device and date. Looper.prepare is needed because
     * submitHandler.handleMessage runs on this thread and creates toasts, and Toast needs a Looper
     * on its thread.
     */
    private void query() {     //查询轨迹
        newThread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                // Gives this request a longer timeout: with 60, the watchdog fires on its 62nd
                // tick, about 61 s after the post starts.
                num = 60;
                String url = MyApplication.getUrl() + "position.php";
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("did", MyApplication.getDid()));
                params.add(new BasicNameValuePair("time", MyApplication.getDate()));
                try {
                    Timer watchdog = new Timer(true);
                    watchdog.schedule(new time_tiemr(), 0, 1000);
                    timer = watchdog;
                    JSONArray json = new JSONArray(Post.dopost(url, params));
                    watchdog.cancel();
                    MyApplication.getIntent_msg().put("query", json);
                    JSONObject json_err = (JSONObject) json.get(0);
                    Message msg = new Message();
                    msg.arg1 = json_err.getInt("err");
                    submitHandler.handleMessage(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // loop() services this thread's message queue after the toasts. The looper is
                // quit first, so loop() returns once what is queued has run and the thread ends.
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        };
        newThread.start();
    }

    /**
     * Posts uid. When "err" is true, it stores the user record, passes the uid, the login name and
     * the current time to Data.out, and then calls upload_data().
     */
    private void userinfo() {           //返回用户信息回调函数
        newThread = new Thread() {
            @Override
            public void run() {

                String url = MyApplication.getUrl() + "userinfo.php";
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("uid", uid));
                try {
                    Timer watchdog = new Timer(true);
                    watchdog.schedule(new time_tiemr(), 0, 1000);
                    timer = watchdog;
                    JSONObject user = new JSONObject(Post.dopost(url, params));
                    watchdog.cancel();
                    // When err is false, userinfo() waits a second and, while the loading screen
                    // is up, starts another thread and retries, each attempt with a fresh watchdog.
                    if (user.getBoolean("err")) {
                        MyApplication.getIntent_msg().put("user", user);
                        SimpleDateFormat sDateFormat = new SimpleDateFormat(
                                "yyyy-MM-dd HH:mm:ss");
                        String date = sDateFormat.format(new Date());
                        Data.out(getApplication(), user.getInt("uid"),
                                user.getString("us_loginname"), "true", date);
                        // upload_data() starts its own thread, which is not kept in newThread and
                        // has no watchdog.
                        upload_data();
                    } else {
                        SystemClock.sleep(1000);
                        // The retry loop stops once finish() has been called. Each retry replaces
                        // newThread with the new attempt.
                        if (!isFinishing())
                            userinfo();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        newThread.start();
    }

    /**
     * A key missing from getModify_user() throws before the post. The exception is only printed,
     * so no dialog appears and the screen stays up.
     */
    private void modify_user() {     //修改用户信息
        newThread = new Thread() {
            @Override
            public void run() {

                try {
                    JSONObject modify_user = MyApplication.getModify_user();
                    String url = MyApplication.getUrl() + "modify_user.php";
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("uid", uid));
                    params.add(new BasicNameValuePair("us_alias", modify_user.getString("us_alias")));
                    params.add(new BasicNameValuePair("us_qq", modify_user.getString("us_qq")));
                    params.add(new BasicNameValuePair("us_email", modify_user.getString("us_email")));
                    params.add(new BasicNameValuePair("us_brith", modify_user.getString("us_brith")));
                    params.add(new BasicNameValuePair("us_sex", modify_user.getString("us_sex")));
                    Timer watchdog = new Timer(true);
                    watchdog.schedule(new time_tiemr(), 0, 1000);
                    timer = watchdog;
                    JSONObject json = new JSONObject(Post.dopost(url, params));
                    watchdog.cancel();
                    Message msg = new Message();
                    if (json.getBoolean("err"))
                        msg.what = 1;
                    else
                        msg.what = 0;
                    modify.sendMessage(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        newThread.start();
    }

    /**
     * Stores the whole response under "modify_password" and sets the flag without checking the
     * result.
     */
    private void modify_password() {        //修改账号密码
        newThread = new Thread() {
            @Override
            public void run() {
                try {
                    JSONObject password = MyApplication.getPassword();
                    String url = MyApplication.getUrl() + "modify_password.php";//修改用户密码
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("uid", uid));
                    params.add(new BasicNameValuePair("oldpassword", password.getString("oldpassword")));
                    params.add(new BasicNameValuePair("newpassword", password.getString("newpassword")));
                    Timer watchdog = new Timer(true);
                    watchdog.schedule(new time_tiemr(), 0, 1000);
                    timer = watchdog;
                    JSONObject json = new JSONObject(Post.dopost(url, params));
                    watchdog.cancel();
                    MyApplication.getIntent_msg().put("modify_password", json);
                    MyApplication.setPasswrod_type(true);
                    LoadingActivity.this.finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        newThread.start();
    }

    private void rankinfo() {       //获取排行榜数据
        newThread = new Thread() {
            @Override
            public void run() {

                String url = MyApplication.getUrl() + "rank_info.php";
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("uid", uid));
                try {
                    Timer watchdog = new Timer(true);
                    watchdog.schedule(new time_tiemr(), 0, 1000);
                    timer = watchdog;
                    JSONObject json = new JSONObject(Post.dopost(url, params));
                    watchdog.cancel();
                    // Stored before the refresh check, so every pass refreshes the ranking data
                    // whether or not it opens RankingActivity.
                    MyApplication.setRankinfo(json);
                    // Only when a refresh was requested does this request close the loading screen
                    // and open RankingActivity. Otherwise it only stores the ranking. A refresh runs
                    // two of these requests (first pass and "rankinfo"): the lock lets one take the flag.
                    synchronized (MyApplication.class) {
                        if (MyApplication.isRefresh()) {
                            MyApplication.setRefresh(false);
                            LoadingActivity.this.finish();
                            Intent intent = new Intent(LoadingActivity.this, RankingActivity.class);
                            startActivity(intent);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        newThread.start();
    }

    /**
     * Back is consumed by returning true, so this screen never closes through the default back
     * handling. Example: a press at t shows the toast and stores t; a press at t+1500 exits, while
     * a press at t+2500 shows the toast again.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {         //按返回键提示是否退出
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            if ((System.currentTimeMillis() - exitTime) > 2000) {             //System.currentTimeMillis()无论何时调用，肯定大于2000
                Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                newThread.interrupt();//关闭线程
                // Above API 7 it sends the user to the home screen and then ends the process with
                // System.exit(0). On API 7 and below it uses ActivityManager.restartPackage.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
                    Intent startMain = new Intent(Intent.ACTION_MAIN);
                    startMain.addCategory(Intent.CATEGORY_HOME);
                    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(startMain);
                    System.exit(0);
                } else {//android2.1
                    ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                    am.restartPackage(getPackageName());
                }
            }

            return true;

        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Posts the username and password from getLogininfo(). A true "type" resets shared state,
     * records the login through Data.login with the current time, opens MainActivity and finishes.
     * A false "type" shows the loginHandler dialog.
     */
    private void login() {             //用户登录
        newThread = new Thread() {
            @Override
            public void run() {
                try {
                    JSONObject data = MyApplication.getLogininfo();
                    String url = MyApplication.getUrl() + "if_login.php";
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("username", data.getString("username")));
                    params.add(new BasicNameValuePair("password", data.getString("password")));
                    Timer watchdog = new Timer(true);
                    watchdog.schedule(new time_tiemr(), 0, 1000);
                    timer = watchdog;
                    JSONObject json = new JSONObject(Post.dopost(url, params));
                    watchdog.cancel();
                    if (json.getBoolean("type")) {
                        // init() runs before MainActivity is started, so that screen starts from
                        // the reset values. It also clears intent_msg and name.
                        init();//初始化
                        JSONObject info = json.getJSONObject("info");
                        SimpleDateFormat sDateFormat = new SimpleDateFormat(
                                "yyyy-MM-dd HH:mm:ss");
                        String date = sDateFormat.format(new Date());
                        Data.login(LoadingActivity.this
                                .getApplicationContext(), info.getInt("uid"),
                                info.getString("us_loginname"), "true", date);

                        Intent intent = new Intent(LoadingActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();


                    } else
                        loginHandler.sendMessage(new Message());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        newThread.start();
    }

    /**
     * Resets the shared fields it lists to defaults: counters to 0, flags to false, JSON holders
     * to fresh empty objects or arrays, and other fields to null.
     */
    private void init() {//初始化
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
     * Runs on the main thread for a failed login. Its only button closes the loading screen.
     */
    Handler loginHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);//登录信息错误反馈
            new AlertDialog.Builder(LoadingActivity.this)
                    .setTitle("登录信息")
                    .setMessage("账号或者密码错误！！！")
                    .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LoadingActivity.this.finish();
                        }
                    })
                    .show();
        }


    };
    /**
     * Shown by rili() when no device list is stored. Its only button closes the screen.
     */
    Handler riliHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            new AlertDialog.Builder(LoadingActivity.this)
                    .setTitle("日历信息")
                    .setMessage("没有绑定设备")
                    .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LoadingActivity.this.finish();
                        }
                    })
                    .show();
        }


    };

    /**
     * Sends the login name and password from getReginfo() with an empty alias. It stores the
     * server reply under "doreg", sets reg_type and finishes. A missing key throws before the
     * post.
     */
    private void doreg() {           //注册账号
        newThread = new Thread() {
            @Override
            public void run() {

                JSONObject reginfo = MyApplication.getReginfo();
                String url = MyApplication.getUrl() + "runReg.php";
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                try {
                    params.add(new BasicNameValuePair("us_loginname", reginfo.getString("us_loginname")));
                    params.add(new BasicNameValuePair("us_password", reginfo.getString("us_password")));
                    params.add(new BasicNameValuePair("us_alias", ""));
                    Timer watchdog = new Timer(true);
                    watchdog.schedule(new time_tiemr(), 0, 1000);
                    timer = watchdog;
                    JSONObject reg = new JSONObject(Post.dopost(url, params));
                    watchdog.cancel();
                    MyApplication.getIntent_msg().put("doreg", reg);
                    MyApplication.setRegType(true);
                    LoadingActivity.this.finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        newThread.start();
    }

    /**
     * Needs stored device ids, and MyApplication.getIndex() must be a valid index into them. It
     * posts that device's did and expects "or", an array that is required because getJSONArray
     * throws if it is absent, and "day", which is optional. Each "or" entry's dataTime is stored
     * as a string, then RiliActivity is opened.
     */
    private void rili() {            //搜索每天行程的日期
        newThread = new Thread() {
            @Override
            public void run() {

                String url = MyApplication.getUrl() + "rili.php";
                List<NameValuePair> params = new ArrayList<>();
                String[] dids = MyApplication.getDids();
                if (dids == null)
                    riliHandler.sendMessage(new Message());
                else {

                    params.add(new BasicNameValuePair("did", dids[MyApplication.getIndex()]));
                    try {
                        Timer watchdog = new Timer(true);
                        watchdog.schedule(new time_tiemr(), 0, 1000);
                        timer = watchdog;
                        JSONObject json = new JSONObject(Post.dopost(url, params));
                        watchdog.cancel();
                        JSONArray json_ro = json.getJSONArray("or");
                        JSONArray json_day = json.optJSONArray("day");
                        // optJSONArray returns null when "day" is missing, and in org.json put
                        // with a null value removes the key.
                        MyApplication.getIntent_msg().put("day", json_day);
                        // Holds one date per "or" entry, in the same order. Example: three entries
                        // give three strings at indexes 0 to 2.
                        String[] date = new String[json_ro.length()];
                        JSONObject json_i;
                        for (int i = 0; i < json_ro.length(); i++) {
                            json_i = json_ro.getJSONObject(i);
                            date[i] = json_i.getString("dataTime");
                        }
                        MyApplication.setJson(json_ro);
                        MyApplication.setSting(date);
                        Intent intent = new Intent(LoadingActivity.this, RiliActivity.class);
                        startActivity(intent);
                        LoadingActivity.this.finish();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        newThread.start();
    }

    /**
     * Sends the did and time stored in getRili_day(). It stores the reply under "rili_day", sets
     * rili_type and closes the screen.
     */
    private void rili_day() {            //搜索每天行程的具体信息
        newThread = new Thread() {
            @Override
            public void run() {
                super.run();
                JSONObject rili_day = MyApplication.getRili_day();
                String url = MyApplication.getUrl() + "rili_info.php";
                List<NameValuePair> params = new ArrayList<>();
                try {
                    params.add(new BasicNameValuePair("did", rili_day.getString("did")));
                    params.add(new BasicNameValuePair("time", rili_day.getString("time")));
                    Timer watchdog = new Timer(true);
                    watchdog.schedule(new time_tiemr(), 0, 1000);
                    timer = watchdog;
                    JSONObject json = new JSONObject(Post.dopost(url, params));
                    watchdog.cancel();
                    MyApplication.getIntent_msg().put("rili_day", json);
                    MyApplication.setRili_type(true);
                    LoadingActivity.this.finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        newThread.start();
    }

    /**
     * Watchdog for one request. It runs every 1000 ms from delay 0, so elapsed counts roughly
     * seconds. It fires once elapsed exceeds num: with num = 20, that is the 22nd run, about 21 s
     * after scheduling. It then interrupts newThread, stops itself and switches the screen to
     * the retry prompt. Each request cancels it as soon as its post returns.
     */
    class time_tiemr extends TimerTask {

        /**
         * Each watchdog counts from zero on its own, while num is shared and read afresh on every
         * tick.
         */
        private int elapsed = 0;

        @Override
        public void run() {
            if (elapsed > num) {
                elapsed = 0;
                // Lowers the threshold for every watchdog still running and for later ones.
                // Example: the next watchdog fires on its 17th tick, about 16 s after scheduling.
                num = 15;
                // Interrupts whatever newThread currently holds, which may be a request started
                // after this watchdog's own.
                newThread.interrupt(); //关闭线程
                cancel();  //关闭定时器
                Message msg = new Message();
                msg.what = 1;
                viewHandler.sendMessage(msg); //发送消息提示用户
                RelativeLayout loading = (RelativeLayout) findViewById(R.id.loading);
                loading.setOnClickListener(new View.OnClickListener() {                      //点击重新加载
                    public void onClick(View v) {
                        if (i == 1)
                            i = 0;
                        wifi();
                    }
                });
            }
            elapsed++;
        }
    }

    /**
     * Sends the string form of Data.upload_data(...) as "data". Only when the reply's "err" is
     * true does it call Data.del.
     */
    private void upload_data() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = MyApplication.getUrl() + "upload_data.php";
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("data", String.valueOf(Data.upload_data(getApplication()))));
                try {
                    JSONObject json = new JSONObject(Post.dopost(url, params));
                    if (json.getBoolean("err"))
                        Data.del(LoadingActivity.this
                                .getApplication());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Posts with no parameters. It stores the reply under "activity", calls Data.setactivty with
     * this activity and then finishes.
     */
    private void upload_activity() {
        newThread = new Thread() {
            @Override
            public void run() {
                super.run();
                String url = MyApplication.getUrl() + "activity.php";
                List<NameValuePair> params = new ArrayList<>();
                try {
                    Timer watchdog = new Timer(true);
                    watchdog.schedule(new time_tiemr(), 0, 1000);
                    timer = watchdog;
                    JSONObject json = new JSONObject(Post.dopost(url, params));
                    watchdog.cancel();
                    MyApplication.getIntent_msg().put("activity", json);
                    Data.setactivty(LoadingActivity.this);
                    LoadingActivity.this.finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        newThread.start();
    }
}
