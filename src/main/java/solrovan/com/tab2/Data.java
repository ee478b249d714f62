/*
 * Wraps a private SQLite database named HHkc with three tables: hh_user, a log of login rows, plus
 * hh_ad for ad records and hh_activity for downloaded activity images. Every public method first
 * calls init, which reopens the database into the shared static field, and then runs its table's
 * create-if-missing statement, so callers need no setup order. In hh_user the last row counts as
 * the current user: is_login and userinfo read it, history and upload_data walk the rows, and del
 * rewrites the table in compact form.
 */
package solrovan.com.tab2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Data {
	/**
	 * Shared by all methods and replaced on each init call; only login, out and del are
	 * synchronized on Data.class.
	 */
	private static SQLiteDatabase mSQLiteDatabase;
	// 创建数据用户表语句
	private static String CREATE_USER = "create table if not exists hh_user "
			+ "(uid int unsigned not null,"
			+ "username int unsigned not null,"
			+ "token char(40) not null,"
			+ "lasttime char(20),"
			+ "type char(2))";
	//广告页面
	private static String CREATE_Ad = "create table if not exists hh_ad "
			+ "(aid int unsigned not null,"
			+ "type char(2) not null,"
			+ "lasttime char(20))";
	// 活动图片地址存贮
	private static String CREATE_ACTIVITY = "create table if not exists hh_activity"
			+ "(aid int unsigned not null,"
			+"sort tinyint not null,"
			+ "endtime datatime,"
			+ "path varchar(100) not null,"
			+ "url varchar(200))";

	/**
	 * Rows are read by column index, following the create statements: hh_user has uid 0, username
	 * 1, token 2, lasttime 3, type 4; hh_activity has aid 0, sort 1, endtime 2, path 3, url 4.
	 */
	protected static void init(Context context) {
		// 初始化mSQLiteDatabase
		mSQLiteDatabase = context.openOrCreateDatabase("HHkc", Context.MODE_PRIVATE, null);// /data/data/包名/databases/(这是手机上的路径)
	}

	// 存贮用户登陆信息
	public static synchronized void login(Context context, int uid, String username,
			String token, String lasttime) {
		// 初始化
		init(context);
		// 创建表(如果没有）
		mSQLiteDatabase.execSQL(CREATE_USER);
		// Appends instead of updating, so each login adds a row and the newest becomes the last
		// row that is_login and userinfo read. Type "0" marks rows that del has not yet rewritten
		// with "1"; upload_data selects the "0" rows.
		ContentValues cv = new ContentValues();
		cv.put("uid", uid);
		cv.put("username", username);
		cv.put("token", token);
		cv.put("lasttime", lasttime);
		cv.put("type", "0");
		mSQLiteDatabase.insert("hh_user", null, cv);
	}

	// 判断当前登陆是否合法
	public static boolean is_login(Context context) {
		// 初始化
		init(context);
		// 创建表(如果没有）
		mSQLiteDatabase.execSQL(CREATE_USER);
		// 获取游标
		Cursor cursor = mSQLiteDatabase.query("hh_user", null, null, null,
				null, null, null);
		// Only the last row counts: the user is logged in when its token column holds exactly
		// "true", and an empty table returns false.
		if (cursor.moveToLast()) {
			String bool = cursor.getString(2);
			if (bool.equals("true")) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	// 取当前用户数据用于显示
	public static JSONObject userinfo(Context context) {
		// 初始化
		init(context);
		// 创建表(如果没有）
		mSQLiteDatabase.execSQL(CREATE_USER);
		// 获取游标
		Cursor cursor = mSQLiteDatabase.query("hh_user", null, null, null,
				null, null, null);
		// On an empty table the object comes back with no keys, so callers reading "username" must
		// expect a JSONException.
		JSONObject user = new JSONObject();
		if (cursor.moveToLast()) {
			String bool = cursor.getString(2);
			String username = cursor.getString(1);
			String uid = cursor.getString(0);
			try {
				user.put("username", username);
				user.put("uid", uid);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return user;
	}

	// 存贮用户登陆信息
	public static synchronized void out(Context context, int uid, String username,
			String token, String lasttime) {
		// 初始化
		init(context);
		// 创建表(如果没有）
		mSQLiteDatabase.execSQL(CREATE_USER);
		// Writes the same row as login with the arguments stored unchanged, so its effect on
		// is_login depends on the token the caller passes.
		ContentValues cv = new ContentValues();
		cv.put("uid", uid);
		cv.put("username", username);
		cv.put("token", token);
		cv.put("lasttime", lasttime);
		// 第一个参数：数据库表名
		// 第二个参数：待插入数据行中没有待显示数据的空列名称
		// 第三个参数：插入的数据集合（一个ContentValues对象）
		cv.put("type", "0");
		mSQLiteDatabase.insert("hh_user", null, cv);
	}

	public static JSONArray history(Context context) {
		// 初始化
		init(context);
		// 创建表(如果没有）
		mSQLiteDatabase.execSQL(CREATE_USER);
		// 获取游标
		Cursor cursor = mSQLiteDatabase.query("hh_user", null, null, null,
				null, null, null);
		JSONArray json = new JSONArray();
		// The cursor starts before the first row, so moveToNext reads it first. The result lists
		// every username, each once.
		if (cursor.getCount() > 0) {
			if (cursor.moveToNext()){
				String username = cursor.getString(1);
				System.out.println(username);
				// The order is first appearance: a username that logs in again later keeps its
				// earlier position.
				if (!is_json(json, username)) {
					json.put(username);
				}
			}
			while (cursor.moveToNext()) {
				String username = cursor.getString(1);
				System.out.println(username);
				if (!is_json(json, username)) {
					json.put(username);
				}
			}
		}
		return json;
	}

	/**
	 * Linear scan using equals, so a stored String matches only an equal String; history and del
	 * use it to drop duplicate usernames.
	 */
	protected static boolean is_json(JSONArray json, String string) {
		for (int i = 0; i < json.length(); i++) {
			try {
				if (json.get(i).equals(string)) {
					return true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	public static boolean is_ad(Context context,int id) {
		// 初始化
		init(context);
		// 创建表(如果没有）
		mSQLiteDatabase.execSQL(CREATE_Ad);
		// Only rows whose type is "false" count, and of those only the last one inserted, so an id
		// that was recorded earlier but followed by another "false" row gives false.
		Cursor cursor = mSQLiteDatabase
				.query("hh_ad", null, "type=?",
						new String[] { "false" }, null, null, null);
		if (cursor.moveToLast()) {
			int aid = cursor.getInt(0);
			if (aid == id) {
				return true;
			}
		}
		return false;
	}

	public static void add_ad(Context context, int id, String string) {
		// 初始化
		init(context);
		// 创建表(如果没有）
		mSQLiteDatabase.execSQL(CREATE_Ad);
		// The type string is stored as given, so is_ad sees only records added with "false";
		// lasttime is the local time when this is called.
		SimpleDateFormat sDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		String date = sDateFormat.format(new Date());
		ContentValues cv = new ContentValues();
		cv.put("aid", id);
		cv.put("type", string);
		cv.put("lasttime", date);
		// 第一个参数：数据库表名
		// 第二个参数：待插入数据行中没有待显示数据的空列名称
		// 第三个参数：插入的数据集合（一个ContentValues对象）
		mSQLiteDatabase.insert("hh_ad", null, cv);
	}

	public static JSONArray upload_data(Context context) {
		// 初始化
		init(context);
		// 创建表(如果没有）
		mSQLiteDatabase.execSQL(CREATE_USER);
		JSONArray json = new JSONArray();
		// Picks rows with type "0", which login and out write and del replaces with "1", so after
		// del this returns an empty array until the next login or out. Column 3, lasttime, is sent
		// under the key add_time.
		Cursor cursor = mSQLiteDatabase.query("hh_user", null, "type=?",
				new String[] { "0" }, null, null, null);
		if (cursor.getCount() > 0) {
			// As in history, moveToNext moves onto the first matching row before reading starts.
			if (cursor.moveToNext()) {
				JSONObject jsonobj = new JSONObject();
				try {
					jsonobj.put("uid", cursor.getString(0));
					jsonobj.put("add_time", cursor.getString(3));
					jsonobj.put("username", cursor.getString(1));
					jsonobj.put("token", cursor.getString(2));
					json.put(jsonobj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			while (cursor.moveToNext()) {
				JSONObject jsonobj = new JSONObject();
				try {
					jsonobj.put("uid", cursor.getString(0));
					jsonobj.put("add_time", cursor.getString(3));
					jsonobj.put("username", cursor.getString(1));
					jsonobj.put("token", cursor.getString(2));
					json.put(jsonobj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return json;
	}

	/**
	 * Compacts hh_user to one row per distinct username (from the first row on) with token
	 * "false". If the last row's token is "true", it is appended again with token "true", so it
	 * stays last for is_login. It holds Data's lock from its read to its last insert, as login
	 * and out do, so a row that they write meanwhile is not lost.
	 */
	public static synchronized void del(Context context) {
		// 初始化
		init(context);
		// 创建表(如果没有）
		mSQLiteDatabase.execSQL(CREATE_USER);
		// 获取游标
		Cursor cursor = mSQLiteDatabase.query("hh_user", null, null, null,
				null, null, null);
		// Example: rows (a,false), (b,false), (a,true) become a/false and b/false from the loops,
		// then a/true appended below, so the table is rewritten as those three rows with a/true
		// last.
		JSONArray json = new JSONArray();
		if (cursor.getCount() > 0) {
			JSONArray users = new JSONArray();
			if (cursor.moveToNext()){
				String username = cursor.getString(1);
				System.out.println(username);
				if (!is_json(users, username)) {
					users.put(username);
					JSONObject json_his = new JSONObject();
					try {
						json_his.put("username", cursor.getString(1));
						json_his.put("uid", cursor.getString(0));
						json_his.put("token", "false");
						json.put(json_his);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			while (cursor.moveToNext()) {
				String username = cursor.getString(1);
				System.out.println(username);
				if (!is_json(users, username)) {
					users.put(username);
					JSONObject json_his = new JSONObject();
					try {
						json_his.put("username", cursor.getString(1));
						json_his.put("uid", cursor.getString(0));
						json_his.put("token", "false");
						json.put(json_his);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// The cursor is reused after the loops; moveToLast rereads the newest row, so when its
		// token is "true" that user appears twice in json, first with "false" and last with
		// "true".
		if (cursor.moveToLast()) {
			if (cursor.getString(2).equals("true")) {
				JSONObject json_his = new JSONObject();
				try {
					json_his.put("username", cursor.getString(1));
					json_his.put("uid", cursor.getString(0));
					json_his.put("token", "true");
					json.put(json_his);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		SimpleDateFormat sDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		String date = sDateFormat.format(new Date());
		// All rows are copied into json before this delete, so the rebuild depends only on json;
		// every new row gets the same lasttime and type "1".
		mSQLiteDatabase.execSQL("DELETE FROM hh_user");
		for (int i = 0; i < json.length(); i++) {
			try {
				JSONObject json_i = (JSONObject) json.get(i);
				ContentValues cv = new ContentValues();
				cv.put("uid", json_i.getString("uid"));
				cv.put("username", json_i.getString("username"));
				cv.put("token", json_i.getString("token"));
				cv.put("lasttime", date);
				cv.put("type", "1");
				mSQLiteDatabase.insert("hh_user", null, cv);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Clears hh_activity before downloading, so the table holds only entries from the latest
	 * activity list in MyApplication.getIntent_msg(). An exception stops the loop and keeps the
	 * rows inserted so far. Each image is fetched from "path" and saved under "file", and the
	 * table stores that file name, not the remote path.
	 */
	public static void setactivty(Context context) {
		init(context);
		mSQLiteDatabase.execSQL(CREATE_ACTIVITY);
		mSQLiteDatabase.execSQL("DELETE from hh_activity");
		JSONObject intent_msg = MyApplication.getIntent_msg();
		try {
			JSONObject activty_msg = intent_msg.getJSONObject("activity");
			JSONArray activity = activty_msg.getJSONArray("activity");// 读取json
			for (int i = 0; i < activity.length(); i++) { // 遍历JSONArray
				JSONObject json_i = activity.getJSONObject(i);
				Bitmap img = Post.getBitmap(json_i.getString("path")); // 把json中的img转成bitmap
				Post.saveFile(img, json_i.getString("file")); // 保存到本地中
				ContentValues cv = new ContentValues();
				cv.put("aid", json_i.getString("id"));
				cv.put("path", json_i.getString("file"));
				cv.put("sort", json_i.getString("sort"));
				cv.put("endtime", json_i.getString("endtime"));
				cv.put("url", json_i.getString("url"));
				mSQLiteDatabase.insert("hh_activity", null, cv);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the path and url arrays in the same order, sorted by sort descending, so index i of
	 * each belongs to the same entry; with no rows both arrays are empty.
	 */
	public static JSONObject getactivity(Context context) {
		init(context);
		mSQLiteDatabase.execSQL(CREATE_ACTIVITY);
		Cursor cursor = mSQLiteDatabase.query("hh_activity", null, null, null,
				null, null, "sort desc");
		JSONArray activity = new JSONArray();
		JSONArray urls = new JSONArray();
		if (cursor.moveToFirst()) {
			activity.put(cursor.getString(3));
			urls.put(cursor.getString(4));
			while (cursor.moveToNext()) {
				activity.put(cursor.getString(3));
				urls.put(cursor.getString(4));
			}
		}
		JSONObject json = new JSONObject();
		try {
			json.put("path", activity);
			json.put("url", urls);// 封装
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
