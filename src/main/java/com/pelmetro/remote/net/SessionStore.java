/*
 * Keeps the login session and user preferences in one private SharedPreferences file, and each
 * getter supplies a default for a missing key. HubApiClient reads the token, hub URL and route
 * mode here, and writes the session only through the package-private saveSession and clearSession.
 * The quality preset fixes stream width, frame rate and JPEG quality. Manual direct peers are
 * stored as one JSON array string that is read, changed and rewritten as a whole.
 */
package com.pelmetro.remote.net;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelmetro.remote.model.DeviceInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 本机会话与偏好：登录令牌、Hub 地址、路由/画质偏好、选中设备、手动直连节点。
 * 所有取值方法都不返回 null。
 */
public class SessionStore {
    private static final String PREFS = "fang_session";

    /**
     * The application context, so the store holds no Activity; HubApiClient reads string resources
     * through it.
     */
    final Context context;
    private final SharedPreferences sp;

    public SessionStore(Context context) {
        this.context = context.getApplicationContext();
        this.sp = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean isLoggedIn() {
        // Only checks for a stored token; the hub is not asked whether it is still valid.
        return !token().isEmpty();
    }

    String token() {
        return sp.getString("token", "");
    }

    /** Called by HubApiClient after a login or registration the hub accepted. */
    void saveSession(String token, String username) {
        // apply() writes to disk in the background, but later getters see the new values at once.
        sp.edit().putString("token", token).putString("username", username).apply();
    }

    /** Called by HubApiClient on logout; the hub URL and preferences stay. */
    void clearSession() {
        sp.edit().remove("token").remove("username").apply();
    }

    public String hubUrl() {
        return sp.getString("hub_url", "");
    }

    public void setHubUrl(String url) {
        sp.edit().putString("hub_url", url).apply();
    }

    public String username() {
        return sp.getString("username", "");
    }

    /** "auto" | "relay" | "direct" */
    public String routeMode() {
        // Defaults to "auto", which resolveRoute treats as probe-direct-then-relay.
        return sp.getString("route_mode", "auto");
    }

    public void setRouteMode(String mode) {
        sp.edit().putString("route_mode", mode).apply();
    }

    /** "sd" | "hd" */
    public String qualityPreset() {
        return sp.getString("quality", "hd");
    }

    public void setQualityPreset(String preset) {
        sp.edit().putString("quality", preset).apply();
    }

    /** 省流 720p: 1280 wide at 12 fps; 高清 1080p: 1920 wide at 20 fps. */
    public int streamFps() {
        // Any preset other than "sd", including an unknown one, gets the high-quality value;
        // targetWidth alone uses its fallback for unknown presets.
        return "sd".equals(qualityPreset()) ? 12 : 20;
    }

    /**
     * The fallback applies only when the stored preset is neither "sd" nor "hd".
     */
    public int targetWidth(int fallback) {
        String preset = qualityPreset();
        if ("sd".equals(preset)) return 1280;
        if ("hd".equals(preset)) return 1920;
        return fallback;
    }

    public int jpegQuality() {
        return "sd".equals(qualityPreset()) ? 55 : 80;
    }

    /** "" = none. */
    public String selectedDeviceId() {
        return sp.getString("selected_device", "");
    }

    public void setSelectedDeviceId(String id) {
        sp.edit().putString("selected_device", id == null ? "" : id).apply();
    }

    public List<DeviceInfo> manualPeers() {
        List<DeviceInfo> out = new ArrayList<>();
        try {
            // Each element is an object with addr, token and name, rebuilt through
            // DeviceInfo.manual; missing fields read as "".
            JSONArray a = new JSONArray(sp.getString("manual_peers", "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                out.add(DeviceInfo.manual(o.optString("addr"), o.optString("token"), o.optString("name")));
            }
        } catch (JSONException ignored) {
            // 损坏的存储视为没有手动节点
        }
        return out;
    }

    /** An entry with the same address is replaced. */
    public void addManualPeer(DeviceInfo dev) {
        List<DeviceInfo> peers = manualPeers();
        removeByAddr(peers, dev.addr);
        // A replaced entry moves to the end of the list.
        peers.add(dev);
        savePeers(peers);
    }

    public void removeManualPeer(String addr) {
        List<DeviceInfo> peers = manualPeers();
        removeByAddr(peers, addr);
        savePeers(peers);
    }

    private static void removeByAddr(List<DeviceInfo> peers, String addr) {
        String norm = DeviceInfo.normalizeAddr(addr);
        // Walks backwards so a removal does not shift entries not yet checked. Every entry whose
        // stored addr matches the normalized address, ignoring case, is removed.
        for (int i = peers.size() - 1; i >= 0; i--) {
            if (peers.get(i).addr.equalsIgnoreCase(norm)) peers.remove(i);
        }
    }

    private void savePeers(List<DeviceInfo> peers) {
        JSONArray a = new JSONArray();
        try {
            for (DeviceInfo d : peers) {
                a.put(new JSONObject().put("addr", d.addr).put("token", d.syncToken).put("name", d.name));
            }
        } catch (JSONException ignored) {
        }
        // The whole list replaces the stored string; an empty list is stored as "[]".
        sp.edit().putString("manual_peers", a.toString()).apply();
    }
}
