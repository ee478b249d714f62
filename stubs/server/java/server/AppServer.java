package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the app's server, which can't be had here: the PHP scripts under
 * http://www.parking-service.example/app/ (MyApplication.getUrl()), the files its replies point at, and
 * the ad host www.adhost.example.
 *
 * The app reaches it through the JVM proxy properties http.proxyHost/http.proxyPort (set by the tests and
 * the start command), so requests arrive in absolute form ("POST http://www.parking-service.example/app/x.php").
 * State lives in memory for the life of the process, seeded from data.json in the stubs/server folder (what
 * the in-car devices would have uploaded, plus users, banners, the ad and the newest app version); every
 * reply is computed from the request and that state. The SMS gateway (registration codes, new passwords)
 * is a log line on stdout: "SMS to <phone>: <text>".
 */
public class AppServer {
    static final String APP_HOST = "www.parking-service.example";
    static final String AD_HOST = "www.adhost.example";
    static final String FILES_URL = "http://" + APP_HOST + "/files/";

    // Same rule as RegActivity.isMobileNO.
    private static final Pattern MOBILE =
            Pattern.compile("^((13[0-9])|(15[^4,\\D])|(18[0,5-9])|(14[5,7])|(17[0,6,7,8]))\\d{8}$");
    private static final Pattern PASSWORD = Pattern.compile("^\\w{6,}$");
    private static final Pattern DAY = Pattern.compile("(\\d{4})\\D+(\\d{1,2})\\D+(\\d{1,2})");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final int MAX_DEVICES = 3, MAX_SEGMENTS = 15, TOP = 10;

    static class User {
        int uid;
        String loginname, password, alias = "", sex = "", qq = "", email = "", brith = "";
    }

    static class Device {
        String did, ser, carno, phone;
        int uid;            // 0 = not bound
        long bindSeq;       // order of binding, for the order of a user's devices
        double parkLon, parkLat;
    }

    static class Point {
        double lon, lat;
        int speed, t;       // km/h; seconds since that day's midnight
    }

    static class Trip {
        String did;
        LocalDate date;
        List<Point> points = new ArrayList<>();
        JSONArray videos, events;
    }

    private final File files;
    private final HttpServer http;
    private final ExecutorService pool;
    private final SecureRandom random = new SecureRandom();

    private final List<User> users = new ArrayList<>();
    private final List<Device> devices = new ArrayList<>();
    private final List<Trip> trips = new ArrayList<>();
    private final List<JSONObject> scores = new ArrayList<>();
    private final List<JSONObject> activities = new ArrayList<>();
    private JSONObject ad;
    private JSONObject version;
    private long bindSeq;

    private final Map<String, String> smsCodes = new HashMap<>();
    private final List<Map<String, String>> deviceInfos = new ArrayList<>();
    private final List<String> uploads = new ArrayList<>();

    /** dir = the stubs/server folder (data.json, files/). Binds 127.0.0.1 on a free port. */
    public static AppServer start(File dir) throws IOException {
        return start(dir, 0);
    }

    public static AppServer start(File dir, int port) throws IOException {
        AppServer s = new AppServer(dir, port);
        s.http.start();
        return s;
    }

    private AppServer(File dir, int port) throws IOException {
        files = new File(dir, "files").getCanonicalFile();
        try {
            load(new JSONObject(new String(Files.readAllBytes(new File(dir, "data.json").toPath()),
                    StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IOException("can't read " + new File(dir, "data.json") + ": " + e, e);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "AppServer");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The last registration code "sent" by yzm.php to that phone, or null. */
    public synchronized String lastSmsCode(String phone) {
        return smsCodes.get(phone);
    }

    /** The stored password of that login name (after forget_password.php / modify_password.php), or null. */
    public synchronized String passwordOf(String loginname) {
        User u = userByName(loginname);
        return u == null ? null : u.password;
    }

    /** Records stored by device_info.php: uid, phoneinfo, all_info, latitude, longitude. */
    public synchronized List<Map<String, String>> deviceInfos() {
        return new ArrayList<>(deviceInfos);
    }

    /** The "data" texts (JSON arrays) stored by upload_data.php, oldest first. */
    public synchronized List<String> uploads() {
        return new ArrayList<>(uploads);
    }

    /** The newest app version that version.php compares against (seeded "1.0"). */
    public synchronized void setNewestVersion(String newest) {
        try {
            version.put("newest", newest);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File dir = new File(args.length > 1 ? args[1] : (new File("stubs/server").isDirectory() ? "stubs/server" : "."));
        AppServer s = start(dir, port);
        System.out.println("AppServer listening on 127.0.0.1:" + s.port());
    }

    // ---- seed ----

    private void load(JSONObject data) throws Exception {
        JSONArray a = data.getJSONArray("users");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            User u = new User();
            u.uid = o.getInt("uid");
            u.loginname = o.getString("us_loginname");
            u.password = o.getString("us_password");
            u.alias = o.optString("us_alias");
            u.sex = o.optString("us_sex");
            u.qq = o.optString("us_qq");
            u.email = o.optString("us_email");
            u.brith = o.optString("us_brith");
            users.add(u);
        }
        a = data.getJSONArray("devices");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Device d = new Device();
            d.did = o.getString("did");
            d.ser = o.getString("ser");
            d.uid = o.optInt("uid", 0);
            d.carno = d.uid == 0 ? null : o.getString("carno");
            d.phone = o.optString("phone");
            d.bindSeq = d.uid == 0 ? 0 : ++bindSeq;
            d.parkLon = o.getJSONArray("park").getDouble(0);
            d.parkLat = o.getJSONArray("park").getDouble(1);
            devices.add(d);
        }
        a = data.getJSONArray("trips");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Trip t = new Trip();
            t.did = o.getString("did");
            t.date = LocalDate.parse(o.getString("date"));
            t.videos = o.optJSONArray("videos");
            t.events = o.optJSONArray("events");
            JSONArray pts = o.getJSONArray("points");
            for (int j = 0; j < pts.length(); j++) {
                JSONArray r = pts.getJSONArray(j);
                Point p = new Point();
                p.lon = r.getDouble(0);
                p.lat = r.getDouble(1);
                p.speed = r.getInt(2);
                p.t = seconds(r.getString(3));
                t.points.add(p);
            }
            if (!t.points.isEmpty())
                trips.add(t);
        }
        trips.sort(Comparator.comparing((Trip t) -> t.date).thenComparingInt(t -> t.points.get(0).t));
        a = data.getJSONArray("scores");
        for (int i = 0; i < a.length(); i++)
            scores.add(a.getJSONObject(i));
        a = data.getJSONArray("activities");
        for (int i = 0; i < a.length(); i++)
            activities.add(a.getJSONObject(i));
        ad = data.optJSONObject("ad");
        version = data.getJSONObject("version");
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            String path = uri.getPath() == null ? "/" : uri.getPath();
            if (host.equals(AD_HOST)) {
                sendFile(ex, path);
                return;
            }
            // 127.0.0.1/localhost: the same scripts, for trying it by hand without a proxy.
            if (host.equals(APP_HOST) || host.equals("127.0.0.1") || host.equals("localhost")) {
                if (path.startsWith("/app/")) {
                    Map<String, String> form = form(ex);
                    String reply;
                    synchronized (this) {
                        reply = script(path.substring("/app/".length()), form);
                    }
                    if (reply != null) {
                        send(ex, 200, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
                        return;
                    }
                } else if (path.startsWith("/files/")) {
                    sendFile(ex, path.substring("/files".length()));
                    return;
                }
            }
            send(ex, 404, "text/plain", ("no such page: " + uri).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void sendFile(HttpExchange ex, String path) throws IOException {
        File f = new File(files, path).getCanonicalFile();
        if (!f.getPath().startsWith(files.getPath() + File.separator) || !f.isFile()) {
            send(ex, 404, "text/plain", ("no such file: " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String n = f.getName();
        String type = n.endsWith(".png") ? "image/png" : n.endsWith(".mp4") ? "video/mp4"
                : n.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(f.toPath()));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    /** Form fields from the query string and the x-www-form-urlencoded body (UTF-8). */
    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> m = new LinkedHashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), m);
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; )
            buf.write(b, 0, n);
        parseForm(new String(buf.toByteArray(), StandardCharsets.UTF_8), m);
        return m;
    }

    private static void parseForm(String s, Map<String, String> m) throws IOException {
        if (s == null || s.isEmpty())
            return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    // ---- scripts ----

    private String script(String name, Map<String, String> f) throws Exception {
        switch (name) {
            case "if_login.php": return login(f).toString();
            case "yzm.php": return yzm(f).toString();
            case "runReg.php": return register(f).toString();
            case "forget_password.php": return forgetPassword(f).toString();
            case "userinfo.php": return userinfo(f).toString();
            case "modify_user.php": return modifyUser(f).toString();
            case "modify_password.php": return modifyPassword(f).toString();
            case "new_carno_info.php": return carnoInfo(f).toString();
            case "new_weizhi.php": return weizhi(f).toString();
            case "new_add_device.php": return addDevice(f).toString();
            case "new_del_device.php": return delDevice(f).toString();
            case "position.php": return position(f).toString();
            case "rili.php": return rili(f).toString();
            case "rili_info.php": return riliInfo(f).toString();
            case "rank_info.php": return rankInfo(f).toString();
            case "activity.php": return activity().toString();
            case "ad.php": return ad().toString();
            case "version.php": return version(f).toString();
            case "device_info.php": return deviceInfo(f).toString();
            case "upload_data.php": return uploadData(f).toString();
            default: return null;
        }
    }

    private JSONObject login(Map<String, String> f) throws Exception {
        User u = userByName(p(f, "username"));
        if (u == null || !u.password.equals(p(f, "password")))
            return new JSONObject().put("type", false);
        return new JSONObject().put("type", true)
                .put("info", new JSONObject().put("uid", u.uid).put("us_loginname", u.loginname));
    }

    private JSONObject yzm(Map<String, String> f) throws Exception {
        String phone = p(f, "phone");
        if (!MOBILE.matcher(phone).matches())
            return new JSONObject().put("yzm", "");
        String code = String.valueOf(100000 + random.nextInt(900000));
        smsCodes.put(phone, code);
        System.out.println("SMS to " + phone + ": " + code);
        return new JSONObject().put("yzm", code);
    }

    private JSONObject register(Map<String, String> f) throws Exception {
        String name = p(f, "us_loginname"), pw = p(f, "us_password");
        int err = name.isEmpty() ? 0 : !MOBILE.matcher(name).matches() ? 1 : userByName(name) != null ? 2
                : pw.isEmpty() ? 3 : !PASSWORD.matcher(pw).matches() ? 4 : 5;
        JSONObject r = new JSONObject().put("err", err);
        if (err == 5) {
            User u = new User();
            for (User o : users)
                u.uid = Math.max(u.uid, o.uid);
            u.uid++;
            u.loginname = name;
            u.password = pw;
            u.alias = p(f, "us_alias");
            users.add(u);
            r.put("id", u.uid).put("us_loginname", u.loginname);
        }
        return r;
    }

    private JSONObject forgetPassword(Map<String, String> f) throws Exception {
        User u = userByName(p(f, "phone"));
        if (u == null)
            return new JSONObject().put("err", 0);
        u.password = String.valueOf(100000 + random.nextInt(900000));
        System.out.println("SMS to " + u.loginname + ": new password " + u.password);
        return new JSONObject().put("err", 3);
    }

    private JSONObject userinfo(Map<String, String> f) throws Exception {
        User u = userById(p(f, "uid"));
        if (u == null)
            return new JSONObject().put("err", false);
        return new JSONObject().put("err", true).put("uid", u.uid).put("us_loginname", u.loginname)
                .put("us_alias", u.alias).put("us_sex", u.sex).put("us_qq", u.qq)
                .put("us_email", u.email).put("us_brith", u.brith);
    }

    private JSONObject modifyUser(Map<String, String> f) throws Exception {
        User u = userById(p(f, "uid"));
        if (u == null)
            return new JSONObject().put("err", false);
        if (f.containsKey("us_alias")) u.alias = f.get("us_alias");
        if (f.containsKey("us_sex")) u.sex = f.get("us_sex");
        if (f.containsKey("us_qq")) u.qq = f.get("us_qq");
        if (f.containsKey("us_email")) u.email = f.get("us_email");
        if (f.containsKey("us_brith")) u.brith = f.get("us_brith");
        return new JSONObject().put("err", true);
    }

    private JSONObject modifyPassword(Map<String, String> f) throws Exception {
        User u = userById(p(f, "uid"));
        String old = p(f, "oldpassword"), pw = p(f, "newpassword");
        if (u == null || !u.password.equals(old))
            return new JSONObject().put("err", 0);
        if (!PASSWORD.matcher(pw).matches() || pw.equals(old))
            return new JSONObject().put("err", 1);
        u.password = pw;
        return new JSONObject().put("err", 2);
    }

    private JSONArray carnoInfo(Map<String, String> f) throws Exception {
        List<Device> mine = boundTo(userById(p(f, "uid")));
        JSONArray r = new JSONArray().put(!mine.isEmpty());
        for (Device d : mine)
            r.put(new JSONObject().put("did", d.did).put("carno", d.carno).put("ser", d.ser)
                    .put("score", scoreObject(d, latestScore(d))));
        return r;
    }

    private JSONArray weizhi(Map<String, String> f) throws Exception {
        JSONArray r = new JSONArray();
        for (Device d : boundTo(userById(p(f, "uid")))) {
            Trip last = null;
            for (Trip t : trips)
                if (t.did.equals(d.did))
                    last = t;   // trips are in time order
            double lat = d.parkLat, lon = d.parkLon;
            if (last != null) {
                Point p = last.points.get(last.points.size() - 1);
                lat = p.lat;
                lon = p.lon;
            }
            r.put(new JSONObject().put("latitude", (int) Math.round(lat * 1e6))
                    .put("longitude", (int) Math.round(lon * 1e6)));
        }
        return r;
    }

    private JSONObject addDevice(Map<String, String> f) throws Exception {
        User u = userById(p(f, "uid"));
        String ser = p(f, "ser").trim(), carno = p(f, "carno").trim();
        Device d = null;
        for (Device x : devices)
            if (x.ser.equals(ser))
                d = x;
        int msg;
        if (u == null)
            msg = 2;
        else if (d == null)
            msg = 0;
        else if (d.uid != 0)
            msg = 1;
        else if (boundTo(u).size() >= MAX_DEVICES)
            msg = 5;
        else if (carno.isEmpty() || deviceByCarno(carno) != null)
            msg = 2;    // no plate, or the plate is on another bound device
        else {
            d.uid = u.uid;
            d.carno = carno;
            d.phone = p(f, "phone");
            d.bindSeq = ++bindSeq;
            msg = 4;
        }
        return new JSONObject().put("msg", msg);
    }

    private JSONObject delDevice(Map<String, String> f) throws Exception {
        Device d = deviceByCarno(p(f, "carno").trim());
        if (d == null)
            return new JSONObject().put("msg", 0);
        d.uid = 0;
        d.carno = null;
        d.phone = null;
        return new JSONObject().put("msg", 3);
    }

    private JSONArray position(Map<String, String> f) throws Exception {
        JSONObject head = new JSONObject();
        JSONArray r = new JSONArray().put(head);
        Device d = deviceByDid(p(f, "did"));
        if (d == null) {
            head.put("err", 2);
            return r;
        }
        List<Trip> segs = tripsOn(d, parseDay(p(f, "time")));
        if (segs.size() > MAX_SEGMENTS)
            segs = segs.subList(0, MAX_SEGMENTS);
        head.put("err", segs.isEmpty() ? 1 : 0);
        for (int i = 0; i < segs.size(); i++) {
            Trip t = segs.get(i);
            JSONArray seg = new JSONArray();
            for (Point p : t.points)
                seg.put(new JSONArray().put(p.lon).put(p.lat).put(p.speed).put(p.t).put(stamp(t.date, p.t)));
            r.put(seg);
            JSONObject media = new JSONObject();
            JSONArray videos = new JSONArray(), events = new JSONArray();
            for (int j = 0; t.videos != null && j < t.videos.length(); j++) {
                JSONObject v = t.videos.getJSONObject(j);
                Point p = pointAt(t, seconds(v.getString("time")));
                videos.put(new JSONObject().put("x", p.lat).put("y", p.lon)
                        .put("img", FILES_URL + v.getString("img")).put("video", FILES_URL + v.getString("video"))
                        .put("event", v.getString("event")).put("size", v.getString("size"))
                        .put("time", stamp(t.date, seconds(v.getString("time")))));
            }
            for (int j = 0; t.events != null && j < t.events.length(); j++) {
                int s = seconds(t.events.getJSONObject(j).getString("time"));
                Point p = pointAt(t, s);
                events.put(new JSONObject().put("x", p.lat).put("y", p.lon).put("time", stamp(t.date, s))
                        .put("speed", p.speed));
            }
            if (videos.length() > 0)
                media.put("video", videos);
            if (events.length() > 0)
                media.put("event", events);
            if (media.length() > 0)
                head.put(String.valueOf(i + 1), media);
        }
        return r;
    }

    private JSONObject rili(Map<String, String> f) throws Exception {
        Device d = deviceByDid(p(f, "did"));
        TreeSet<LocalDate> dates = new TreeSet<>();
        for (Trip t : trips)
            if (d != null && t.did.equals(d.did))
                dates.add(t.date);
        JSONArray or = new JSONArray();
        for (LocalDate day : dates)
            or.put(new JSONObject().put("dataTime", day.toString()));
        JSONObject r = new JSONObject().put("or", or);
        if (!dates.isEmpty()) {
            JSONArray day = figures(tripsOn(d, dates.last()));
            JSONObject s = scoreOn(d, dates.last());
            if (s != null)
                day.put(scoreObject(d, s));
            r.put("day", day);
        }
        return r;
    }

    private JSONObject riliInfo(Map<String, String> f) throws Exception {
        Device d = deviceByDid(p(f, "did"));
        LocalDate day = parseDay(p(f, "time"));
        JSONObject r = new JSONObject();
        if (d == null || day == null)
            return r;
        List<Trip> segs = tripsOn(d, day);
        if (!segs.isEmpty())
            r.put("day", figures(segs));
        JSONObject s = scoreOn(d, day);
        if (s != null)
            r.put("score", scoreObject(d, s));
        return r;
    }

    private JSONObject rankInfo(Map<String, String> f) throws Exception {
        List<Device> ranked = new ArrayList<>();
        for (Device d : devices)
            if (latestScore(d) != null)
                ranked.add(d);
        ranked.sort(Comparator.comparingInt((Device d) -> -latestScore(d).optInt("score")).thenComparing(d -> d.ser));
        JSONArray me = new JSONArray();
        for (Device d : boundTo(userById(p(f, "uid")))) {
            JSONObject s = latestScore(d);
            if (s == null)
                me.put(new JSONObject().put("type", "F").put("carno", d.carno));
            else
                me.put(new JSONObject().put("type", "T").put("title", title(s.optInt("score")))
                        .put("rank", ranked.indexOf(d) + 1).put("score", s.optInt("score")).put("carno", d.carno));
        }
        JSONArray top = new JSONArray();
        for (Device d : ranked.subList(0, Math.min(TOP, ranked.size()))) {
            User owner = d.uid == 0 ? null : userById(String.valueOf(d.uid));
            top.put(new JSONObject().put("face", owner != null && "女".equals(owner.sex) ? "女" : "男")
                    .put("score", latestScore(d).optInt("score")).put("serialnumber", d.ser));
        }
        return new JSONObject().put("me_rank", me).put("top_rank", top);
    }

    private JSONObject activity() throws Exception {
        JSONArray a = new JSONArray();
        LocalDateTime now = LocalDateTime.now();
        for (JSONObject o : activities) {
            if (LocalDateTime.parse(o.getString("endtime"), STAMP).isBefore(now))
                continue;
            a.put(new JSONObject().put("id", o.getInt("id")).put("path", FILES_URL + o.getString("image"))
                    .put("file", "activity_" + o.getInt("id") + ".png").put("sort", o.getInt("sort"))
                    .put("endtime", o.getString("endtime")).put("url", o.optString("url")));
        }
        return new JSONObject().put("activity", a);
    }

    private JSONObject ad() throws Exception {
        if (ad == null || ad.optInt("aid") <= 0)
            return new JSONObject().put("err", false).put("aid", 0);
        return new JSONObject().put("err", true).put("aid", ad.getInt("aid")).put("path", ad.getString("path"));
    }

    private JSONObject version(Map<String, String> f) throws Exception {
        String newest = version.getString("newest");
        if (compareVersions(p(f, "version"), newest) >= 0)
            return new JSONObject().put("msg", false);
        return new JSONObject().put("msg", true).put("content", new JSONObject().put("version", newest)
                .put("info", version.optString("info")).put("size", version.optString("size"))
                .put("url", FILES_URL + version.optString("file")));
    }

    private JSONObject deviceInfo(Map<String, String> f) throws Exception {
        if (userById(p(f, "uid")) == null)
            return new JSONObject().put("err", false);
        Map<String, String> rec = new LinkedHashMap<>();
        for (String k : new String[]{"uid", "phoneinfo", "all_info", "latitude", "longitude"})
            rec.put(k, p(f, k));
        deviceInfos.add(rec);
        return new JSONObject().put("err", true);
    }

    private JSONObject uploadData(Map<String, String> f) throws Exception {
        String data = p(f, "data").trim();
        try {
            if (!data.startsWith("["))
                throw new IllegalArgumentException();
            new JSONArray(data);
        } catch (Exception e) {
            return new JSONObject().put("err", false);
        }
        uploads.add(data);
        return new JSONObject().put("err", true);
    }

    // ---- lookups and figures ----

    private static String p(Map<String, String> f, String k) {
        String v = f.get(k);
        return v == null ? "" : v;
    }

    private User userByName(String name) {
        for (User u : users)
            if (u.loginname.equals(name))
                return u;
        return null;
    }

    private User userById(String uid) {
        try {
            int id = Integer.parseInt(uid.trim());
            for (User u : users)
                if (u.uid == id)
                    return u;
        } catch (NumberFormatException ignored) {
        }
        return null;
    }

    private List<Device> boundTo(User u) {
        List<Device> r = new ArrayList<>();
        for (Device d : devices)
            if (u != null && d.uid == u.uid)
                r.add(d);
        r.sort(Comparator.comparingLong(d -> d.bindSeq));
        return r.size() > MAX_DEVICES ? r.subList(0, MAX_DEVICES) : r;
    }

    private Device deviceByDid(String did) {
        for (Device d : devices)
            if (d.did.equals(did.trim()))
                return d;
        return null;
    }

    private Device deviceByCarno(String carno) {
        for (Device d : devices)
            if (d.uid != 0 && carno.equals(d.carno))
                return d;
        return null;
    }

    private List<Trip> tripsOn(Device d, LocalDate day) {
        List<Trip> r = new ArrayList<>();
        for (Trip t : trips)
            if (t.did.equals(d.did) && t.date.equals(day))
                r.add(t);
        return r;
    }

    private JSONObject latestScore(Device d) {
        JSONObject best = null;
        for (JSONObject s : scores)
            if (s.optString("did").equals(d.did)
                    && (best == null || s.optString("marktime").compareTo(best.optString("marktime")) > 0))
                best = s;
        return best;
    }

    private JSONObject scoreOn(Device d, LocalDate day) {
        JSONObject found = null;
        for (JSONObject s : scores)
            if (s.optString("did").equals(d.did) && s.optString("marktime").startsWith(day.toString()))
                found = s;
        return found;
    }

    private static JSONObject scoreObject(Device d, JSONObject s) throws Exception {
        if (s == null)
            return new JSONObject().put("err", false);
        JSONObject r = new JSONObject().put("err", true).put("title", title(s.getInt("score")))
                .put("marktime", s.getString("marktime")).put("serialnumber", d.ser).put("score", s.getInt("score"));
        for (String k : new String[]{"dangerous_score", "ldw_score", "fcw_first_score", "onlane_score", "redical_score"})
            r.put(k, Math.max(0, Math.min(5, s.getInt(k))));
        return r;
    }

    private static String title(int score) {
        return score >= 90 ? "驾驶达人" : score >= 75 ? "安全司机" : score >= 60 ? "合格司机" : "新手上路";
    }

    /** [avg speed "45.3km/h", driving time "01:23:45", distance "12.4km"] from the day's points. */
    private static JSONArray figures(List<Trip> segs) {
        double km = 0;
        int secs = 0;
        for (Trip t : segs) {
            for (int i = 1; i < t.points.size(); i++)
                km += distanceKm(t.points.get(i - 1), t.points.get(i));
            secs += t.points.get(t.points.size() - 1).t - t.points.get(0).t;
        }
        double avg = secs > 0 ? km / (secs / 3600.0) : 0;
        return new JSONArray().put(String.format(Locale.ROOT, "%.1fkm/h", avg))
                .put(String.format(Locale.ROOT, "%02d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60))
                .put(String.format(Locale.ROOT, "%.1fkm", km));
    }

    private static double distanceKm(Point a, Point b) {
        double dLat = Math.toRadians(b.lat - a.lat), dLon = Math.toRadians(b.lon - a.lon);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a.lat))
                * Math.cos(Math.toRadians(b.lat)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371.0 * Math.asin(Math.sqrt(h));
    }

    /** The last point at or before second s of the day (the first point when s is earlier). */
    private static Point pointAt(Trip t, int s) {
        Point r = t.points.get(0);
        for (Point p : t.points)
            if (p.t <= s)
                r = p;
        return r;
    }

    private static int seconds(String hms) {
        String[] x = hms.trim().split(":");
        return Integer.parseInt(x[0]) * 3600 + Integer.parseInt(x[1]) * 60 + (x.length > 2 ? Integer.parseInt(x[2]) : 0);
    }

    private static String stamp(LocalDate day, int s) {
        return day.atStartOfDay().plusSeconds(s).format(STAMP);
    }

    /** "2026-11-7", "2026-11-07", "2026/11/07 ..." -> the day; null when it isn't a date. */
    private static LocalDate parseDay(String s) {
        Matcher m = DAY.matcher(s);
        try {
            if (m.find())
                return LocalDate.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                        Integer.parseInt(m.group(3)));
        } catch (RuntimeException ignored) {
        }
        return null;
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(number(i < x.length ? x[i] : ""), number(i < y.length ? y[i] : ""));
            if (c != 0)
                return c;
        }
        return 0;
    }

    private static int number(String part) {
        String digits = part.replaceAll("\\D", "");
        try {
            return digits.isEmpty() ? 0 : Integer.parseInt(digits);
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }
}
