package cn.selnorex.pedometer.service;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the server's answer {"resultCode":"...","message":"..."}.
 */
public class HttpResDataService {
    private String resultCode = "";

    public HttpResDataService(Context context) {
    }

    /**
     * Negative status (HttpUtil failure) passes through; another status than 200 gives -1; a body
     * that is not JSON gives 3; no "resultCode" gives 2; resultCode equal to code gives 0, any other
     * gives 1 (kept for getResultCode).
     */
    public int commonParse(int status, String body, String code) {
        if (status < 0) {
            return status;
        }
        if (status != 200) {
            return -1;
        }
        try {
            JSONObject json = new JSONObject(body);
            if (!json.has("resultCode")) {
                return 2;
            }
            resultCode = json.getString("resultCode");
            return resultCode.equals(code) ? 0 : 1;
        } catch (JSONException e) {
            return 3;
        }
    }

    public String getResultCode() {
        return resultCode;
    }
}
