/*
 * Lets the user change the password. Three inputs are checked locally, then the old and new values
 * go into the shared password object and LoadingActivity is opened. A Timer polls the shared
 * password flag every 100 ms; when the flag is true, passTimer resets it and posts to passHandler,
 * which reads the modify_password result from the shared intent message. Depending on its err
 * value, the screen shows an old-password error, offers a retry, or reports success and closes.
 */
package solrovan.com.tab2.Me;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import solrovan.com.tab2.LoadingActivity;
import solrovan.com.tab2.MyApplication;
import solrovan.com.tab2.Post;
import solrovan.com.tab2.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordActivity extends Activity {
    private ImageButton modify;
    private EditText old_password;
    private EditText new_password;
    private EditText renew_password;
    /**
     * Error view; each failed check appends a line that starts with a newline.
     */
    private TextView error;
    /**
     * Polling timer; a new one is created for each submission and each retry, and passTimer
     * cancels it.
     */
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
        modify = (ImageButton) findViewById(R.id.img_modify);
        old_password = (EditText) findViewById(R.id.edit_old_password);
        new_password = (EditText) findViewById(R.id.edit_new_password);
        renew_password = (EditText) findViewById(R.id.edit_renew_password);
        error = (TextView) findViewById(R.id.text_error);

        modify.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Validation runs only when a network is available; otherwise a short notice is
                // shown.
                if (Post.isNetworkAvailable(PasswordActivity.this)) {
                    error.setText("");
                    // The empty checks form one chain, so at most one empty-field line is added,
                    // for the first empty field in the order old, new, repeat.
                    if (old_password.getText().toString().length() <= 0) {
                        error.setText(error.getText().toString() + "\n密码不能为空");
                    } else if (new_password.getText().toString().length() <= 0) {
                        error.setText(error.getText().toString() + "\n密码不能为空");
                    } else if (renew_password.getText().toString().length() <= 0) {
                        error.setText(error.getText().toString() + "\n密码不能为空");
                    }
                    // A second, independent chain adds one line for a new password under 6
                    // characters, one equal to the old password, or a repeat that does not match.
                    // An empty new password therefore adds both the empty line and the too-short
                    // line.
                    if (new_password.getText().toString().length() < 6) {
                        error.setText(error.getText().toString() + "\n密码忒短");
                    } else if(old_password.getText().toString().equals(new_password.getText().toString())) {
                        error.setText(error.getText().toString() + "\n新旧密码不能一样");
                    } else if(!new_password.getText().toString().equals(renew_password.getText().toString())) {
                        error.setText(error.getText().toString() + "\n二次输入密码不正确");
                    }

                    // Submits only when no check added text to the error view.
                    if(error.getText().toString().length() <= 0) {
                        JSONObject intent_msg = MyApplication.getIntent_msg();
                        try {
                            JSONObject object = (JSONObject) intent_msg.get("user");

                            // The shared password object carries the old and new values, and a
                            // retry from passHandler resends the same values.
                            JSONObject password = MyApplication.getPassword();
                            password.put("oldpassword", old_password.getText().toString());
                            password.put("newpassword", new_password.getText().toString());

                            // Names the pending request before polling starts and LoadingActivity
                            // is opened on top.
                            MyApplication.setName("modify_password");
                            timer = new Timer();
                            timer.schedule(new passTimer(), 0, 100);
                            Intent intent = new Intent(PasswordActivity.this, LoadingActivity.class);
                            startActivity(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }else{
                    Toast.makeText(getApplicationContext(), "当前没有网络", Toast.LENGTH_SHORT).show();
                }
            }
        });
        ImageButton back = (ImageButton) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PasswordActivity.this.finish();
            }
        });
    }
    /**
     * Handles the result on the thread that created the activity, so dialogs and error text can be
     * shown there. err 0 appends an old-password error and leaves the form open, err 1 offers a
     * retry or closing, and any other value reports success.
     */
    Handler passHandler = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            JSONObject intent_msg = MyApplication.getIntent_msg();
            try {
                JSONObject json = (JSONObject) intent_msg.get("modify_password");
                if (json.getInt("err") == 0) {
                    error.setText(error.getText().toString() + "\n旧密码不正确");
                } else if(json.getInt("err") == 1) {
                    // Retry repeats the submission steps with the values already stored; cancel
                    // closes the screen.
                    new AlertDialog.Builder(PasswordActivity.this).setTitle("修改密码")
                            .setMessage("修改失败！！！")
                            .setPositiveButton("继续修改", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    MyApplication.setName("modify_password");
                                    timer = new Timer();
                                    timer.schedule(new passTimer(), 0, 100);
                                    Intent intent = new Intent(PasswordActivity.this, LoadingActivity.class);
                                    startActivity(intent);
                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PasswordActivity.this.finish();
                        }
                    }).show();

                } else {
                    new AlertDialog.Builder(PasswordActivity.this).setTitle("修改密码")
                            .setMessage("修改成功！！！")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    PasswordActivity.this.finish();
                                }
                            }).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Polls on the Timer thread. The flag is reset to false as soon as it is seen true, so a retry
     * waits for a new true value rather than reacting to the old one.
     */
    private class passTimer extends TimerTask {
        public void run() {
            if (MyApplication.isPasswrod_type()) {
                MyApplication.setPasswrod_type(false);
                timer.cancel();
                passHandler.sendMessage(new Message());
            }
        }
    }
}
