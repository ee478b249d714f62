/*
 * Shows a month-paged calendar above a list of driving figures and star ratings for the selected
 * vehicle. The list is filled once from the "day" array held by MyApplication. Focusing a day cell
 * writes that date and the device id into MyApplication's shared rili_day object, clears the
 * rili_type flag and starts LoadingActivity. A 100 ms timer then waits for that flag to turn true
 * and wakes viewHandler on the main thread. viewHandler reads the new "rili_day" result and
 * rebuilds the list. The timer and json_day/ge are the state shared between these steps.
 */
package solrovan.com.tab2.Rili;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import solrovan.com.tab2.ImageSimpleAdapter;
import solrovan.com.tab2.LoadingActivity;
import solrovan.com.tab2.MyApplication;
import solrovan.com.tab2.R;
import solrovan.com.tab2.adapter.SpinnerArrayAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RiliActivity extends FragmentActivity implements DatePickerDialog.OnDateSetListener,View.OnFocusChangeListener {
	
    private View imgPreviousMonth;
    private View imgNextMonth;
    private TextView txtTitleGregorian;
    private TextView txtTitleLunar;
    private TextView txtTitleAddition;
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private DateFormatter formatter;
    private SpinnerArrayAdapter adapterCity;
    /**
     * Row titles for getData: the first three rows show values from json_day, the last five show
     * star ratings from ge[0..4].
     */
    private String [] event = {"平均速度","行使时间","行使距离","安全指数","车道偏移指数","前碰撞指数","骑线行驶指数","激进指数"};
    /**
     * Filled star count per rating row, computed as 5 minus a score, so a score of 0 gives five
     * filled stars.
     */
    private int []ge;
    private JSONArray json_day;
    private Timer timer;
    private String[] carnoInfo = MyApplication.getCarnoInfo();
    private String[] dids = MyApplication.getDids();
    /**
     * Read once when the activity is built, so it follows the index MyApplication holds at that
     * moment.
     */
    private String did = dids[MyApplication.getIndex()];

    
    /**
     * Page position is months since January of LunarCalendar's minimum year: with minimum year Y,
     * March of Y+2 gives 2*12 + 2 = 26, because Calendar.MONTH is zero-based.
     */
    private int getTodayMonthIndex(){
    	Calendar today = Calendar.getInstance();
    	int offset = (today.get(Calendar.YEAR) - LunarCalendar.getMinYear()) * 12 + today.get(Calendar.MONTH);        	
        return offset;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rili);
        formatter = new DateFormatter(getResources());
		try {
			
			// In this array, positions 0 to 2 are the list values and position 3 is the score
			// object.
			json_day   = MyApplication.getIntent_msg().optJSONArray("day");
			if(json_day!=null)
			{
				JSONObject score = json_day.optJSONObject(3);
			
				// With no score object, or no "day" array at all, every rating row shows five
				// filled stars.
				if(score == null){
					ge = new int[5];
					ge[0] = 5;
					ge[1] = 5;
					ge[2] = 5;
					ge[3] = 5;
					ge[4] = 5;
				}
				else
				{
					ge = new int[5];
					// Worked case: dangerous_score 2 gives ge[0] = 3, so getData marks stars 1 to
					// 3 with no_star_1 and stars 4 to 5 with no_star.
					ge[0] = 5-score.getInt("dangerous_score");
					ge[1] = 5-score.getInt("ldw_score");
					ge[2] = 5-score.getInt("fcw_first_score");
					ge[3] = 5-score.getInt("onlane_score");
					ge[4] = 5-score.getInt("redical_score");
				}
			}
			else{
				ge = new int[5];
				ge[0] = 5;
				ge[1] = 5;
				ge[2] = 5;
				ge[3] = 5;
				ge[4] = 5;
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

        ImageButton back = (ImageButton)findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
        TextView carno = (TextView)findViewById(R.id.carno);
        carno.setText(carnoInfo[MyApplication.getIndex()]);
        imgPreviousMonth = findViewById(R.id.imgPreviousMonth);
        imgNextMonth = findViewById(R.id.imgNextMonth);
        txtTitleGregorian = (TextView) findViewById(R.id.txtTitleGregorian);
       
        mPager = (ViewPager) findViewById(R.id.pager);
        
        RelativeLayout.LayoutParams mpage=(RelativeLayout.LayoutParams)mPager.getLayoutParams();
	    DisplayMetrics metric = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(metric);
	    int height = metric.heightPixels;   // 屏幕高度（像素）
	    // The pager takes two fifths of the screen height, for example 768 px on a 1920 px screen.
	    mpage.height = height*2/5;
	    mPager.setLayoutParams(mpage);
	    
        mPagerAdapter = new CalendarPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        mPager.setOnPageChangeListener(new simplePageChangeListener());
        // Opens on the current month using the same position formula that onPageSelected reverses
        // into the title.
        mPager.setCurrentItem(getTodayMonthIndex());   
        int width = metric.widthPixels;  // 屏幕宽度（像素）
        
        ListView index_list = (ListView) findViewById(R.id.list_rili);
        
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) index_list.getLayoutParams();
        
        index_list.setLayoutParams(layoutParams);
        
        ImageSimpleAdapter adapter = new ImageSimpleAdapter(getApplicationContext(), getData(),//需要绑定的数据
	            R.layout.rili_list,//每一行的布局 
	            //动态数组中的数据源的键对应到定义布局的View中
	            new String[] { "title","content","star_1","star_2","star_3","star_4","star_5"},
				               new int[] {R.id.rili_title,R.id.rili_content,R.id.rili_star_1,R.id.rili_star_2,R.id.rili_star_3,R.id.rili_star_4,R.id.rili_star_5}
				
				        );
        index_list.setAdapter(adapter);
        
        index_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
    
        	
        });
        

    }

    public void onCellClick(View v){

    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Same month-offset formula as getTodayMonthIndex; monthOfYear from DatePickerDialog is
        // zero-based, like Calendar.MONTH.
        int offset = (year - LunarCalendar.getMinYear()) * 12 + monthOfYear;
        mPager.setCurrentItem(offset);

    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
    	if(hasFocus){
    		// Each day cell carries its LunarCalendar in its tag, and this cast depends on that.
    		LunarCalendar lc = (LunarCalendar)v.getTag();
    		formatter.getFullDateInfo(lc);
            int day = lc.getGregorianDate(Calendar.DAY_OF_MONTH);
            int month = lc.getGregorianDate(Calendar.MONTH);
            String month_s ;
            month = month +1;
            if(month < 10)
            	month_s = "0"+month;
            else
            	month_s = String.valueOf(month);
            int year = lc.getGregorianDate(Calendar.YEAR);
            // Month is zero-padded but day is not, so month index 2 and day 5 give "-03-5".
            String result  = String.valueOf(year)+"-"+month_s+"-"+day;
            MyApplication.setName("rili_day");
            JSONObject rili_day = MyApplication.getRili_day();
			try {
				rili_day.put("did",did);
				rili_day.put("time",result);
			} catch (JSONException e) {
				e.printStackTrace();
			}
            // The flag is cleared before LoadingActivity starts, so the timer reacts only when the
            // flag is set to true again later.
            MyApplication.setRili_type(false);
            Intent intent = new Intent(RiliActivity.this,LoadingActivity.class);
            startActivity(intent);
            // Cancelling the old timer keeps at most one poller running when cells are focused in
            // quick succession.
            if (timer != null)
                timer.cancel();
            // Daemon timer, so it does not keep the process alive; each poll runs on the timer's
            // background thread.
            timer = new Timer(true);
            timer.schedule(new viewTimer(), 0, 100);
    	}
    }
    public void onMenuImageClick(View v){
        switch (v.getId()){
            case R.id.imgPreviousMonth:
                mPager.setCurrentItem(mPager.getCurrentItem()-1);
                break;
            case R.id.imgNextMonth:
                mPager.setCurrentItem(mPager.getCurrentItem()+1);
                break;
         
        }
    }
    
    /**
     * Builds eight rows in event order. Rows 0 to 2 take json_day.getString(i), or " - - " when
     * json_day is null. Rows 3 to 7 take their star count from ge[i-3]. The star keys star_1 to
     * star_5 map to the seven-view row layout through the adapter's from/to arrays.
     */
    private List<Map<String, Object>> getData() {        
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        Map<String, Object> map ;
        for(int i=0;i<8;i++)
        {
        	
        	if(i<3)
        	{
        		if(json_day!=null)
        		{
        			map = new HashMap<String, Object>();
        			System.out.println(i);
        			map.put("title",event[i]);
	        		try {
						map.put("content",json_day.getString(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
	        		list.add(map);
        		}
        		else
        		{
        			map = new HashMap<String, Object>();
        			map.put("title",event[i]);
	        		map.put("content", " - - ");
	        		list.add(map);
        		
        		}
        		
        	}else{
        		map = new HashMap<String, Object>();
        		map.put("title",event[i]);
        		map.put("content", "");
        		for(int j=1;j<=ge[i-3];j++)
        			map.put("star_"+j, R.drawable.no_star_1);
        		for(int j=ge[i-3]+1;j<=5;j++)
        			map.put("star_"+j, R.drawable.no_star);
        		list.add(map);
        	}
        	
            
        }
        return list;
    }
    
    private class simplePageChangeListener extends ViewPager.SimpleOnPageChangeListener{
        @Override
        public void onPageSelected(int position) {
            StringBuilder title = new StringBuilder();
            // Reverses the page formula: position 26 gives year Y + 2 and month 26 % 12 + 1 = 3,
            // shown as "Y+2-03".
            title.append(LunarCalendar.getMinYear() + position / 12);
            title.append('-');
            int month = position%12+1;
            if(month<10)title.append('0');
            title.append(month);
            txtTitleGregorian.setText(title);
            // Only re-enables the arrow buttons; nothing here disables them.
            if(position<mPagerAdapter.getCount()-1 && !imgNextMonth.isEnabled())imgNextMonth.setEnabled(true);
            if(position>0 && !imgPreviousMonth.isEnabled())imgPreviousMonth.setEnabled(true);            
        }
    }
    
    /**
     * Created as a field on the UI thread, so handleMessage runs there and may touch the ListView
     * that the timer thread cannot.
     */
    Handler viewHandler = new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			JSONObject rili_day = MyApplication.getIntent_msg().optJSONObject("rili_day");
			// Replaces json_day and ge before getData runs, because getData reads both fields.
			json_day = rili_day.optJSONArray("day");
			if(rili_day.optJSONObject("score")!=null)
			{
				JSONObject score = rili_day.optJSONObject("score");
				ge = new int[5];
				try {
					ge[0] = 5-score.getInt("dangerous_score");
					ge[1] = 5-score.getInt("ldw_score");
					ge[2] = 5-score.getInt("fcw_first_score");
					ge[3] = 5-score.getInt("onlane_score");
					ge[4] = 5-score.getInt("redical_score");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else 
			{
				ge = new int[5];
				ge[0] = 5;
				ge[1] = 5;
				ge[2] = 5;
				ge[3] = 5;
				ge[4] = 5;
			}
			
			ListView index_list = (ListView) findViewById(R.id.list_rili);
			// A new adapter replaces the old one so the list redraws with the fresh rows.
			ImageSimpleAdapter adapter = new ImageSimpleAdapter(getApplicationContext(), getData(),//需要绑定的数据
		            R.layout.rili_list,//每一行的布局 
				               new String[] { "title","content","star_1","star_2","star_3","star_4","star_5"},
					               new int[] {R.id.rili_title,R.id.rili_content,R.id.rili_star_1,R.id.rili_star_2,R.id.rili_star_3,R.id.rili_star_4,R.id.rili_star_5}
					
					        );
         index_list.setAdapter(adapter);
			
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops polling so the timer thread no longer posts to this activity after it is gone.
		if (timer != null)
			timer.cancel();
	}

	class viewTimer extends TimerTask{
		public void run(){
			if(MyApplication.isRili_type()== true)
			{
				MyApplication.setRili_type(false);
				// Cancelling from inside run ends the polling after this single hand-off to
				// viewHandler.
				timer.cancel();
				Message msg = new Message();
				viewHandler.sendMessage(msg);
			}
		}
	}
}
