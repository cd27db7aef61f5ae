/*
 * Stand-in for the app's web server (the host behind the URLs in res/raw/server.properties), for the
 * tests and the start command only; it is not part of the app. Written from the app's callers: each
 * handler reads the form its caller posts and answers {"resultCode":"<code>","message":"..."}.
 * Accounts (id = userId = accountId, e-mail, password, then the profile that the sign-in stores) come
 * from stubs/host/standin/accounts.csv.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebServer {
    public static final int PORT = 18765;
    private static final Pattern PAIR = Pattern.compile("\\s*\"([^\"]*)\"\\s*:\\s*\"([^\"]*)\"\\s*(,|$)");

    private final HttpServer server;
    private final List<String[]> accounts = new ArrayList<String[]>();      // {id, email, password, profile...}
    private final Map<String, Map<String, String>> users = new HashMap<String, Map<String, String>>();
    private final Map<String, Map<String, String>> watches = new HashMap<String, Map<String, String>>(); // "uid/watchId"

    private WebServer(int port) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(
                new FileInputStream(new File("stubs/host/standin/accounts.csv")), "UTF-8"));
        for (String line; (line = in.readLine()) != null; ) {
            String[] f = line.trim().split("\\s*,\\s*");
            if (f.length < 3 || f[0].equals("id")) continue;
            accounts.add(f);
            users.put(f[0], new LinkedHashMap<String, String>());
        }
        in.close();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String[] paths = {"/sport/api/set_user_info", "/sport/api/modify_password", "/sport/api/forgot_passwd",
                "/sport/api/device_unbind", "/api/sport-info/target/set", "/api/sport-info/sleep-target/set",
                "/api/sport-info/sleep-time/set", "/api/sport-info/notice-switch/set"};
        for (final String path : paths) {
            server.createContext(path, ex -> serve(path, ex));
        }
        server.start();
    }

    public static WebServer start(int port) throws IOException { return new WebServer(port); }

    public static WebServer start() throws IOException { return start(PORT); }

    public void stop() { server.stop(0); }

    /** The accounts read from accounts.csv: {id, email, password, profile...} (password as currently set). */
    public synchronized List<String[]> accounts() {
        List<String[]> copy = new ArrayList<String[]>();
        for (String[] a : accounts) copy.add(a.clone());
        return copy;
    }

    /** Current password of an account, null when unknown. */
    public synchronized String password(String id) {
        String[] a = account(id);
        return a == null ? null : a[2];
    }

    /** What a user has stored: the profile fields of userInfo, the goals, "resetMail". Null when unknown. */
    public synchronized Map<String, String> stored(String userId) {
        Map<String, String> m = users.get(userId);
        return m == null ? null : new HashMap<String, String>(m);
    }

    /** What is stored for one watch of a user (watchId, startTime, endTime, sleepStatus, noticeStatus); null when none. */
    public synchronized Map<String, String> stored(String userId, String watchId) {
        Map<String, String> m = watches.get(userId + "/" + watchId);
        return m == null ? null : new HashMap<String, String>(m);
    }

    public static void main(String[] args) throws IOException {
        start(PORT);
        System.out.println("web server stand-in listening on 127.0.0.1:" + PORT);
    }

    private void serve(String path, HttpExchange ex) throws IOException {
        InputStream body = ex.getRequestBody();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = body.read(b)) > 0; ) buf.write(b, 0, n);
        Map<String, String> p = form(new String(buf.toByteArray(), "UTF-8"));
        String tail = ex.getRequestURI().getPath().substring(path.length());
        String answer;
        synchronized (this) {
            String code = handle(path, tail.startsWith("/") ? tail.substring(1) : tail, p);
            answer = "{\"resultCode\":\"" + code + "\",\"message\":\"" + (code.equals(success(path)) ? "ok" : "refused") + "\"}";
        }
        System.out.println(ex.getRequestURI().getPath() + " " + p + " -> " + answer);
        byte[] out = answer.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(200, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private static String success(String path) {
        if (path.endsWith("set_user_info") || path.endsWith("forgot_passwd")) return "3";
        if (path.endsWith("modify_password")) return "";
        if (path.endsWith("device_unbind")) return "5";
        if (path.endsWith("/target/set")) return "7";
        return "200";
    }

    private String handle(String path, String uidInPath, Map<String, String> p) {
        String ok = success(path);
        if (path.endsWith("set_user_info")) {
            Map<String, String> info = flatJson(p.get("userInfo"));
            if (info == null || account(info.get("userId")) == null) return "9999";
            String nick = info.get("nickName");
            for (Map.Entry<String, Map<String, String>> u : users.entrySet()) {
                if (nick != null && !nick.isEmpty() && !u.getKey().equals(info.get("userId"))
                        && nick.equals(u.getValue().get("nickName"))) return "7794";
            }
            users.get(info.get("userId")).putAll(info);
            return ok;
        }
        if (path.endsWith("modify_password")) {
            String[] a = account(p.get("accountId"));
            if (a == null || !a[2].equals(p.get("oldPassword")) || p.get("newPassword") == null) return "1111";
            a[2] = p.get("newPassword");
            return ok;
        }
        if (path.endsWith("forgot_passwd")) {
            for (String[] a : accounts) {
                if (a[1].equalsIgnoreCase(String.valueOf(p.get("email")))) {
                    users.get(a[0]).put("resetMail", a[1]);   // the reset mail "sent" to this address
                    return ok;
                }
            }
            return "4000";
        }
        if (path.endsWith("device_unbind")) {
            if (account(p.get("userId")) == null) return "4002";
            watches.remove(p.get("userId") + "/" + p.get("watchId"));
            return ok;
        }
        if (path.endsWith("target/set")) {   // goals; sleep-target/set stores the same sleepTarget
            String id = p.get("personId");
            boolean sleepOnly = path.contains("sleep-target");
            String[] keys = sleepOnly ? new String[]{"target"}
                    : new String[]{"stepsTarget", "distanceTarget", "activeTimeTarget", "caloriesTarget", "sleepTarget"};
            if (account(id) == null || !id.equals(uidInPath)) return "4002";
            for (String k : keys) if (p.get(k) == null || !p.get(k).matches("\\d+")) return "4002";
            for (String k : keys) users.get(id).put(sleepOnly ? "sleepTarget" : k, p.get(k));
            return ok;
        }
        if (account(p.get("userId")) == null) return "4002";
        Map<String, String> w = new HashMap<String, String>();
        if (path.endsWith("sleep-time/set")) {
            String hhmm = "([01]\\d|2[0-3]):[0-5]\\d";
            if (!String.valueOf(p.get("startTime")).matches(hhmm) || !String.valueOf(p.get("endTime")).matches(hhmm)
                    || !String.valueOf(p.get("status")).matches("[01]")) return "4002";
            w.put("startTime", p.get("startTime"));
            w.put("endTime", p.get("endTime"));
            w.put("sleepStatus", p.get("status"));
        } else {   // notice-switch/set
            if (!String.valueOf(p.get("status")).matches("[01]{7}")) return "4002";
            w.put("noticeStatus", p.get("status"));
        }
        String key = p.get("userId") + "/" + p.get("watchId");
        if (!watches.containsKey(key)) watches.put(key, new HashMap<String, String>());
        watches.get(key).put("watchId", String.valueOf(p.get("watchId")));
        watches.get(key).putAll(w);
        return ok;
    }

    private String[] account(String id) {
        for (String[] a : accounts) if (a[0].equals(id)) return a;
        return null;
    }

    /** Splits the form on '&' and the first '=', decoding each part. */
    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> m = new LinkedHashMap<String, String>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            m.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return m;
    }

    /** A flat JSON object of string values, e.g. {"userId":"1001","nickName":"Ann"}; null when it is not one. */
    private static Map<String, String> flatJson(String s) {
        if (s == null || !(s = s.trim()).startsWith("{") || !s.endsWith("}")) return null;
        String inner = s.substring(1, s.length() - 1).trim();
        Map<String, String> m = new LinkedHashMap<String, String>();
        Matcher x = PAIR.matcher(inner);
        for (int pos = 0; pos < inner.length(); pos = x.end()) {
            x.region(pos, inner.length());
            if (!x.lookingAt() || (x.group(3).equals(",") && x.end() == inner.length())) return null;
            m.put(x.group(1), x.group(2));
        }
        return m;
    }
}
