package solrovan.com.tab2;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import solrovan.com.tab2.Me.GuideActivity;
import solrovan.com.tab2.Me.InformationActivity;
import solrovan.com.tab2.Me.PasswordActivity;
import solrovan.com.tab2.Me.RankingActivity;
import solrovan.com.tab2.Reg.LoginActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "me" tab: the profile header plus a fixed four-row menu.
 */
public class MeActivity extends Activity {

    private Timer timer;

    /**
     * me_icon_title and me_icon are parallel arrays with the same order. me_intent covers only
     * rows 0–2, because row 3 (logout) is handled in code.
     */
    private String[] me_icon_title = {"排名","用户指南","密码修改","注销"};
    private int[] me_icon = {R.drawable.pm_2,R.drawable.guide,R.drawable.me_password,R.drawable.reset};
    private Class[] me_intent = {RankingActivity.class, GuideActivity.class, PasswordActivity.class};
    private ListView me_list;
    private ImageSimpleAdapter adapter;

    /**
     * Created on the main thread, so handleMessage runs on the UI thread even though the timer
     * posts from its own thread. It repeats the header fill done in onCreate.
     */
    Handler userhandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            JSONObject Intent_msg = MyApplication.getIntent_msg();

            try {
                TextView  text_nickname;
                text_nickname = (TextView) findViewById(R.id.text_nickname);

                // "user" must be stored as a JSONObject. Any other type throws ClassCastException,
                // which the JSONException catch does not handle.
                JSONObject user = (JSONObject) Intent_msg.get("user");

                // An empty alias is shown as "--".
                text_nickname.setText(user.getString("us_alias").equals("")?"--":user.getString("us_alias"));

                ImageView img;
                img = (ImageView) findViewById(R.id.img_man);

                ImageView img_icon;
                img_icon = (ImageView) findViewById(R.id.img_icon);

                // Only the exact value "女" picks the first image pair. Any other value, including
                // empty, picks the second.
                if(user.getString("us_sex").equals("女"))
                {
                    img.setImageResource(R.drawable.female);
                    img_icon.setImageResource(R.drawable.nan);

                }
                else {
                    img.setImageResource(R.drawable.man);
                    img_icon.setImageResource(R.drawable.nv);

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }


    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me);

        JSONObject Intent_msg = MyApplication.getIntent_msg();

        try {
            TextView  text_nickname;
            text_nickname = (TextView) findViewById(R.id.text_nickname);

            JSONObject user = (JSONObject) Intent_msg.get("user");

            text_nickname.setText(user.getString("us_alias").equals("")?"--":user.getString("us_alias"));

            ImageView img;
            img = (ImageView) findViewById(R.id.img_man);

            ImageView img_icon;
            img_icon = (ImageView) findViewById(R.id.img_icon);

            if(user.getString("us_sex").equals("女"))
            {
                img.setImageResource(R.drawable.female);
                img_icon.setImageResource(R.drawable.nan);

            }
            else {
                img.setImageResource(R.drawable.man);
                img_icon.setImageResource(R.drawable.nv);

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        list();

        RelativeLayout re_me = (RelativeLayout) findViewById(R.id.re_me);

        re_me.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each click replaces the Timer with a new one that checks
                // MyApplication.isInfor_type() every 100 ms, starting at once, until it returns true.
                if (timer != null)
                    timer.cancel();
                timer = new Timer();
                timer.schedule(new userTimer(),0,100);
                Intent intent = new Intent(MeActivity.this, InformationActivity.class);
                startActivity(intent);

            }
        });

    }

    private void list()
    {
        me_list = (ListView) findViewById(R.id.me_list);
        adapter = new ImageSimpleAdapter(getApplicationContext(),getData(), R.layout.me_list,
                                        new String[]{"me_icon", "me_icon_title"}, new int[]{R.id.me_icon, R.id.me_icon_title});
        me_list.setAdapter(adapter);
        me_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Row 3 logs out. It records the logout with a timestamp, reloads the history,
                // then returns to the login screen.
                if(position == 3)
                {
                    try {
                        JSONObject user = (JSONObject) MyApplication.getIntent_msg().get("user");
                        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String date = sDateFormat.format(new java.util.Date());

                        Data.out(getApplication(), user.getInt("uid"), user.getString("us_loginname"), "false",date);
                        MyApplication.setUser(new JSONObject()); // 注销后不再带着 uid 去加载

                        // History is reloaded after Data.out, so the login screen sees the updated
                        // record.
                        MyApplication.setUsers(Data.history(getApplication()));

                        Intent intent = new Intent(MeActivity.this, LoginActivity.class);
                        startActivity(intent);
                        finish();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else {

                    // Only positions 0–2 reach here, and each one indexes me_intent.
                    Class me_class = me_intent[position];
                    Intent intent = new Intent(MeActivity.this, me_class);
                    startActivity(intent);
                }

            }
        });

    }

    private List<Map<String, Object>> getData(){
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        // Row count follows me_icon. me_icon_title must be at least as long.
        for(int i=0;i<me_icon.length;i++){
            Map<String, Object> map = new HashMap<String, Object>();

            map.put("me_icon", me_icon[i]);
            map.put("me_icon_title", me_icon_title[i]);

            list.add(map);
        }

        return list;
    }

    private class userTimer extends TimerTask {
        @Override
        public void run() {

            if(MyApplication.isInfor_type())
            {
                // The timer is cancelled before the message is sent, so each click triggers at
                // most one header refresh.
                MyApplication.setInfor_type(false);
                timer.cancel();
                userhandler.sendMessage(new Message());
            }

        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timer != null)
            timer.cancel();
    }

    private long exitTime = 0;//声明一个long类型变量：用于存放上一点击“返回键”的时刻、

    /* 监听按下返回键 */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Same two-press exit as the main tab screen: a second back press within 2000 ms leaves
        // the app.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            // 当前系统时间与exitTime之差大于2000ms时，要求再次按键。
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            }
            // 在2000ms内再次按键会执行else中的语句，即退出程序。
            else {

                //非正常方式退出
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

}
