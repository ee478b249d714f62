/*
 * Static helpers for network and storage work: a form-encoded POST that returns the reply as text,
 * a connectivity check, a bitmap download, and saving or deleting images in the SOLROVAN directory
 * of external storage. dopost and getBitmap both open an HttpURLConnection with 15-second connect
 * and read timeouts. Both then use the private read method, which drains the reply into a byte
 * array and closes the stream.
 */
package solrovan.com.tab2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * 网络与文件工具：表单 POST、网络状态、图片下载与保存到 SOLROVAN 目录
 */
public class Post {

    /**
     * Posts the params as a UTF-8 form and returns the body. A failed request returns "", which
     * no caller parses as JSON, so their watchdog offers the retry.
     */
    public static String dopost(String url, List<NameValuePair> params) {
        try {
            StringBuilder form = new StringBuilder();
            for (NameValuePair param : params) {
                // Pairs are joined as name=value with '&' between them: {a=1, b="x y"} becomes
                // a=1&b=x+y, and a null value is sent as an empty string.
                if (form.length() > 0) form.append('&');
                form.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The body must be written and closed before getInputStream, which completes the
            // request and waits for the reply.
            OutputStream out = conn.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            return new String(read(conn.getInputStream()), "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, so that case counts as
        // offline.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static Bitmap getBitmap(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        byte[] data = read(conn.getInputStream());
        // decodeByteArray returns null for bytes it cannot decode; saveFile turns such a null
        // bitmap into an IOException.
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    // 保存到 SD 卡 SOLROVAN 目录，EventActivity 从这里读取
    public static void saveFile(Bitmap bitmap, String name) throws IOException {
        if (bitmap == null) {
            throw new IOException("no image to save: " + name);
        }
        // This is the same directory that del builds, so a name saved here is the file del
        // removes.
        File dir = new File(Environment.getExternalStorageDirectory() + "/SOLROVAN/");
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        try {
            // The format follows the extension: "a.png" is written as PNG, and any other name is
            // written as JPEG at quality 90.
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
    }

    public static void del(String name) {
        File file = new File(Environment.getExternalStorageDirectory() + "/SOLROVAN/" + name);
        if (file.exists()) {
            file.delete();
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        try {
            // read returns -1 only at end of stream, so each pass copies up to 4096 bytes until
            // the whole body is in memory.
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return bytes.toByteArray();
    }
}
