/*
 * Lets the user bind a device to a plate number, with the device serial either typed in or filled
 * from a scan returned by CaptureActivity. The fields are checked locally, then stored in
 * MyApplication before LoadingActivity is opened. A Timer polls MyApplication every 100 ms until
 * its add flag is set. It then forwards the "add_device" code from MyApplication.getIntent_msg()
 * to the my_post Handler, which shows a message or, on success, asks whether to add another
 * device.
 */
package solrovan.com.tab2;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import solrovan.com.tab2.zxing.activity.CaptureActivity;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class AddDeiviceActivity extends Activity {
	private TextView textMsg;
	private EditText phone;
	private EditText ser;
	private EditText carno;
	private Timer timer;
	private int height;
	private int width;
	private List<NameValuePair> params;
	/**
	 * Set when a code 4 reply arrives; after that the on-screen back button calls
	 * MyApplication.setCarno_json(false), as the dialog's No button does.
	 */
	private boolean Type=false;
	/**
	 * Runs on the thread that created the activity, so the timer thread posts here instead of
	 * touching views. msg.what is the add_device code: 0 is an unknown device, 1 already bound, 4
	 * success, 5 three devices already bound, and any other value a generic failure.
	 */
	Handler my_post = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			textMsg = (TextView) AddDeiviceActivity.this
					.findViewById(R.id.text_msg);
			switch (msg.what) {
			case 0:
				textMsg.setText("该设备号不存在！！！");
				break;
			case 1:
				textMsg.setText("该设备已经被绑定！！！");
				break;
			case 4:
				Type=true;
				new AlertDialog.Builder(AddDeiviceActivity.this).setTitle("设备添加成功")
				.setMessage("是否继续添加！！！")
				.setPositiveButton("是", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((TextView) findViewById(R.id.text_msg)).setText("");
						EditText carno=(EditText)findViewById(R.id.edit_carno);
						carno.setText("");
						carno.setHint("车牌号：");
						EditText ser=(EditText)findViewById(R.id.edit_ser);
						ser.setText("");
						ser.setHint("设备号：");
					}
				}).setNegativeButton("否", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clears the car-number flag in MyApplication before closing, the same
						// step the back button takes once Type is set.
						MyApplication.setCarno_json(false);
						finish();
					}
				})
				.show();
				break;
			case 5:
				textMsg.setText("您已经绑定3台设备了!!!");
				break;
			default:
				textMsg.setText("该设备添加失败！！！");
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_device);
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);

		height = metric.heightPixels;
		width = metric.widthPixels;
		GifView btn = (GifView) findViewById(R.id.btn_sweep);
		btn.setMovieResource(R.drawable.sweep);
		// 监听模拟点击事件
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent openCameraIntent = new Intent(AddDeiviceActivity.this,
						CaptureActivity.class);
				// Request code 0 is not checked in onActivityResult, where any OK result fills the
				// serial field.
				startActivityForResult(openCameraIntent, 0);
			}
		});
		phone = (EditText) findViewById(R.id.edit_phone);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) phone
				.getLayoutParams();// 取控件当前的布局参数
		// With a 1080-pixel-wide screen this gives 1080 * 4 / 5 = 864 pixels; the same width is
		// applied to all three fields.
		params.width = width * 4 / 5;// 控件的宽设成屏幕宽度的4/5
		phone.setLayoutParams(params);
		ser = (EditText) findViewById(R.id.edit_ser);
		RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) ser
				.getLayoutParams();// 取控件当前的布局参数
		params2.width = width * 4 / 5;// 控件的宽设成屏幕宽度的4/5
		ser.setLayoutParams(params2);
		carno = (EditText) findViewById(R.id.edit_carno);
		RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) carno
				.getLayoutParams();// 取控件当前的布局参数
		params3.width = width * 4 / 5;// 控件的宽设成屏幕宽度的4/5
		carno.setLayoutParams(params3);
		// If the stored user has no "username" key, the exception is printed and the field stays
		// empty, which the add button then reports.
		JSONObject user = MyApplication.getUser_2();
		try {
			phone.setText(user.getString("username"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		ImageButton btn_device = (ImageButton) findViewById(R.id.btn_add);
		btn_device.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Post.isNetworkAvailable(AddDeiviceActivity.this)) {
					String phone_text = phone.getText().toString();
					String ser_text = ser.getText().toString();
					String carno_text = carno.getText().toString();
					TextView text_msg = (TextView) findViewById(R.id.text_msg);
					if (text_msg.getText().toString() != "扫描失败") {// 如果上一次扫描失败就
																		// 保留失败文字
						// 清空提示
						text_msg.setText("");
					}
					// Each failed check appends its own line to text_msg, so several problems show
					// at once; an empty text_msg afterwards is the only sign that every check
					// passed.
					if (phone_text.length() <= 0) {
						text_msg.setText(text_msg.getText().toString()
								+ "\n手机号未获取到");
					}
					// The serial must be exactly 15 characters; an empty one also fails, since 0
					// != 15.
					if (ser_text.length() <= 0 || ser_text.length() != 15) {
						text_msg.setText(text_msg.getText().toString()
								+ "\n设备号不正常");
					}
					if (carno_text.length() <= 0) {
						text_msg.setText(text_msg.getText().toString()
								+ "\n车牌号不正常");
					}
					// An empty plate fails both this check and the one above, giving two lines.
					if (!isCarnumberNO(carno_text)) {
						text_msg.setText(text_msg.getText().toString()
								+ "\n车牌号不正常(如：浙A12345)");
					}
					if (text_msg.getText().toString().length() <= 0) {
						MyApplication.setCarno_text(carno_text);
						MyApplication.setPhone_text(phone_text);
						MyApplication.setSer_text(ser_text);
						MyApplication.setName("add_device");
						// The timer starts at once and repeats every 100 ms; it is cancelled only
						// from add_TimerTask after the add flag is seen.
						timer = new Timer();
						timer.schedule(new add_TimerTask(), 0, 100);
						Intent intent = new Intent(AddDeiviceActivity.this,
								LoadingActivity.class);
						startActivity(intent);// 跳转
					}
				} else {
					Toast.makeText(getApplicationContext(), "当前没有网络", Toast.LENGTH_SHORT).show();
				}
			}
		});
		ImageButton back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(Type){
					MyApplication.setCarno_json(false);
				}
				finish();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 处理扫描结果（在界面上显示）
		if (resultCode == RESULT_OK) {
			Bundle bundle = data.getExtras();
			String scanResult = bundle.getString("result");
			EditText res = (EditText) findViewById(R.id.edit_ser);
			res.setText(scanResult);
			((TextView) findViewById(R.id.text_msg)).setText("");
		} else {
			((TextView) findViewById(R.id.text_msg)).setText("扫描失败");
		}
	}

	/**
	 * Time of the last back press that showed the exit toast; 0 means none yet.
	 */
	private long exitTime = 0;

	/**
	 * A second hardware back press within 2000 ms sends the user to the home screen and ends the
	 * process, or restarts the package on API 7 and lower. Because it returns true, the hardware
	 * key never just closes this screen; only the on-screen back button calls finish.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if ((System.currentTimeMillis() - exitTime) > 2000) // System.currentTimeMillis()无论何时调用，肯定大于2000
			{
				Toast.makeText(getApplicationContext(), "再按一次退出程序",
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) { // 2.1对应的API是7
					Intent startMain = new Intent(Intent.ACTION_MAIN);
					startMain.addCategory(Intent.CATEGORY_HOME);
					startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(startMain);
					System.exit(0);
				} else {// android2.1
					ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
					am.restartPackage(getPackageName());
				}
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Runs on the Timer's thread and acts only once MyApplication.isAdd_type() is true. It clears
	 * the flag first so the same reply is not handled twice, then posts the code and cancels the
	 * timer. If "add_device" is missing, msg.what stays 0 and the handler shows the
	 * device-not-found text.
	 */
	private class add_TimerTask extends TimerTask {
		@Override
		// run()方法会每隔规定时间执行一次
		public void run() {
			if (MyApplication.isAdd_type()) {
				MyApplication.setAdd_type(false);
				JSONObject intent_msg = MyApplication.getIntent_msg();
				Message msg = new Message();
				try {
					msg.what = intent_msg.getInt("add_device");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				my_post.sendMessage(msg);
				timer.cancel();
			}
		}

	}
	/**
	 * Matches one character from U+4E00 to U+9FA5, one uppercase Latin letter, then five uppercase
	 * letters, digits or underscores. String.matches needs the whole string to match, so "浙A12345"
	 * passes while "浙A123456" and "浙a12345" fail; null or empty returns false.
	 */
	public static boolean isCarnumberNO(String carnumber) {
        String carnumRegex = "[\u4e00-\u9fa5]{1}[A-Z]{1}[A-Z_0-9]{5}";  
        if (TextUtils.isEmpty(carnumber))  return false;  
        else  return carnumber.matches(carnumRegex);  
	}
}
