/*
 * Shows one event image at a time from the "path" array returned by Data.getactivity, with arrow
 * buttons to step through the entries. An optional link taken from the matching "url" entry opens
 * when its image is tapped. When Wi-Fi is connected, onCreate starts LoadingActivity with the name
 * "activity". While the screen is resumed, a 500 ms timer polls MyApplication's activity_type flag
 * and, through a main-looper handler, moves forward or back according to MyApplication.getSort().
 * A double press of Back within two seconds leaves the app.
 */
package solrovan.com.tab2.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import solrovan.com.tab2.Data;
import solrovan.com.tab2.LoadingActivity;
import solrovan.com.tab2.MyApplication;
import solrovan.com.tab2.R;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("ResourceType")
public class EventActivity extends Activity{
	/**
	 * Position in json_activity of the image being shown; update_img also uses it to pick the
	 * matching url entry.
	 */
	private int index = 0;
	private RelativeLayout img;
	private ImageButton left ;
	private ImageButton right ;
	private JSONArray urls;
	private JSONArray json_activity;
	private JSONObject json;
	private String url;
	/**
	 * Created up front so the cancel calls in onResume, onPause and onDestroy always have a timer
	 * to act on.
	 */
	private Timer timer = new Timer();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_event);
		
		ConnectivityManager connectivityManager=(ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);       
		NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if(wifiNetworkInfo != null && wifiNetworkInfo.isConnected())
		{
			MyApplication.setName("activity");
			Intent intent = new Intent(EventActivity.this,LoadingActivity.class);
			startActivity(intent);
		}
		
		left = (ImageButton)findViewById(R.id.img_btn_left);
		left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				view_right();
			}
		});
		
		right = (ImageButton)findViewById(R.id.img_btn_right);
		right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				view_left();
			}
		});
		right.setVisibility(View.GONE);
		// Alpha 55 out of 255 leaves the button backgrounds about one fifth opaque.
		right.getBackground().setAlpha(55);
		left.setVisibility(View.GONE);
		left.getBackground().setAlpha(55);
	}
	
	/**
	 * Moves to the next entry. Both arrows are hidden first, and after a move only the left arrow
	 * is shown again. With 3 entries, going from index 0 to 1 shows the left arrow; at index 2
	 * nothing changes and both stay hidden.
	 */
	public void view_left(){
		left.setVisibility(View.GONE);
		right.setVisibility(View.GONE);
		if(index < json_activity.length()-1)
		{
			index ++;
			update_img();
			if(index!=0 && json_activity.length()>1)
				left.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Moves to the previous entry. The right arrow comes back only on reaching index 0 while there
	 * is more than one entry.
	 */
	public void view_right(){
		left.setVisibility(View.GONE);
		right.setVisibility(View.GONE);
		if(index > 0)
		{
			index --;
			update_img();
		}
		if(index == 0 && json_activity.length()>1)
			right.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d("start","1");
		// Reloaded on each resume, so changes to the stored activity data appear when the screen
		// returns to the front.
		json = Data.getactivity(EventActivity.this);
		json_activity = json.optJSONArray("path");
		if(json_activity.length()>1 && index==0)
			right.setVisibility(View.VISIBLE);
		update_img();
		// Cancels the previous timer before replacing it, because a cancelled Timer cannot
		// schedule new tasks.
		timer.cancel();
		timer = new Timer(true);
    	timer.schedule(new sliding(), 0, 500);
	}
	@Override
	protected void onPause() {
		super.onPause();
		timer.cancel();
	}
	
	
	@Override 
	protected void onDestroy() {
		super.onDestroy();
		timer.cancel();
	}
	
	class MyHandler extends Handler {
		public MyHandler(Looper looper) {
			super(looper);
		}

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Sort value 2 advances and 3 steps back; any other value is ignored.
			switch(MyApplication.getSort()){
			case 2:
				view_left();
				break;
			case 3:
				view_right();
				break;
			}
			
		}
	}
	
	@SuppressWarnings("deprecation")
	private class sliding extends TimerTask{
		@Override
		public void run() {
			// The handler is bound to the main looper so that view_left and view_right change
			// views on the UI thread, not on the timer thread.
			Looper looper = Looper.getMainLooper();
			if(MyApplication.isActivity_type()== true)
			{
				// Clearing the flag first makes each true setting trigger a single step.
				MyApplication.setActivity_type(false);
				Handler handler = new MyHandler(looper);
				Message msg = handler.obtainMessage(1,1,1, "其他线程发消息了");
				handler.sendMessage(msg);
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	private void update_img(){
		if(json_activity.opt(index) !=null)
		{
			img = (RelativeLayout)findViewById(R.id.activity_img);
			// Images are read from the SOLROVAN folder in external storage, named by the path entry.
			// A missing file leaves the current background in place.
			File myCaptureFile = new File(Environment.getExternalStorageDirectory()+"/SOLROVAN/"+json_activity.opt(index).toString());
			if(myCaptureFile.exists()){
				img.setBackgroundDrawable(new BitmapDrawable(BitmapFactory.decodeFile(Environment.getExternalStorageDirectory()+"/SOLROVAN/"+json_activity.opt(index).toString())));
			}
		}
		ImageView img_url = (ImageView) findViewById(R.id.iv_start_weibo);
		urls = json.optJSONArray("url");
		// The "[]" check skips an empty array, so the link icon keeps its previous visibility when
		// no urls exist.
		if(urls != null && !urls.toString().equals("[]"))
		{
			url = urls.opt(index).toString();
			// A JSON null entry turns into the text "null" through toString, so that text is
			// treated as having no link.
			if(url.equals("null") || url.length()<=0 )
				img_url.setVisibility(View.GONE);
			else 
				img_url.setVisibility(View.VISIBLE);
		}
		
		// The listener reads the url field at tap time, so it opens the link of the image
		// currently shown.
		img_url.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				Uri uri = Uri.parse(url); 
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			}
		});
	}
	
	@SuppressWarnings("deprecation")
	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
        if (keyCode == KeyEvent. KEYCODE_BACK 
                && event.getAction() == KeyEvent. ACTION_DOWN) {  
        	
                // exitTime starts at 0, so the first press always shows the toast; a second press
                // within 2000 ms exits.
                if ((System.currentTimeMillis() - exitTime) > 2000) {  
                         Toast.makeText(getApplicationContext(),"再按一次退出程序",Toast. LENGTH_SHORT).show();  
                         exitTime = System.currentTimeMillis();  
                } else {
                        // Above API level 7, the code sends the user to the home screen and then
                        // ends the process; otherwise it uses the older
                        // ActivityManager.restartPackage call.
                        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
                        {
                        	Intent startMain = new Intent(Intent.ACTION_MAIN);
                			startMain.addCategory(Intent.CATEGORY_HOME);
                			startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                			startActivity(startMain);
                			System.exit(0);
                	  
                        }
                        else
                        {
                        	 ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
         	      	   
        	      		 am.restartPackage(getPackageName());
                        }
                }  
                // Consumes the Back key in both branches, so the activity is never finished the
                // usual way.
                return true;  
        }  else  
                return super.onKeyDown(keyCode, event);  
  }  
	private long exitTime = 0;
}
