/*
 * Holds process-wide state that screens share through static getters and setters: login,
 * registration and user JSON, query, refresh and calendar flags, plate and phone text, parking
 * data, face bitmaps and the server base address. Each method only returns or assigns one field,
 * with no checks or copying, so any rule about who sets what and in which order lives in the
 * callers. Being static, the values outlive single activities but not the process, and nothing
 * here coordinates access between threads.
 */
package solrovan.com.tab2;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyApplication extends Application {
    //全局function +变量


    private static int sort;
    /**
     * The only field with no setter, so getUrl returns this same address for the life of the
     * process.
     */
    private static String url = "http://www.parking-service.example/app/";
    private static boolean Start;
    private static String[] dids;

    private static boolean netType;
    private static String[] carnoInfo;
    private static boolean regType = false;

    /**
     * Starts null; setFace stores the caller's array itself, so later writes to that array are
     * seen by every reader.
     */
    private static Bitmap[] face;

    private static String name;
    private static int num;
    private static Context Map;
    private static boolean carno_json = false; //携带车牌号
    private static boolean data_type = false;

    private static boolean infor_type = false; //了解公司：false 时间路由

    private static String n;
    private static boolean refresh = false;
    /**
     * Starts null until setParking runs, so readers must allow for null.
     */
    private static JSONArray parking;

    private static String[] sting;

    private static boolean date_null = false;   //判断时间是否为初始值
    private static String did; //打折码
    private static boolean add_type = false;   //判断是否点击“立即领用或+” false 的时候 跳转

    private static String phone_text; //手机号码
    private static String ser_text;//车位号/车牌号
    private static String carno_text;//车位号/车牌号

    private static String date;
    private static boolean query_type = false;  //false->1*需刷新;  2 * 已经查过

    /**
     * These JSON holders start as empty objects, so their getters return a non-null value until a
     * setter is passed null, unlike the array and string fields above.
     */
    private static JSONObject intent_msg = new JSONObject();   //刷新信息
    private static JSONObject user = new JSONObject();   //刷新user
    private static JSONObject modify_user = new JSONObject();   //刷新住户修改信息
    private static JSONObject password = new JSONObject();   //刷新住户修改密码

    private static JSONObject rankinfo = new JSONObject(); //排行榜
    private static JSONObject reginfo = new JSONObject();  //注册信息
    /**
     * Starts null, unlike users below, so getJson can return null until setJson runs.
     */
    private static JSONArray json;

    private static JSONObject logininfo = new JSONObject(); //登陆信息
    private static JSONArray users = new JSONArray();

    /**
     * Defaults to 0 until setSort runs; no range is enforced.
     */
    public static int getSort() {
        return sort;
    }

    public static void setSort(int sort) {
        MyApplication.sort = sort;
    }

    public static boolean isStart() {
        return Start;
    }

    public static void setStart(boolean start) {
        MyApplication.Start = start;
    }


    public static int getNum() {
        return num;
    }

    public static void setNum(int num) {
        MyApplication.num = num;
    }

    public static String getN() {
        return n;
    }

    public static void setN(String n) {
        MyApplication.n = n;
    }


    public static Context getMap() {
        return Map;
    }

    public static void setMap(Context map) {
        MyApplication.Map = map;
    }

    public static boolean isNetType() {
        return netType;
    }

    public static void setNetType(boolean netType) {
        MyApplication.netType = netType;
    }


    public static String[] getCarnoInfo() {
        return carnoInfo;
    }

    public static void setCarnoInfo(String[] carnoInfo) {
        MyApplication.carnoInfo = carnoInfo;
    }

    public static String[] getDids() {
        return dids;
    }

    public static void setDids(String[] dids) {
        MyApplication.dids = dids;
    }

    /**
     * Returns the shared object itself, so a caller that puts keys into it changes what every
     * other screen reads.
     */
    public static JSONObject getIntent_msg() {
        return intent_msg;
    }

    /**
     * Replaces the shared object; code still holding the old reference keeps reading the old data.
     */
    public static void setIntent_msg(JSONObject intent_msg) {
        MyApplication.intent_msg = intent_msg;
    }

    public static String getName() {
        return name;
    }

    public static void setName(String name) {
        MyApplication.name = name;
    }

    public static boolean isCarno_json() {
        return carno_json;
    }

    public static void setCarno_json(boolean carno_json) {
        MyApplication.carno_json = carno_json;
    }

    public static boolean isData_type() {
        return data_type;
    }

    public static void setData_type(boolean data_type) {
        MyApplication.data_type = data_type;
    }

    public static String getPhone_text() {
        return phone_text;
    }

    public static void setPhone_text(String phone_text) {
        MyApplication.phone_text = phone_text;
    }

    public static String getSer_text() {
        return ser_text;
    }

    public static void setSer_text(String ser_text) {
        MyApplication.ser_text = ser_text;
    }

    public static String getCarno_text() {
        return carno_text;
    }

    public static void setCarno_text(String carno_text) {
        MyApplication.carno_text = carno_text;
    }

    public static boolean isAdd_type() {
        return add_type;
    }

    public static void setAdd_type(boolean add_type) {
        MyApplication.add_type = add_type;
    }

    public static boolean isDate_null() {
        return date_null;
    }

    public static void setDate_null(boolean date_null) {
        MyApplication.date_null = date_null;
    }

    /**
     * With no setter, this is the only way to reach the base address kept in url.
     */
    public static String getUrl() {
        return url;
    }

    public static String getDid() {
        return did;
    }

    public static void setDid(String did) {
        MyApplication.did = did;
    }

    public static String getDate() {
        return date;
    }

    public static void setDate(String date) {
        MyApplication.date = date;
    }

    public static boolean isQuery_type() {
        return query_type;
    }

    public static void setQuery_type(boolean query_type) {
        MyApplication.query_type = query_type;
    }

    /**
     * Reads user_type, declared lower in the class; Java lets a method use a static field declared
     * later, and it stays false until setUser_type runs.
     */
    public static boolean isUser_type() {
        return user_type;
    }

    public static void setUser_type(boolean user_type) {
        MyApplication.user_type = user_type;
    }

    public static JSONObject getModify_user() {
        return modify_user;
    }

    public static void setModify_user(JSONObject modify_user) {
        MyApplication.modify_user = modify_user;
    }

    public static JSONObject getPassword() {
        return password;
    }

    public static void setPassword(JSONObject password) {
        MyApplication.password = password;
    }

    /**
     * Backed by passwrod_type, also declared lower in the class and false until set.
     */
    public static boolean isPasswrod_type() {
        return passwrod_type;
    }

    public static void setPasswrod_type(boolean passwrod_type) {
        MyApplication.passwrod_type = passwrod_type;
    }

    public static JSONObject getRankinfo() {
        return rankinfo;
    }

    public static void setRankinfo(JSONObject rankinfo) {
        MyApplication.rankinfo = rankinfo;
    }

    public static Bitmap[] getFace() {
        return face;
    }

    public static void setFace(Bitmap[] face) {
        MyApplication.face = face;
    }

    public static boolean isRefresh() {
        return refresh;
    }

    public static void setRefresh(boolean refresh) {
        MyApplication.refresh = refresh;
    }

    public static String[] getSting() {
        return sting;
    }

    public static void setSting(String[] sting) {
        MyApplication.sting = sting;
    }

    public static JSONArray getJson() {
        return json;
    }

    public static void setJson(JSONArray json) {
        MyApplication.json = json;
    }

    public static JSONObject getLogininfo() {
        return logininfo;
    }

    public static void setLogininfo(JSONObject logininfo) {
        MyApplication.logininfo = logininfo;
    }

    public static JSONObject getReginfo() {
        return reginfo;
    }

    public static void setReginfo(JSONObject reginfo) {
        MyApplication.reginfo = reginfo;
    }

    public static boolean isRegType() {
        return regType;
    }

    public static void setRegType(boolean regType) {
        MyApplication.regType = regType;
    }

    public static JSONArray getUsers() {
        return users;
    }

    public static void setUsers(JSONArray users) {
        MyApplication.users = users;
    }

    /**
     * Paired with setUser: both work on the user field, which starts as an empty object.
     */
    public static JSONObject getUser_2() {
        return user;
    }

    public static void setUser(JSONObject user) {
        MyApplication.user = user;
    }
    /**
     * Declared here between accessors; it starts as an empty object, so getRili_day returns
     * non-null unless setRili_day is given null.
     */
    private static JSONObject rili_day = new JSONObject();

    public static JSONObject getRili_day() {
        return rili_day;
    }

    public static void setRili_day(JSONObject rili_day) {
        MyApplication.rili_day = rili_day;
    }

    /**
     * False until setRili_day's companion setter setRili_type is called; nothing resets it
     * automatically.
     */
    private static boolean rili_type = false;

    public static boolean isRili_type() {
        return rili_type;
    }

    public static void setRili_type(boolean rili_type) {
        MyApplication.rili_type = rili_type;
    }

    private static boolean user_type = false;
    private static boolean passwrod_type = false;

    /**
     * Defaults to 0; setIndex can assign it without the class prefix because the parameter name
     * differs in case.
     */
    private static int Index;

    public static int getIndex() {
        return Index;
    }

    public static void setIndex(int index) {
        Index = index;
    }

    public static boolean isInfor_type() {
        return infor_type;
    }

    public static void setInfor_type(boolean infor_type) {
        MyApplication.infor_type = infor_type;
    }

    /**
     * Returns the stored array reference as given to setParking, not a copy.
     */
    public static JSONArray getParking() {
        return parking;
    }

    public static void setParking(JSONArray parking) {
        MyApplication.parking = parking;
    }

    /**
     * Like the other flags, false until set, and changed only by the next setter call or the end
     * of the process.
     */
    private static boolean activity_type=false;

    public static boolean isActivity_type() {
        return activity_type;
    }

    public static void setActivity_type(boolean activity_type) {
        MyApplication.activity_type = activity_type;
    }
}
