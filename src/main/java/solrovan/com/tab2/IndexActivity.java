/*
 * Shows a driving-score dashboard with one page per entry of a JSON array held in MyApplication.
 * Each page fills a header bar (title, device number, update time), a gauge for the overall score
 * and a list of five star-rated sub-scores. Three timers drive it: a 500 ms poll of
 * MyApplication's start flag posts to myHandler to step the selected page, and a 500 ms poll of
 * its intent message spots a new carno_info array and posts to my_post to rebuild the page dots. A
 * 100 ms task widens the list through list_Handler. Timer threads touch no views; view changes
 * happen in the handlers on the main thread, where update_view fills every widget from json at
 * index and list() rebuilds the stars from ge.
 */
package solrovan.com.tab2;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.github.glomadrian.velocimeterlibrary.VelocimeterView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IndexActivity extends Activity {

	private RelativeLayout bar;
	private RelativeLayout.LayoutParams barParams;
	private RelativeLayout.LayoutParams listParams;
	private RelativeLayout.LayoutParams imgparams_1;
	private RelativeLayout.LayoutParams imgparams_2;
	private RelativeLayout.LayoutParams imgparams_3;
	private ImageView imageView_1;
	private ImageView imageView_2;
	private ImageView imageView_3;
	private ImageView imageView_6;
	private ListView index_list;
	private ListView muen_list;
	private TextView title; //我的称号
	private TextView time; //更新时间
	private TextView carno; //设备号
	private TextView prompt;
	private JSONArray json;
	/**
	 * Selected page of json, 1-based: it ranges over 1..num and is used directly as the array
	 * position, so element 0 is never selected here and the calendar button passes index - 1.
	 */
	private int index = 1;
	private List<Map<String, Object>> list;
	private List<Map<String, Object>> list_muen;
	/**
	 * Number of outline stars per sub-score, in the order of event; 5 means no filled star.
	 * update_view sets it to 5 minus each score, so a score of 3 gives 2.
	 */
	private int[] ge;
	private int height,width;
	/**
	 * Tick counter of the width animation, written by list_TimerTask on its timer thread and reset
	 * to 0 by list_Handler at tick 14 and by my_post.
	 */
	private int number = 0;
	/**
	 * Number of page dots, set to json.length() - 1 by post_init; only 1, 2 and 3 produce dots in
	 * tubiao and page steps in myHandler.
	 */
	private int num = 0;
    private VelocimeterView velocimeter;
    private String n;
    /**
     * True once update_view has shown a device entry; while false, tapping the prompt opens the
     * add-device screen.
     */
    private boolean is_add;

	private Timer timer;
    /**
     * The timer created here is cancelled in onCreate and replaced by a daemon timer before
     * post_init is scheduled.
     */
    private Timer timer_post = new Timer();
	/**
	 * A cancelled Timer cannot take new tasks, so every restart of the animation assigns a new
	 * Timer here before scheduling.
	 */
	private Timer list_timer = new Timer();
	private list_TimerTask list_timerTask;

    private List<NameValuePair> params_n;
    private SimpleAdapter adapter;
    private SimpleAdapter adapter_muen;
    private ImageSimpleAdapter adapter_title;
	
	private String [] event = {"安全指数","车道偏移指数","前碰撞指数","骑线行驶指数","激进指数"};
	private int [] muen={R.drawable.adddevice,R.drawable.deldevice};
	/**
	 * Page last rendered by update_view; myHandler compares index with it to skip redrawing when a
	 * step leaves the page unchanged, as with num 1.
	 */
	private int index_1 = 1;
    //位移的倍数
    private double w = 0;

    /**
     * Time of the last back press that showed the exit toast; starting at 0 makes the first press
     * always show it.
     */
    private long exitTime = 0;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_index);

	    // 创建任务
        TimerTask task = new myTimerTask();
        // 单位毫秒
        timer = new Timer(true);
        // Starts at once and repeats every 500 ms on a daemon thread; the task only posts to
        // myHandler when MyApplication's start flag is set.
        timer.schedule(task, 0, 500);
      
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        height =metric.heightPixels;
        width = metric.widthPixels;
        // Both operands are int, so the division truncates before widening: a width of 1080 gives
        // 6.0, not 6.75.
        w=width/160;
        //速度表
        velocimeter = (VelocimeterView)findViewById(R.id.velocimeter);
        velocimeter.setValue(0, true);
        // 创建任务
        TimerTask post_task = new post_init();
        //单位发送请求指数
        timer_post.cancel();
        timer_post = new Timer(true);
        // post_init runs immediately, so a carno_info array already held by MyApplication is
        // picked up on the first tick.
        timer_post.schedule(post_task, 0,500);

        //初始化底部
        scork();

		// 初始化顶部信息栏
		view_init();

        //初始化数据
        title.setText("您的称号\n - -");// 我的称号
		// These TextViews are created in view_init, so these calls must stay after it.
		time.setText("更新时间\n - -");// 更新时间
		carno.setText("设备号\n - -");// 设备号
     
        // All five sub-scores start at 5 outline stars, the same empty state update_view uses when
        // there is no data.
        ge = new int[5];
        ge[0] = 5;ge[1] = 5;ge[2] = 5;ge[3] = 5;ge[4] = 5;
        //更新速度表数值
        velocimeter.setValue(0, true);
        
        //更新列表显示
		list();

		//日历图标
		ImageButton rili = (ImageButton) findViewById(R.id.btn_rili);
		rili.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
                // Opens the calendar only with a network connection; the name and index set on
                // MyApplication are the only data given, as the Intent carries no extras.
                boolean is_network = Post.isNetworkAvailable(IndexActivity.this);
                if (is_network) {
                    MyApplication.setName("rili");
					// index is 1-based over json, so the value stored is 0 for the first page.
					MyApplication.setIndex(index - 1);
					Intent intent = new Intent(IndexActivity.this, LoadingActivity.class);
					startActivity(intent);
                } else {
					Toast.makeText(getApplicationContext(), "当前没有网络", Toast.LENGTH_SHORT).show();
                }
			}
		});        
    }//onCreate结束  
	  
   @Override
	protected void onStart() {
		super.onStart();
	   System.out.println("start");
	   // Stops any running width animation; the handlers create a new timer before the next run.
	   list_timer.cancel();
   }
    
    // 负责处理消息的Handler  
    Handler myHandler = new Handler() {  
        // 2.重写消息处理函数  
        public void handleMessage(Message msg) {  
            super.handleMessage(msg);
            list_timer.cancel();
            //更新车辆信息
            muen_list.setVisibility(View.GONE);
            // Sort 2 steps the page backwards and 3 forwards, each wrapping within 1..num; other
            // values change nothing but still restart the animation. With num 3, sort 2 moves 1 to
            // 3, 2 to 1 and 3 to 2, and the dot of the new page gets tab_2 while the others get
            // tab_1.
            switch (MyApplication.getSort()) {
			case 2:
				if (num == 3) {
					if (index == 1) {
						index = 3;
						imageView_1.setImageResource(R.drawable.tab_1);
						imageView_2.setImageResource(R.drawable.tab_1);
						imageView_3.setImageResource(R.drawable.tab_2);
					} else if(index == 2){
						imageView_1.setImageResource(R.drawable.tab_2);
						imageView_2.setImageResource(R.drawable.tab_1);
						imageView_3.setImageResource(R.drawable.tab_1);
						index = index-1;
					}else {
						imageView_1.setImageResource(R.drawable.tab_1);
						imageView_2.setImageResource(R.drawable.tab_2);
						imageView_3.setImageResource(R.drawable.tab_1);
						index = index-1;
					}
				} else if (num == 2){
					// With two pages both directions toggle between 1 and 2.
					if (index == 1) {
						index = 2;
						imageView_1.setImageResource(R.drawable.tab_1);
						imageView_2.setImageResource(R.drawable.tab_2);	
					} else {
						index = 1;
						imageView_1.setImageResource(R.drawable.tab_2);
						imageView_2.setImageResource(R.drawable.tab_1);
					}
				} else if  (num == 1) {
					imageView_1.setImageResource(R.drawable.tab_2);
				}
				// update_view runs only on a real change, and index_1 is updated after it.
				if (index != index_1) {
					update_view();
					index_1 = index;					
				}
				
				break;
			case 3:
				// Mirror of the sort 2 case: with num 3 the page goes 1 to 2, 2 to 3 and 3 to 1.
				if (num == 3) {
					if (index == 3) {
						index = 1;
						imageView_1.setImageResource(R.drawable.tab_2);
						imageView_2.setImageResource(R.drawable.tab_1);
						imageView_3.setImageResource(R.drawable.tab_1);
					} else if(index == 2){
						imageView_1.setImageResource(R.drawable.tab_1);
						imageView_2.setImageResource(R.drawable.tab_1);
						imageView_3.setImageResource(R.drawable.tab_2);
						index = index+1;
					} else {
						imageView_1.setImageResource(R.drawable.tab_1);
						imageView_2.setImageResource(R.drawable.tab_2);
						imageView_3.setImageResource(R.drawable.tab_1);
						index = index+1;
					}
				} else if(num == 2) {
					if (index == 2) {
						index = 1;
						imageView_1.setImageResource(R.drawable.tab_2);
						imageView_2.setImageResource(R.drawable.tab_1);
					} else {
						index = 2;
						imageView_1.setImageResource(R.drawable.tab_1);
						imageView_2.setImageResource(R.drawable.tab_2);	
					}
				} else  if (num == 1) {
					imageView_1.setImageResource(R.drawable.tab_2);
				}
				if (index != index_1) {
					update_view();
					index_1 = index;				
				}
			default:
				break;
			}
            
            // number is not reset here, so an animation cut short by the cancel above resumes from
            // its last tick rather than from width/5.
            list_timer = new Timer(true);
            list_timer.schedule(new list_TimerTask(), 0, 100);
        }};

    // 数据更新后重建小图标并刷新界面
    Handler my_post = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The prompt and add button show when isDate_null() is false and hide otherwise;
            // is_add is only cleared in the shown case, so the prompt then opens the add-device
            // screen.
            if (!MyApplication.isDate_null()) {
                prompt.setVisibility(View.VISIBLE);
                is_add = false;
                prompt.setText("未绑定设备 点击绑定");
                imageView_6.setVisibility(View.VISIBLE);
            } else {
                prompt.setVisibility(View.GONE);
                prompt.setText("未绑定设备 点击绑定");
                imageView_6.setVisibility(View.GONE);
            }
            // A new array always restarts at the first page; index_1 is reset too so the next step
            // compares against it.
            index = 1;
            index_1 = 1;
            // The old dots are removed before tubiao adds a new set for the current num.
            bar.removeView(imageView_1);
            bar.removeView(imageView_2);
            bar.removeView(imageView_3);
            tubiao();
            update_view();
            // Unlike myHandler, this resets the tick counter, so the animation starts again from
            // its first tick.
            number = 0;
            list_timer.cancel();
            list_timer = new Timer();
            list_timer.schedule(new list_TimerTask(), 0, 100);
        }
    };

	    //循环的list
	    private class list_TimerTask extends TimerTask {
	        @Override
	        public void run() {
	        	// Runs on the timer thread; list_Handler uses msg.what, the value copied here at
	        	// send time, rather than the shared counter.
	        	number = number + 1;
	          	Message message = new Message();
	          	 message.what = number;		          	 
	          	list_Handler.sendMessage(message); 
		        // Clears the start flag on every tick, so a page-step request raised while the
		        // animation runs is usually cleared before myTimerTask's 500 ms poll sees it.
		        MyApplication.setStart(false);
	        }
	    }
	    Handler list_Handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				System.out.println(number);
				if (msg.what ==0) {
					listParams.width  = width/5;
				} 
				// Ticks 1 to 13 widen the list by width/25 each from width/5: with width 1080,
				// tick 1 gives 216 + 43 = 259 and tick 13 gives 216 + 561 = 777. Tick 14 stops the
				// timer and resets the counter, so the animation lasts about 1.3 s.
				if (msg.what <14) {
            		listParams.width  = (width/5+ width*msg.what/25) ;
            		listParams.height  = RelativeLayout.LayoutParams.WRAP_CONTENT;
            		index_list.setLayoutParams(listParams);
				} else {
					list_timer.cancel();
		            number = 0;
				}
			};
	    };
	//销毁
	@Override
	protected void onDestroy() {
		super.onDestroy();
        // All three timers are cancelled so no task keeps posting to this activity's handlers
        // after it is gone.
        timer.cancel();
        timer_post.cancel();
        list_timer.cancel();

    }

	// 初始化界面
	private void view_init() {

		bar = (RelativeLayout) findViewById(R.id.bar);
		barParams = (RelativeLayout.LayoutParams) bar.getLayoutParams();
		// The bar sits 5/14 of the screen height down; scork places the bottom area 250 px below
		// that same line.
		barParams.topMargin = height * 5 / 14;
		bar.setLayoutParams(barParams);

		// 小图标
		ImageView imageView_4 = new ImageView(this);
		RelativeLayout.LayoutParams imgparams_4 = new RelativeLayout.LayoutParams(
				45, 45);
		// The three 45 px icons sit over the left, middle and right thirds: for a width of 1080
		// their left edges are 138, 518 and 900.
		imgparams_4.leftMargin = width/6 - 42;
		imgparams_4.topMargin = 50;
		imageView_4.setLayoutParams(imgparams_4);
		imageView_4.setImageResource(R.drawable.title);
		bar.addView(imageView_4);

		ImageView imageView_5 = new ImageView(this);
		RelativeLayout.LayoutParams imgparams_5 = new RelativeLayout.LayoutParams(
				45, 45);
		imgparams_5.leftMargin = width / 2 - 22;
		imgparams_5.topMargin = 50;
		imageView_5.setLayoutParams(imgparams_5);
		imageView_5.setImageResource(R.drawable.device);
		bar.addView(imageView_5);

		// This local shadows the field imageView_6; the field keeps the add button made in scork,
		// which my_post and update_view show and hide.
		ImageView imageView_6 = new ImageView(this);
		RelativeLayout.LayoutParams imgparams_6 = new RelativeLayout.LayoutParams(
				45, 45);
		imgparams_6.leftMargin = width * 5 / 6;
		imgparams_6.topMargin = 50;
		imageView_6.setLayoutParams(imgparams_6);
		imageView_6.setImageResource(R.drawable.time);
		bar.addView(imageView_6);

		// 称号布局
		title = new TextView(IndexActivity.this);
		title.setText("您的称号\n - - ");// 我的称号
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		titleParams.topMargin = 110;
		// The three columns tile the full width: title from 0 to w/3 - 40, carno from there to
		// 2w/3 + 40, time from there to w; with width 1080 that is 0-320, 320-760 and 760-1080.
		titleParams.width = width / 3 - 40;
		title.setGravity(Gravity.CENTER_HORIZONTAL);
		title.setBackgroundResource(R.drawable.border_right);
		title.setTextSize(15);
		title.setTextColor(Color.argb(255, 255, 255, 255));
		title.setLineSpacing((float) 1.5, (float) 1.5);   
		title.setLayoutParams(titleParams);
		bar.addView(title);

		// 设备号
		carno = new TextView(IndexActivity.this);
		carno.setText("设备号\n - - ");// 设备号
		RelativeLayout.LayoutParams carnoParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		carnoParams.topMargin = 110;
		carnoParams.leftMargin = width / 3 - 40;
		carnoParams.width = width / 3 + 80;
		carno.setGravity(Gravity.CENTER_HORIZONTAL);
		carno.setBackgroundResource(R.drawable.border_right);
		carno.setTextSize(15);
		carno.setTextColor(Color.argb(255, 255, 255, 255));
		carno.setLineSpacing((float) 1.5, (float) 1.5);  

		carno.setLayoutParams(carnoParams);
		bar.addView(carno);

		// 指数更新时间
		time = new TextView(this);
		time.setText("指数更新时间\n - - ");// 指数更新时间
		RelativeLayout.LayoutParams timeParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		timeParams.topMargin = 110;
		timeParams.leftMargin = width * 2 / 3 + 40;
		timeParams.width = width / 3 - 40;
		time.setTextSize(15);
		time.setGravity(Gravity.CENTER_HORIZONTAL);
		time.setTextColor(Color.argb(255, 255, 255, 255));
		time.setLineSpacing((float) 1.5, (float) 1.5);  
		time.setLayoutParams(timeParams);
		bar.addView(time);

		ImageButton btn_muen = (ImageButton) findViewById(R.id.btn_muen);
		btn_muen.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				ListView muen = (ListView) findViewById(R.id.list_muen);
				// Only GONE counts as hidden, so a tap sets a VISIBLE or INVISIBLE menu to GONE.
				if ( muen.getVisibility() == View.GONE ) {
					muen.setVisibility(View.VISIBLE);
				} else {
					muen.setVisibility(View.GONE);
				}

			}
		});
	}

	private void scork() {
		RelativeLayout srock = (RelativeLayout) findViewById(R.id.srock_list);
		RelativeLayout.LayoutParams srockParams = (RelativeLayout.LayoutParams) srock.getLayoutParams();
		// 底部布局
		srockParams.topMargin = height * 5 / 14 + 250;
		srockParams.height = height - height * 5 / 14 - 250 - 75;
		srockParams.width = width;
		srock.setBackgroundColor(Color.argb(255, 255, 255, 255));
		srock.setLayoutParams(srockParams);
		
		//添加按钮
		imageView_6 = new ImageView(IndexActivity.this);
		RelativeLayout.LayoutParams imgparams_6 = new RelativeLayout.LayoutParams(
				height/50, height/50);
		imgparams_6.topMargin = height/100;
		imgparams_6.leftMargin = width - 58;
		imageView_6.setLayoutParams(imgparams_6);
		imageView_6.setImageResource(R.drawable.add);

		srock.addView(imageView_6);
				
		//提示绑定设备
		prompt = new TextView(IndexActivity.this);;
		prompt.setText("未绑定设备 点击绑定");
		RelativeLayout.LayoutParams promptParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		promptParams.height = height/25;
		promptParams.width = width;
		prompt.setBackgroundColor(Color.argb(38, 0, 0, 0));
		prompt.setGravity(Gravity.CENTER);
		prompt.setTextSize(13);
		prompt.setTextColor(Color.argb(255, 0, 0, 0));

		prompt.setLayoutParams(promptParams);
		srock.addView(prompt);
		        
        //指数子列表
        index_list = (ListView) findViewById(R.id.list);
        listParams = (RelativeLayout.LayoutParams)index_list.getLayoutParams();
        // listParams is kept in a field because list_Handler and update_view reuse it to resize
        // the list.
        listParams.topMargin = 100;
        index_list.setLayoutParams(listParams);
        
		prompt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only the unbound state opens the add-device screen; once update_view has shown a
				// device entry, taps do nothing.
				if (!is_add) {
					Intent intent = new Intent(IndexActivity.this, AddDeiviceActivity.class);
					startActivity(intent);
				}

			}
		});

		muen_list = (ListView) findViewById(R.id.list_muen);
	  	// Row order follows muen, and the click handler below treats position 0 as add device and
	  	// 1 as unbind.
	  	adapter_muen = new ImageSimpleAdapter(getApplicationContext(),getmuen(),R.layout.muen_list,
				new String[] {"title"}, 
				new int[] {R.id.title_muen});
		muen_list.setAdapter(adapter_muen);

		muen_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				muen_list.setVisibility(View.INVISIBLE);
				switch (position) {
					case 0:
						muen_list.setVisibility(View.GONE);
						Intent add_device = new Intent(IndexActivity.this, AddDeiviceActivity.class);
						startActivity(add_device);
						break;
					case 1:
						muen_list.setVisibility(View.GONE);
						// Unbinding is only offered when MyApplication holds a carno from
						// update_view; it is emptied when json has no entries.
						if (MyApplication.getN() != null && !MyApplication.getN().equals("")) {
							new AlertDialog.Builder(IndexActivity.this).setTitle("解绑设备")
									.setMessage("确认解绑该" + MyApplication.getN()  + "与设备的绑定？")
									.setPositiveButton("解绑", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											MyApplication.setName("del_device");
											Intent inent = new Intent(IndexActivity.this, LoadingActivity.class);
											startActivity(inent);
										}
									})
									.setNegativeButton("取消", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {

										}
									})
									.show();
						} else {
							new AlertDialog.Builder(IndexActivity.this).setTitle("解绑设备")
									.setMessage("当前没有设备可以解绑！！！")
									.setPositiveButton("解绑", null)
									.show();
						}
					default:
						break;
				}
			}
		});
	}

	// 加载并更新底部指数
	private void list() {
		// A new adapter is built on each call, so getData runs again and the list reflects the
		// current ge.
		adapter = new ImageSimpleAdapter(getApplicationContext(),getData(),R.layout.index_list,
				new String[]{"title","star_1","star_2","star_3","star_4","star_5"},
				new int[]{R.id.list_title,R.id.img_star_1,R.id.img_star_2,
						R.id.img_star_3,R.id.img_star_4,R.id.img_star_5});
		index_list.setAdapter(adapter);   
	}

	// 输入底部指数的数据
	private List<Map<String, Object>> getData() {
		list = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < 5; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("title", event[i]);
			// The first ge[i] stars are outlines and the rest filled: ge[i] = 2 gives outlines for
			// star_1 and star_2 and filled stars for star_3 to star_5. Each ge[i] is taken to lie
			// in 0..5 so all five keys are set.
			for (int j = 1; j <= ge[i]; j++) {
				map.put("star_" + j, R.drawable.star_outline);
			}
			for (int k = ge[i] + 1; k <= 5; k++) {
				map.put("star_" + k, R.drawable.star);
			}
			list.add(map);
		}
		return list;
	}

	   private List<Map<String,Object>> getmuen(){
	    	// Each row maps title to a drawable id from muen rather than to text.
	    	list_muen = new ArrayList<Map<String,Object>>();
			for(  int i =0; i<muen.length; i++)
			{
				Map<String,Object>map = new HashMap<String ,Object>();
				map.put("title", muen[i]);
				list_muen.add(map);
			}
	    	return list_muen;
			 
		}

	// 加载底部小图标
	private void tubiao() {
		// Dots are 20 px squares 40 px apart, centred near width/2: for three dots the left edges
		// are width/2 - 55, - 15 and + 25. A num outside 1..3 adds none.
		switch (num) {
		case 1:
			imageView_1 = new ImageView(this);
			imgparams_1 = new RelativeLayout.LayoutParams(20, 20);
			imgparams_1.leftMargin = width / 2 - 15;
			imageView_1.setLayoutParams(imgparams_1);
			imageView_1.setImageResource(R.drawable.tab_1);
			bar.addView(imageView_1);
			break;
		case 2:
			imageView_1 = new ImageView(this);
			imgparams_1 = new RelativeLayout.LayoutParams(20, 20);
			imgparams_1.leftMargin = width / 2 - 35;
			imageView_1.setLayoutParams(imgparams_1);
			imageView_1.setImageResource(R.drawable.tab_1);
			bar.addView(imageView_1);

			imageView_2 = new ImageView(this);
			imgparams_2 = new RelativeLayout.LayoutParams(20, 20);
			imgparams_2.leftMargin = width / 2 + 5;
			imageView_2.setLayoutParams(imgparams_2);
			imageView_2.setImageResource(R.drawable.tab_1);
			bar.addView(imageView_2);
			break;
		case 3:
			imageView_1 = new ImageView(this);
			imgparams_1 = new RelativeLayout.LayoutParams(20, 20);
			imgparams_1.leftMargin = width / 2 - 55;
			imageView_1.setLayoutParams(imgparams_1);
			imageView_1.setImageResource(R.drawable.tab_1);
			bar.addView(imageView_1);

			imageView_2 = new ImageView(this);
			imgparams_2 = new RelativeLayout.LayoutParams(20, 20);
			imgparams_2.leftMargin = width / 2 - 15;
			imageView_2.setLayoutParams(imgparams_2);
			imageView_2.setImageResource(R.drawable.tab_1);
			bar.addView(imageView_2);

			imageView_3 = new ImageView(this);
			imgparams_3 = new RelativeLayout.LayoutParams(20, 20);
			imgparams_3.leftMargin = width / 2 + 25;
			imageView_3.setLayoutParams(imgparams_3);
			imageView_3.setImageResource(R.drawable.tab_1);
			bar.addView(imageView_3);
			break;
		}
		// The first dot is highlighted to match index being reset to 1. With no entry there is no
		// dot.
		if (imageView_1 != null)
			imageView_1.setImageResource(R.drawable.tab_2);
	}

	// 加载上部的指数
	private void update_view() {

		try {
			// json is read without a null check, so this must not run before post_init has stored
			// an array.
			if (json.length() != 0) {

				// index is used as the array position as is, so it must stay below json.length();
				// with num = length - 1 the range 1..num does.
				JSONObject data = (JSONObject) json.get(index);
                JSONObject score = (JSONObject) data.get("score");
                //判斷是否拿到了數據
                if (!score.getBoolean("err")) {
					prompt.setText("今天没有数据产生！！！");
					// is_add becomes true in both data cases, so the prompt no longer opens the
					// add-device screen.
					is_add = true;
					prompt.setVisibility(View.VISIBLE);
					title.setText("您的称号\n - -");// 我的称号
					time.setText("更新时间\n - -");// 更新时间
					carno.setText("设备号\n" +  data.getString("ser"));// 设备号
					ge = new int[5];
					ge[0] = 5;ge[1] = 5;ge[2] = 5;ge[3] = 5;ge[4] = 5;
					velocimeter.setValue(0, true);
                } else {
					prompt.setVisibility(View.GONE);
					is_add = true;
	                title.setText("您的称号\n" + score.getString("title"));// 我的称号
	                // marktime must have at least 10 characters; a shorter value throws
	                // StringIndexOutOfBoundsException, which the JSONException catch does not
	                // handle.
	                time.setText("更新时间\n" + score.getString("marktime").substring(0, 10));// 更新时间
	                carno.setText("设备号\n" + score.getString("serialnumber"));// 设备号
	                ge = new int[5];
	                // Each sub-score counts filled stars, so it is stored as 5 minus the score: a
	                // dangerous_score of 4 leaves 1 outline star.
	                ge[0] = 5 - score.getInt("dangerous_score");
	                ge[1] = 5 - score.getInt("ldw_score");
	                ge[2] = 5 - score.getInt("fcw_first_score");
	                ge[3] = 5 - score.getInt("onlane_score");
	                ge[4] = 5 - score.getInt("redical_score");
					//更新速度表数值
	                velocimeter.setValue(score.getInt("score"), true);
                }
				// R.id.carno is a separate view from the carno field built in view_init; it shows
				// the entry's carno, which is also stored in MyApplication for the unbind dialog.
				TextView no = (TextView) findViewById(R.id.carno);
				no.setTextColor(Color.argb(255,255,255,255));
				no.setText(data.getString("carno"));
				MyApplication.setN(data.getString("carno"));
                //更新列表显示
				list();
				// list() replaces the adapter, and listParams is reapplied so the width set by the
				// animation stays.
				index_list.setLayoutParams(listParams);
			} else {
				// An empty array is the unbound state: is_add false lets the prompt open the
				// add-device screen, and MyApplication's carno is emptied so the unbind menu
				// reports nothing to unbind.
				prompt.setVisibility(View.VISIBLE);
				is_add = false;
	            prompt.setText("未绑定设备 点击绑定");
	            imageView_6.setVisibility(View.VISIBLE);
				title.setText("您的称号\n - -");// 我的称号
				time.setText("更新时间\n - -");// 更新时间
				carno.setText("设备号\n - -");// 设备号
				ge = new int[5];
				ge[0] = 5;ge[1] = 5;ge[2] = 5;ge[3] = 5;ge[4] = 5;
				velocimeter.setValue(0, true);
				TextView no = (TextView) findViewById(R.id.carno);
				no.setTextColor(Color.argb(255,255,255,255));
				no.setText("车牌号");
				MyApplication.setN("");
				//更新列表显示
				list();
				index_list.setLayoutParams(listParams);
			}

		} catch (JSONException e) {
			// A JSONException partway leaves earlier widget changes in place and skips list().
			e.printStackTrace();
		}
	}
	    
	    @Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			if ((keyCode == KeyEvent.KEYCODE_BACK)&&(event.getAction() == KeyEvent.ACTION_DOWN))
			{
				// Back presses more than 2000 ms apart only show the toast and restart the window;
				// a second press within it leaves the app.
				if((System.currentTimeMillis()-exitTime) > 2000)  //两次按键间隔超过2秒时提示
				{
					Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();                                
					exitTime = System.currentTimeMillis();   
				} else {
					// From API 8 on, the home screen is brought forward and the process ends with
					// System.exit; older systems end it through ActivityManager.restartPackage.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
						Intent startMain = new Intent(Intent.ACTION_MAIN);
						startMain.addCategory(Intent.CATEGORY_HOME);
						startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(startMain);
						System.exit(0);
					} else {//旧版本系统通过重启包结束程序
						ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
						am.restartPackage(getPackageName());
					}
				}
				// The back key is always consumed, so the default finish never runs.
				return true;
			}
			return super.onKeyDown(keyCode, event);
		}
    
        // 循环查询是否需要切换，每0.5秒查询一次  
        private class myTimerTask extends TimerTask {  
  
            @Override
            public void run() {
          	   // The flag is cleared before posting, so each request yields one step.
          	   if(MyApplication.isStart()){
          		   MyApplication.setStart(false);
         		   /* 发送消息 */  
              	   Message message = new Message();  
                   myHandler.sendMessage(message);  
          	   }
            }
        }
        
        
        // 循环查询是否有数据改动，每0.5秒查询一次  
        private class post_init extends TimerTask {  
  
            @Override 
            public void run() {
            	try {
                    JSONObject intent_msg = MyApplication.getIntent_msg();
                    if (MyApplication.isData_type()) {
	            		// != compares references: a new JSONArray object triggers a reload even
	            		// with equal contents, and the same object never reloads.
	            		if( json != intent_msg.get("carno_info") ){ 
	            			System.out.println("11");
    						json = (JSONArray) intent_msg.get("carno_info");
	            			// update_view selects positions 1..num, hence length - 1; an empty
	            			// array gives -1, for which tubiao adds no dots.
	            			num = json.length() - 1;
	            			Message message = new Message(); 
	              	        my_post.sendMessage(message);
            			} else {
                	      	   // The flag is set before LoadingActivity starts, so the 500 ms poll
                	      	   // launches it once rather than on every tick.
                	      	   if (!MyApplication.isCarno_json()) {
                	      		  list_timer.cancel();
                	      		MyApplication.setCarno_json(true);
                	      		MyApplication.setName("carno_info");
                	      		Intent inent = new Intent(IndexActivity.this, LoadingActivity.class);
                	      		startActivity(inent);
                	      	   }
            			}
            		} 
				} catch (JSONException e) {
					e.printStackTrace();
				}
            }
        } 
}
