package cn.selnorex.pedometer.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Form requests to the server. httpReq answers the HTTP status, or -2 (protocol), -3 (parse),
 * -4 (I/O) on failure; the body is kept in httpResponseResult (null on failure).
 */
public class HttpUtil {
    private static final String TAG = "HttpUtil";
    private static final int CONNECT_TIMEOUT = 10 * 1000;
    private static final int READ_TIMEOUT = 20 * 1000;

    private Context mContext;
    public String httpResponseResult;

    public HttpUtil() {
    }

    public HttpUtil(Context context) {
        mContext = context;
    }

    /**
     * "post"/"POST" sends params as a form body; any other method is a GET with ?params. The callers
     * give "key=value&..." with each typed value passed through encode().
     */
    public int httpReq(String method, String url, String params) {
        httpResponseResult = null;
        boolean post = "post".equalsIgnoreCase(method);
        if (!post && params != null && params.length() > 0) {
            url = url + "?" + params;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            if (post) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                out.write((params == null ? "" : params).getBytes("UTF-8"));
                out.close();
            }
            int status = conn.getResponseCode();
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            httpResponseResult = in == null ? "" : read(in);
            return status;
        } catch (MalformedURLException | ProtocolException e) {
            Log.e(TAG, "httpReq: " + e);
            return -2;
        } catch (IOException e) {
            Log.e(TAG, "httpReq: " + e);
            return -4;
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "httpReq: " + e);
            return -3;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** One form value, so that '&', '+' and '%' in what the user typed arrive as typed. */
    public static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        try {
            while ((n = in.read(b)) != -1) {
                buf.write(b, 0, n);
            }
        } finally {
            in.close();
        }
        return buf.toString("UTF-8");
    }

    /** Whether the context's active network is connected. */
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
