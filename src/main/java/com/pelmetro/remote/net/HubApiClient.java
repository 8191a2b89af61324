/*
 * Runs every hub and computer-node request off the main thread and posts each outcome back to the
 * main looper through a Cb. Hub calls use the hub URL with the session token as a bearer header.
 * Device calls first pick a Route in resolveRoute, then send the device's sync token, and add the
 * bearer token only when relaying. Requests go through connect, send and answer, which set
 * headers, write a JSON or raw body and turn a 4xx/5xx reply into a ServerError. Input posts share
 * a single-thread executor; other calls and MJPEG readers use a cached pool. After shutdown,
 * rejected work gets no callback.
 */
package com.pelmetro.remote.net;

import android.os.Handler;
import android.os.Looper;

import com.pelmetro.remote.R;
import com.pelmetro.remote.model.DeviceInfo;
import com.pelmetro.remote.model.FileItem;
import com.pelmetro.remote.model.QuickAppInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Hub 与电脑节点的 HTTP 客户端。所有调用都在自己的线程池里执行，结果回到主线程。
 *
 * 设备调用先按路由偏好选链路：直连节点地址，或经 Hub 中继；每次请求都带上设备的同步令牌。
 */
public class HubApiClient {

    /**
     * Both methods run on the main thread, posted by async; for each accepted call exactly one of
     * them fires.
     */
    public interface Cb<T> {
        void onSuccess(T value);

        void onError(String message);
    }

    /**
     * Posted to the main thread; onFrame and onError are dropped once the stream is closed, and
     * onClosed is posted when the reader loop exits.
     */
    public interface FrameListener {
        void onFrame(byte[] jpeg);

        void onError(String error);

        void onClosed();
    }

    /** 一条打开着的 MJPEG 画面流。 */
    public interface ScreenStream {
        /**
         * Sets the shared closed flag and disconnects the connection the reader last stored, which
         * makes a blocked read fail and lets the loop exit.
         */
        void close();
    }

    /**
     * By the time onSuccess sees this, session() has already written the token and username to
     * SessionStore.
     */
    public static class LoginResult {
        public final String token;
        public final String username;

        LoginResult(String token, String username) {
            this.token = token;
            this.username = username;
        }
    }

    public static class ReleaseInfo {
        public long versionCode;
        public String versionName = "";
        public String notes = "";
        public String downloadUrl = "";

        /**
         * Only versionCode counts, and versionName is ignored: code 5 against installed 4 is
         * newer, while 5 against 5 is not.
         */
        public boolean isNewerThan(long installedVersionCode) {
            return versionCode > installedVersionCode;
        }
    }

    /** 设备调用所走的链路。 */
    public static class Route {
        /**
         * For a direct route this is the node address; for a relay it is hubUrl + "/api/relay/" +
         * encoded id. Either way, device paths such as "/screen" are appended to it.
         */
        final String base;
        /**
         * When true, deviceConnection also sends the hub session token as a bearer header.
         */
        final boolean relay;

        Route(String base, boolean relay) {
            this.base = base;
            this.relay = relay;
        }

        public String label() {
            return relay ? "中继" : "直连";
        }
    }

    /** 服务端自己给出的错误文字，原样显示。 */
    private static class ServerError extends Exception {
        /**
         * message() shows this text unchanged; an IOException can instead be swapped for a generic
         * network message.
         */
        ServerError(String message) {
            super(message);
        }
    }

    private interface Call<T> {
        T run() throws Exception;
    }

    /**
     * Kept short so "auto" mode waits at most this long on an unreachable direct address before it
     * falls back to the relay.
     */
    private static final int PROBE_TIMEOUT_MS = 800;
    /**
     * Pause after each stream failure before the reader loop reconnects.
     */
    private static final int STREAM_RETRY_MS = 1500;

    private final SessionStore store;
    /**
     * Each stream reader holds one pool thread until its loop ends, so a cached pool grows rather
     * than starving other calls.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    /** Input runs on one thread, so the computer gets it in the order it was sent. */
    private final ExecutorService inputQueue = Executors.newSingleThreadExecutor();
    /**
     * Every Cb and FrameListener callback is posted through this handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    public HubApiClient(SessionStore store) {
        this.store = store;
    }

    /**
     * Queued and running tasks still finish, and open stream readers keep looping until closed;
     * only new submissions are rejected and dropped by async.
     */
    public void shutdown() {
        pool.shutdown();
        inputQueue.shutdown();
    }

    // ==================== Hub ====================

    public void login(String hub, String user, String pass, Cb<LoginResult> cb) {
        async(cb, () -> session(hub + "/api/login", new JSONObject()
                .put("username", user).put("password", pass)));
    }

    public void register(String hub, String user, String pass, String invite, Cb<LoginResult> cb) {
        async(cb, () -> session(hub + "/api/register", new JSONObject()
                .put("username", user).put("password", pass).put("invite", invite)));
    }

    /**
     * A reply without "token" makes getString throw, so nothing is saved and the caller gets the
     * data-format message; a missing username becomes "".
     */
    private LoginResult session(String url, JSONObject body) throws Exception {
        JSONObject o = json(http("POST", url, null, null, body));
        LoginResult r = new LoginResult(o.getString("token"), o.optString("username"));
        store.saveSession(r.token, r.username);
        return r;
    }

    /** The local session is cleared whether or not the hub answers. */
    public void logout(Cb<Void> cb) {
        async(cb, () -> {
            try {
                // If this call fails, the exception still reaches onError, but only after the
                // finally block has cleared the session.
                http("POST", store.hubUrl() + "/api/logout", store.token(), null, new JSONObject());
            } finally {
                store.clearSession();
            }
            return null;
        });
    }

    /** Without a session there is no cloud account, so the cloud list is empty. */
    public void fetchDevices(Cb<List<DeviceInfo>> cb) {
        async(cb, () -> {
            List<DeviceInfo> out = new ArrayList<>();
            if (!store.isLoggedIn()) return out;
            // The reply must be an object holding a "devices" array; each element is parsed by
            // DeviceInfo.fromJson in order.
            JSONArray a = json(http("GET", store.hubUrl() + "/api/devices", store.token(), null, null))
                    .getJSONArray("devices");
            for (int i = 0; i < a.length(); i++) out.add(DeviceInfo.fromJson(a.getJSONObject(i)));
            return out;
        });
    }

    public void renameDevice(String id, String name, Cb<Void> cb) {
        async(cb, () -> {
            // The reply body is ignored; success means only that answer() saw a status below 400.
            http("POST", store.hubUrl() + "/api/rename", store.token(), null,
                    new JSONObject().put("id", id).put("name", name));
            return null;
        });
    }

    public void fetchLatestRelease(String hub, Cb<ReleaseInfo> cb) {
        async(cb, () -> {
            // Sends no token and uses the hub argument rather than the stored hub URL, so it works
            // before login.
            JSONObject o = json(http("GET", hub + "/api/release/latest", null, null, null));
            ReleaseInfo r = new ReleaseInfo();
            r.versionCode = o.getLong("version_code");
            r.versionName = o.optString("version_name");
            r.notes = o.optString("notes");
            String url = o.optString("url");
            r.downloadUrl = url.startsWith("/") ? hub + url : url;
            return r;
        });
    }

    public void downloadRelease(ReleaseInfo release, Cb<byte[]> cb) {
        // The whole APK is read into one byte array in memory.
        async(cb, () -> http("GET", release.downloadUrl, null, null, null));
    }

    // ==================== 路由 ====================

    /**
     * Blocking: callers run it on their own threads. A manual peer has no hub entry, so it is
     * always direct; "auto" probes the direct address briefly and else relays.
     */
    public Route resolveRoute(DeviceInfo dev) throws IOException {
        String direct = directAddr(dev);
        String mode = store.routeMode();
        // Manual peers and "direct" mode never fall back to the relay; with no direct address they
        // fail at once.
        if (dev.isManualDirect || "direct".equals(mode)) {
            if (direct.isEmpty()) throw new IOException("设备没有直连地址");
            return new Route(direct, false);
        }
        // In "auto", a failed or skipped probe falls through to the relay; "relay" and any other
        // stored mode go straight to the relay.
        if ("auto".equals(mode) && !direct.isEmpty() && probe(direct, dev.syncToken)) {
            return new Route(direct, false);
        }
        // A relay request carries the hub bearer token, so it needs a stored session.
        if (!store.isLoggedIn()) throw new IOException("未登录，无法使用中继");
        // enc keeps an id with spaces or slashes inside one path segment.
        return new Route(store.hubUrl() + "/api/relay/" + enc(dev.id), true);
    }

    static String directAddr(DeviceInfo dev) {
        if (dev.hasDirectAddr()) return dev.addr.trim();
        if (dev.easytierIp == null || dev.easytierIp.isEmpty()) return "";
        int port = dev.syncPort == 0 ? DeviceInfo.DEFAULT_SYNC_PORT : dev.syncPort;
        return "http://" + dev.easytierIp + ":" + port;
    }

    private static boolean probe(String base, String token) {
        try {
            HttpURLConnection c = connect("GET", base + "/ping", null, token);
            // Setting timeouts here still works, because connect() only creates the connection,
            // and getResponseCode opens it. Any non-200 status or IO error counts as unreachable.
            c.setConnectTimeout(PROBE_TIMEOUT_MS);
            c.setReadTimeout(PROBE_TIMEOUT_MS);
            boolean ok = c.getResponseCode() == 200;
            c.disconnect();
            return ok;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The route is resolved again on every request, so a changed route mode or a direct link
     * coming back takes effect on the next call; with the probe, this can block briefly.
     */
    private HttpURLConnection deviceConnection(DeviceInfo dev, String method, String path) throws IOException {
        Route r = resolveRoute(dev);
        return connect(method, r.base + path, r.relay ? store.token() : null, dev.syncToken);
    }

    private byte[] device(DeviceInfo dev, String method, String path, Object body) throws Exception {
        return send(deviceConnection(dev, method, path), body);
    }

    // ==================== 设备 ====================

    public void fetchScreenFrame(DeviceInfo dev, int width, int quality, Cb<byte[]> cb) {
        // One JPEG snapshot; width and quality are plain ints, so they need no encoding.
        async(cb, () -> device(dev, "GET", "/screen?w=" + width + "&q=" + quality, null));
    }

    /**
     * Frames are read on a worker thread and handed to the listener on the main thread. A broken
     * stream is reported through onError and reopened after a short pause, until close().
     */
    public ScreenStream openMjpegStream(DeviceInfo dev, int fps, int width, int quality, FrameListener listener) {
        // The flag is shared by the reader thread and the returned handle. The array holds the
        // latest connection, guarded by locking the array itself, so close() can disconnect it
        // from another thread.
        final AtomicBoolean closed = new AtomicBoolean(false);
        final HttpURLConnection[] conn = new HttpURLConnection[1];
        Runnable reader = () -> {
            while (!closed.get()) {
                try {
                    HttpURLConnection c = deviceConnection(dev, "GET",
                            "/stream?fps=" + fps + "&w=" + width + "&q=" + quality);
                    // A stream that stalls for 10 s throws a timeout, which goes through the error
                    // path and reconnects.
                    c.setReadTimeout(10000);
                    synchronized (conn) {
                        conn[0] = c;
                    }
                    // close() may have run before this connection was stored; rechecking here
                    // stops the loop before it reads.
                    if (closed.get()) break;
                    // Each frame is posted on its own; one that reaches the main thread after
                    // close() is dropped.
                    readParts(answer(c), closed, jpeg -> main.post(() -> {
                        if (!closed.get()) listener.onFrame(jpeg);
                    }));
                    // readParts returning normally means end of stream or closed, so it is turned
                    // into an error that gets reported and retried unless closed.
                    throw new IOException("画面流已断开");
                } catch (Exception e) {
                    // Errors caused by close() disconnecting the connection are not reported.
                    if (closed.get()) break;
                    String m = message(e);
                    main.post(() -> {
                        if (!closed.get()) listener.onError(m);
                    });
                }
                // An interrupt during the pause ends the loop.
                try {
                    Thread.sleep(STREAM_RETRY_MS);
                } catch (InterruptedException e) {
                    break;
                }
            }
            // Posted whenever the loop ends, whether through close() or an interrupt.
            main.post(listener::onClosed);
        };
        try {
            pool.execute(reader);
        } catch (RejectedExecutionException e) {
            closed.set(true);
        }
        return () -> {
            closed.set(true);
            synchronized (conn) {
                if (conn[0] != null) conn[0].disconnect();
            }
        };
    }

    private interface PartSink {
        void onPart(byte[] jpeg);
    }

    /** Reads multipart parts (headers with Content-Length, a blank line, the JPEG) until closed. */
    private static void readParts(InputStream in, AtomicBoolean closed, PartSink sink) throws IOException {
        // Holds the Content-Length of the current part, or -1 when there is none yet. A blank line
        // before any length is skipped, and boundary and other header lines match neither branch.
        // For example, "Content-Length: 2048" then "" reads exactly 2048 bytes.
        int length = -1;
        while (!closed.get()) {
            String line = readLine(in);
            if (line == null) return;
            if (line.toLowerCase(java.util.Locale.US).startsWith("content-length:")) {
                // 15 is the length of "content-length:". A non-numeric value throws
                // NumberFormatException, which the reader loop reports as a data-format error
                // before it reconnects.
                length = Integer.parseInt(line.substring(15).trim());
            } else if (line.isEmpty() && length >= 0) {
                byte[] jpeg = new byte[length];
                int off = 0;
                while (off < length) {
                    int n = in.read(jpeg, off, length - off);
                    if (n < 0) return;
                    off += n;
                }
                length = -1;
                sink.onPart(jpeg);
            }
        }
    }

    /**
     * Reads byte by byte so the stream stops right after the newline and the JPEG body can be read
     * from the same stream. trim drops the '\r' of CRLF. It returns null only at end of stream
     * with no bytes, and casting bytes to char suits ASCII headers only.
     */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int b;
        while ((b = in.read()) >= 0) {
            if (b == '\n') return sb.toString().trim();
            sb.append((char) b);
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    public void sendInput(DeviceInfo dev, JSONObject body, Cb<Void> cb) {
        // One thread runs input posts in submission order, so a slow request delays the ones
        // behind it.
        async(inputQueue, cb, () -> {
            device(dev, "POST", "/input", body);
            return null;
        });
    }

    public void listQuickApps(DeviceInfo dev, Cb<List<QuickAppInfo>> cb) {
        async(cb, () -> {
            // The reply must carry an "apps" array; each entry is parsed by QuickAppInfo.fromJson.
            JSONArray a = json(device(dev, "GET", "/apps", null)).getJSONArray("apps");
            List<QuickAppInfo> out = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) out.add(QuickAppInfo.fromJson(a.getJSONObject(i)));
            return out;
        });
    }

    public void runQuickApp(DeviceInfo dev, String appId, Cb<Void> cb) {
        async(cb, () -> {
            device(dev, "POST", "/apps/run", new JSONObject().put("id", appId));
            return null;
        });
    }

    public void listFiles(DeviceInfo dev, String path, Cb<List<FileItem>> cb) {
        async(cb, () -> {
            // The path is query-encoded, and the listing is read from the reply's "items" array.
            JSONArray a = json(device(dev, "GET", "/files?path=" + enc(path), null)).getJSONArray("items");
            List<FileItem> out = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) out.add(FileItem.fromJson(a.getJSONObject(i)));
            return out;
        });
    }

    public void uploadFile(DeviceInfo dev, String dir, String name, byte[] data, Cb<Void> cb) {
        async(cb, () -> {
            // A byte[] body makes send use application/octet-stream; dir and name are
            // query-encoded.
            device(dev, "POST", "/files/upload?path=" + enc(dir) + "&name=" + enc(name), data);
            return null;
        });
    }

    public void getClipboard(DeviceInfo dev, Cb<String> cb) {
        // A reply without "text" yields "".
        async(cb, () -> json(device(dev, "GET", "/clipboard", null)).optString("text"));
    }

    public void setClipboard(DeviceInfo dev, String text, Cb<Void> cb) {
        async(cb, () -> {
            device(dev, "POST", "/clipboard", new JSONObject().put("text", text));
            return null;
        });
    }

    // ==================== HTTP ====================

    private <T> void async(Cb<T> cb, Call<T> call) {
        async(pool, cb, call);
    }

    /**
     * The whole call, parsing included, runs on the executor; any Exception becomes onError text
     * via message(), and only the callbacks touch the main thread.
     */
    private <T> void async(ExecutorService on, Cb<T> cb, Call<T> call) {
        try {
            on.execute(() -> {
                T value;
                try {
                    value = call.run();
                } catch (Exception e) {
                    String m = message(e);
                    main.post(() -> cb.onError(m));
                    return;
                }
                main.post(() -> cb.onSuccess(value));
            });
        } catch (RejectedExecutionException ignored) {
            // 客户端已关闭：页面已销毁，不再回调
        }
    }

    /**
     * Checked in order. A ServerError is shown as is. An IOException with its own message that is
     * not a socket, timeout, host or URL failure is also shown, for example resolveRoute's errors.
     * Other IOExceptions get the network string resource. Anything else, such as JSONException,
     * gets the data-format prefix.
     */
    private String message(Exception e) {
        if (e instanceof ServerError) return e.getMessage();
        if (e instanceof IOException && e.getMessage() != null && !isNetworkFailure((IOException) e)) {
            return e.getMessage();
        }
        if (e instanceof IOException) return store.context.getString(R.string.msg_network_error);
        return "数据格式错误：" + e.getMessage();
    }

    private static boolean isNetworkFailure(IOException e) {
        return e instanceof java.net.SocketException || e instanceof java.net.SocketTimeoutException
                || e instanceof java.net.UnknownHostException || e instanceof java.net.MalformedURLException;
    }

    /**
     * Only builds the connection, with a 5 s connect and 15 s read timeout; a null auth or
     * syncToken leaves that header out.
     */
    private static HttpURLConnection connect(String method, String url, String auth, String syncToken)
            throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(15000);
        c.setRequestMethod(method);
        if (auth != null) c.setRequestProperty("Authorization", "Bearer " + auth);
        if (syncToken != null) c.setRequestProperty("X-Sync-Token", syncToken);
        return c;
    }

    private static byte[] http(String method, String url, String auth, String syncToken, Object body)
            throws Exception {
        return send(connect(method, url, auth, syncToken), body);
    }

    /** body: a JSONObject, raw bytes, or null. */
    private static byte[] send(HttpURLConnection c, Object body) throws Exception {
        // The finally block disconnects even when writing or reading fails. The MJPEG path calls
        // answer() directly instead, so its connection stays open.
        try {
            if (body != null) {
                byte[] data = body instanceof byte[] ? (byte[]) body
                        : body.toString().getBytes(StandardCharsets.UTF_8);
                c.setDoOutput(true);
                // The kind of body picks the header: byte[] is sent raw, and anything else is sent
                // as its toString text in UTF-8 as JSON.
                c.setRequestProperty("Content-Type", body instanceof byte[]
                        ? "application/octet-stream" : "application/json; charset=utf-8");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(data);
                }
            }
            return readAll(answer(c));
        } finally {
            c.disconnect();
        }
    }

    /** The answer's body; a 4xx/5xx answer becomes the server's own error text. */
    private static InputStream answer(HttpURLConnection c) throws Exception {
        // getResponseCode sends the request. The error stream may be null, in which case readAll
        // returns an empty array and errorText falls back to the status code.
        int code = c.getResponseCode();
        if (code >= 400) throw new ServerError(errorText(readAll(c.getErrorStream()), code));
        return c.getInputStream();
    }

    /**
     * Uses a non-empty "error" field when the body is JSON. An empty or HTML body, for example on
     * 502, yields the generic text with "HTTP 502".
     */
    private static String errorText(byte[] data, int code) {
        try {
            String e = json(data).optString("error");
            if (!e.isEmpty()) return e;
        } catch (JSONException ignored) {
        }
        return "服务器错误（HTTP " + code + "）";
    }

    private static JSONObject json(byte[] data) throws JSONException {
        return new JSONObject(new String(data, StandardCharsets.UTF_8));
    }

    /**
     * A null stream gives an empty array, and a non-null one is closed after reading. Reading
     * stops when read returns -1.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in == null) return out.toByteArray();
        try (InputStream is = in) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * null is encoded as "". URLEncoder uses form encoding, so a space becomes "+"; UTF-8 is a
     * standard charset, so the catch does not trigger.
     */
    private static String enc(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
