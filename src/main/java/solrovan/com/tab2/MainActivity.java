package solrovan.com.tab2;

import android.app.ActivityManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.igexin.sdk.PushManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import solrovan.com.tab2.Reg.LoginActivity;
import solrovan.com.tab2.activity.EventActivity;
import solrovan.com.tab2.update.updateActivity;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页 底部选项卡标签
 */
public class MainActivity extends TabActivity {

    private String[] tabMenu = {"主页", "地图", "活动", "我的"};  //底部四个选项卡 名称
    private ImageView imageView;    //title_icon ImageView控件
    private TextView tv;            //tab标题
    private View mView;
    private TabHost my_tabhost;     //tabActity 控件
    private TabWidget my_tabwidget; //tabActity下的标签View 控件
    private int i, k;
    public static Context mContext; //上下文
    private Intent intent0, intent1, intent2, intent3; //各标签的意图
    private Intent[] intents = {intent0, intent1, intent2};
    private TabHost.TabSpec tabSpec0, tabSpec1, tabSpec2, tabSpec3; //tabSpec控件封装了标签项的信息。包括：指示器标签内容容器，导航的tag等三样(选中的侦听器我们放在act中设置)。
    private TabHost.TabSpec[] tabSpecs = {tabSpec0, tabSpec1, tabSpec2, tabSpec3};
    private GestureDetector gestureDetector;
    private String TabId;
    /**
     * Start as unstarted placeholder threads, so onDestroy and the back-key exit can call
     * interrupt() even when no worker was created, for example without Wi-Fi. Interrupting a
     * thread that never started has no effect.
     */
    private Thread adthread = new Thread();
    private Thread phoneThread = new Thread();
    private Thread updateThread = new Thread();
    private static final String SHAREDPREFERENCES_NAME = "first_pref";

    private SharedPreferences preferences ;

    private int num;
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        System.out.println("version"+getVersion());

        // Login history is loaded before the login check, so it is already in MyApplication when
        // LoginActivity opens.
        MyApplication.setUsers(Data.history(this));


        // When not logged in, the tab setup below is skipped, but ad() at the end of onCreate
        // still runs.
        if(!Data.is_login(this)) //判断是否已经登录
        {

            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();

        }else{
            //版本更新
            update();

            // requestWindowFeature must be called before setContentView, or the framework throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE); //去掉标题栏

            // The push SDK gets the application context rather than this activity.
            PushManager.getInstance().initialize(this.getApplicationContext()); //个推初始化

            setContentView(R.layout.activity_main); //加载xml

            // TabActivity finds the TabHost by android.R.id.tabhost, so activity_main must use
            // that id.
            my_tabhost = this.getTabHost();

            intent0 = new Intent(MainActivity.this, IndexActivity.class);
            intent1 = new Intent(MainActivity.this, MapActivity.class);
            intent2 = new Intent(MainActivity.this, EventActivity.class);
            intent3 = new Intent(MainActivity.this, MeActivity.class);

            // These tags are the ids passed to onTabChanged. The swipe handler below compares
            // against "index" and "event", so renaming a tag changes swipe routing.
            tabSpec0 = my_tabhost.newTabSpec("index") //标签 头 主页
                    .setIndicator(null, getResources().getDrawable(R.drawable.index_tab)) //设置标签 图表
                    .setContent(intent0);                       //设置了标签的点击事件后跳转页面
            tabSpec1 = my_tabhost.newTabSpec("position")
                    .setIndicator(null, getResources().getDrawable(R.drawable.position_tab))
                    .setContent(intent1);
            tabSpec2 = my_tabhost.newTabSpec("event")
                    .setIndicator(null, getResources().getDrawable(R.drawable.event_tab))
                    .setContent(intent2);
            tabSpec3 = my_tabhost.newTabSpec("me")
                    .setIndicator(null, getResources().getDrawable(R.drawable.me_tab))
                    .setContent(intent3);

            // The order of addTab sets the order of the indicators, left to right.
            my_tabhost.addTab(tabSpec0); //添加标签
            my_tabhost.addTab(tabSpec1); //添加标签
            my_tabhost.addTab(tabSpec2); //添加标签
            my_tabhost.addTab(tabSpec3); //添加标签

            my_tabhost.getTabWidget().setBackgroundColor(Color.parseColor("#FFFFFF"));

            // This runs after every addTab, so each indicator view exists. It expects an
            // android.R.id.icon ImageView in each indicator, which the icon-only indicators above
            // provide.
            for (i = 0; i < my_tabhost.getTabWidget().getChildCount(); i++) {
                my_tabhost.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor("#FFFFFF")); //切换标签页面时 标签的背景色未被点击的样式
                ImageView image = (ImageView) my_tabhost.getTabWidget().getChildAt(i).findViewById(android.R.id.icon);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER); // 图片居中，图片会被压缩，但不留白
            }

            // The listener fires only on a change, so the starting tab is set here to match the
            // first tab added.
            TabId = "index";

            my_tabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                @Override
                public void onTabChanged(String tabId) {
                    TabId = tabId;
                    System.out.println(tabId);
                }
            });


            // A swipe is passed to MyApplication only on the index and event tabs, each with its
            // own flag plus the direction. Swipes on the other tabs are ignored.
            gestureDetector = new BuileGestureExt(this, new BuileGestureExt.OnGestureResult() {
                @Override
                public void onGestureResult(int direction) {
                    if(TabId == "index") {
                        MyApplication.setStart(true);
                        MyApplication.setSort(direction);
                    }else if (TabId == "event"){
                        MyApplication.setActivity_type(true);
                        MyApplication.setSort(direction);
                    }
                }
            }).Buile();

        }

        // Runs on both branches, including right after finish() on the not-logged-in path.
        ad(); //初始化广告

    }

    @Override
    protected void onStart() {
        super.onStart();

        if (Post.isNetworkAvailable(this)) { //如果有网络
            // The map data is loaded once per process. The flag is set before LoadingActivity
            // starts, so coming back to this activity does not repeat the load.
            if (!MyApplication.isCarno_json()) { //初始化地图参数
                    MyApplication.setUser(Data.userinfo(this));

                    phoneinfo();

                    MyApplication.setCarno_json(true);
                    MyApplication.setName("carno_info");
                    Intent inent = new Intent(this, LoadingActivity.class);
                    startActivity(inent);
            }
        }
        else{
            Toast.makeText(getApplicationContext(), "当前没有网络", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // interrupt() only sets the interrupt flag. A worker stops early only if a call it is
        // blocked in responds to that flag.
        adthread.interrupt();
        phoneThread.interrupt();
        updateThread.interrupt();

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that no child view consumes reach here, and all of them go to the swipe
        // detector.
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Action Bar, if it is configured to
        // do so.
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A starting value of 0 means the first back press always shows the toast.
     */
    private long exitTime = 0;//声明一个long类型变量：用于存放上一点击“返回键”的时刻

    /* 监听按下返回键 */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Two back presses within 2000 ms exit the app. With presses at t and t+1500 the app
        // exits; at t+2500 the toast shows again and a new 2000 ms window starts.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            // 当前系统时间与exitTime之差大于2000ms时，要求再次按键。
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            }
            // 在2000ms内再次按键会执行else中的语句，即退出程序。
            else {
                //非正常方式退出

                //结束所有线程
                adthread.interrupt();  //广告
                phoneThread.interrupt();  //手机信息
                updateThread.interrupt(); //版本更新

                // Newer than Android 2.1: send the user to the home screen, then end the process.
                // On 2.1 the package is restarted instead.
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
            // The key is consumed on both paths, so the first press never reaches the default
            // handling that would finish the activity.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void ad() {
        /**
         *广告
         */
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // The ad is fetched only on Wi-Fi, and the thread also needs general connectivity below.
        if (networkInfo != null && networkInfo.isConnected()) {
            adthread = new Thread() {

                @Override
                public void run() {
                    try {
                        String get_ad_url = MyApplication.getUrl() + "ad.php";
                        List<NameValuePair> params = new ArrayList<NameValuePair>();
                        String ad_json = Post.dopost(get_ad_url, params);
                        JSONObject ad_info = new JSONObject(ad_json);
                        // Here "err" true means an ad is offered. False records the aid as "0" and
                        // removes the cached image.
                        if (ad_info.optBoolean("err")) {//请求是否有广告
                            // An aid that is already recorded is not downloaded again.
                            if (!Data.is_ad(MainActivity.this, ad_info.getInt("aid"))) {//判断是否已经下载
                                Bitmap adBitmap = Post.getBitmap("http://www.adhost.example/" + ad_info.getString("path"));//获取广告bmp
                                Post.saveFile(adBitmap, "solrovan.jpg");
                                // The aid is recorded only after saveFile returns. An IOException
                                // skips this step, so the download is retried on a later launch.
                                Data.add_ad(MainActivity.this, ad_info.getInt("aid"), "1");
                            }
                        } else {
                            // If the response has no "aid", getInt throws before the delete, and
                            // the old image stays.
                            Data.add_ad(MainActivity.this, ad_info.getInt("aid"), "0");
                            Post.del("solrovan.jpg");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };
            if (Post.isNetworkAvailable(MainActivity.this)) {
                adthread.start();
            }
        }
    }

    private void phoneinfo(){
        preferences = getApplicationContext().getSharedPreferences(SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);

        // The "num" counter limits the device-info upload. Once one upload succeeds, num is at
        // least 1 and this method does nothing.
        preferences = getSharedPreferences("num", Context.MODE_PRIVATE);
        num = preferences.getInt("num", 0);
        Log.e("num",String.valueOf(num));
        if(num == 0) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            // Device info is sent only on Wi-Fi.
            if (networkInfo != null && networkInfo.isConnected()) {
                phoneThread = new Thread() {
                    @Override
                    public void run() {
                        // Gives this thread a Looper, for anything called below that needs one.
                        // The looper is quit before loop() at the end, so loop() only runs what
                        // is already queued and the thread ends after the upload.
                        Looper.prepare();

                        try {

                            TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

                            JSONObject user2 = MyApplication.getUser_2();

                            //获取经纬度
                            double latitude = 0.0;
                            double longitude = 0.0;

                            LocationManager locationManager;
                            String contextService = Context.LOCATION_SERVICE;
                            locationManager = (LocationManager) getSystemService(contextService);
                            // Only the last known GPS fix is used, with no new location request.
                            // With no fix, 0.0 and 0.0 are sent.
                            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                            if (location != null) {
                                latitude = location.getLatitude(); //纬度
                                longitude = location.getLongitude(); //经度
                            }

                            String wifi_url = MyApplication.getUrl() + "device_info.php";

                            List<NameValuePair> params = new ArrayList<NameValuePair>();
                            params.add(new BasicNameValuePair("uid", user2.getString("uid")));
                            params.add(new BasicNameValuePair("phoneinfo", deviceInfo.getPhoneinfo()));
                            params.add(new BasicNameValuePair("all_info", deviceInfo.getAll(tm)));
                            // The degrees are multiplied by 1,000,000 and sent as a double string.
                            // For example, 12.5 becomes "1.25E7" and 0.5 becomes "500000.0".
                            params.add(new BasicNameValuePair("latitude", String.valueOf(latitude*1000000))); //纬度
                            params.add(new BasicNameValuePair("longitude", String.valueOf(longitude*1000000))); //经度

                            JSONObject json_result = new JSONObject(Post.dopost(wifi_url, params));
                            // The counter goes up only when "err" is true. commit() writes
                            // synchronously on this worker thread.
                            if(json_result.getBoolean("err"))
                            {
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putInt("num",++num);
                                editor.commit();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        Looper.myLooper().quitSafely();
                        Looper.loop();
                    }
                };
                phoneThread.start();

            }
        }
    }

    /**
     * Posts the installed versionName. If "msg" is true, the "content" object is stored under
     * "version" in the shared intent_msg before updateActivity is started.
     */
    private void update(){

        updateThread = new Thread(){
            @Override
            public void run() {
                String update_url = MyApplication.getUrl() + "version.php";
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("version", getVersion()));


                try {
                    JSONObject result_json = new JSONObject(Post.dopost(update_url, params));
                    Boolean return_msg = result_json.getBoolean("msg");

                    if(return_msg)
                    {
                        //有更新
                        JSONObject intent_msg = MyApplication.getIntent_msg();
                        intent_msg.put("version", result_json.getJSONObject("content"));
                        Intent intent = new Intent(MainActivity.this, updateActivity.class);
                        startActivity(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        updateThread.start();
    }

    /**
     * Returns "1.0" if the package lookup throws. Otherwise it returns versionName as the package
     * manager reports it.
     */
    public String getVersion() {
        String version = "1.0";
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            version = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }
}
