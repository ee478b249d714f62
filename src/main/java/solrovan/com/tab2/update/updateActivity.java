/*
 * Shows a dialog built from the "version" object in MyApplication.getIntent_msg(), using its
 * version, info and url fields. Either button finishes the activity, and the positive one first
 * opens the url. The activity sets no layout of its own, so the dialog is all the user sees.
 */
package solrovan.com.tab2.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.json.JSONObject;

import solrovan.com.tab2.MyApplication;

/**
 * 版本更新：显示 version.php 给出的新版本（MyApplication.getIntent_msg() 的 "version"），
 * 用户可以立即更新（打开下载地址）或关闭。
 */
public class updateActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final JSONObject version = MyApplication.getIntent_msg().optJSONObject("version");
        new AlertDialog.Builder(this)
                .setTitle("发现新版本 " + version.optString("version"))
                .setMessage(version.optString("info"))
                .setCancelable(false)
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ACTION_VIEW on the url lets the system pick an app that can open it, so
                        // the download happens outside this app.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(version.optString("url"))));
                        finish();
                    }
                })
                .setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }
}
