/*
 * Holds one remote device, filled either from a server JSON object or from an address and token
 * the user typed in. fromJson maps snake_case keys onto the fields, using empty strings, 0 or
 * false for any key that is missing. manual passes the address through normalizeAddr, which calls
 * hasExplicitPort to decide whether to append the default port. displayName and subtitle build UI
 * text from the fields with fixed fallbacks, and hasDirectAddr reports whether addr is non-blank.
 */
package com.pelmetro.remote.model;

import org.json.JSONObject;

/**
 * 一台可被远程控制的设备.
 * 统一承载两类来源:
 *   1) 服务端 JSON 返回的设备;
 *   2) 手动直连 —— 用户填入的 (sync_addr, sync_token).
 *
 * isManualDirect=true 时:
 *   - id 等于 "manual:" + 规范化后的地址;
 *   - 地址/token 来自用户输入.
 */
public class DeviceInfo {
    public String id = "";
    public String name = "";
    public String hostname = "";
    public String os = "";
    public String arch = "";
    public String easytierIp = "";
    /**
     * 0 means the JSON had no sync_port.
     */
    public int syncPort = 0;
    public String addr = "";
    public String syncToken = "";
    public boolean online = false;
    public int screenW = 0;
    public int screenH = 0;
    public boolean apolloInstalled = false;

    /** 标记是否手动直连录入的设备. */
    public boolean isManualDirect = false;

    /**
     * Appended by normalizeAddr to any address that has no explicit port.
     */
    public static final int DEFAULT_SYNC_PORT = 7802;

    public static DeviceInfo fromJson(JSONObject o) {
        DeviceInfo d = new DeviceInfo();
        // A null object gives a device with all default values instead of throwing.
        if (o == null) return d;
        d.id = o.optString("id", "");
        d.name = o.optString("name", "");
        d.hostname = o.optString("hostname", "");
        d.os = o.optString("os", "");
        d.arch = o.optString("arch", "");
        d.easytierIp = o.optString("easytier_ip", "");
        d.syncPort = o.optInt("sync_port", 0);
        d.addr = o.optString("addr", "");
        d.syncToken = o.optString("sync_token", "");
        d.online = o.optBoolean("online", false);
        d.screenW = o.optInt("screen_w", 0);
        d.screenH = o.optInt("screen_h", 0);
        d.apolloInstalled = o.optBoolean("apollo_installed", false);
        return d;
    }

    /**
     * 从用户输入构造一个手动直连 DeviceInfo.
     * sync_addr 自动补 :7802 (默认端口), display_name 为空时用 addr 作为显示名.
     */
    public static DeviceInfo manual(String syncAddrInput, String token, String displayName) {
        DeviceInfo d = new DeviceInfo();
        d.isManualDirect = true;
        // The address is normalized once and reused for addr, id and hostname, so those three
        // always agree.
        String norm = normalizeAddr(syncAddrInput);
        d.addr = norm;
        d.syncToken = token == null ? "" : token.trim();
        d.id = "manual:" + norm;
        d.hostname = norm;
        // A blank display name falls back to the normalized address.
        d.name = (displayName == null || displayName.trim().isEmpty()) ? norm : displayName.trim();
        d.online = true; // 手动直连视为 online
        // The OS is fixed for manual devices, so subtitle shows "Windows" for them.
        d.os = "windows";
        return d;
    }

    /**
     * 把用户输入的"IP / 完整 URL / host:port"统一成 http://host:port[/path] 形式.
     * - 不带协议 → 补 http://
     * - 不带端口 → 补 :7802
     * - 末尾斜杠 → 去掉
     */
    public static String normalizeAddr(String raw) {
        String s = raw == null ? "" : raw.trim();
        // Blank input returns an empty string, with no scheme or port added.
        if (s.isEmpty()) return "";
        boolean hasScheme = s.startsWith("http://") || s.startsWith("https://");
        if (!hasScheme) s = "http://" + s;
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        // 端口检测需跳过 scheme(http://)后再找 host[:port], 否则 scheme 里的 ":" 会被当成已有端口.
        // The port goes right after the host, before any path.
        if (!hasExplicitPort(s)) {
            int path = s.indexOf('/', s.indexOf("://") + 3);
            s = path >= 0 ? s.substring(0, path) + ":" + DEFAULT_SYNC_PORT + s.substring(path)
                    : s + ":" + DEFAULT_SYNC_PORT;
        }
        return s;
    }

    /** 判断 URL 的 authority(host[:port]) 部分是否显式带了端口. */
    private static boolean hasExplicitPort(String url) {
        int schemeEnd = url.indexOf("://");
        // Keeps only the host[:port] part: the text after the scheme and before the first '/'.
        String afterScheme = schemeEnd >= 0 ? url.substring(schemeEnd + 3) : url;
        int slash = afterScheme.indexOf('/');
        String authority = slash >= 0 ? afterScheme.substring(0, slash) : afterScheme;
        // IPv6 地址 [::1]:7802 → 取 ']' 后面的冒号
        if (authority.startsWith("[")) {
            int close = authority.indexOf(']');
            // Only a colon after ']' counts as a port. For example, "[::1]" gives false and
            // "[::1]:9000" gives true.
            return close >= 0 && authority.indexOf(':', close) >= 0;
        }
        // For example, "host:8080" gives true and "host" gives false.
        return authority.indexOf(':') >= 0;
    }

    /**
     * Tries name, then hostname (both trimmed), then addr, and finally a fixed placeholder.
     */
    public String displayName() {
        if (name != null && !name.trim().isEmpty()) return name.trim();
        if (hostname != null && !hostname.trim().isEmpty()) return hostname.trim();
        if (addr != null && !addr.isEmpty()) return addr;
        return "未知设备";
    }

    /**
     * Joins the OS, the resolution and a manual tag with " · ". For example, os "windows", a
     * 1920×1080 screen and a manual device give "Windows · 1920×1080 · 手动直连". If none of these
     * parts apply, a fixed placeholder is returned.
     */
    public String subtitle() {
        StringBuilder sb = new StringBuilder();
        if (os != null && !os.isEmpty()) {
            sb.append("windows".equalsIgnoreCase(os) ? "Windows" : os);
        }
        if (screenW > 0 && screenH > 0) {
            if (sb.length() > 0) sb.append(" · ");
            sb.append(screenW).append('\u00d7').append(screenH);
        }
        if (isManualDirect) {
            if (sb.length() > 0) sb.append(" · ");
            sb.append("手动直连");
        }
        return sb.length() == 0 ? "远程设备" : sb.toString();
    }

    public boolean hasDirectAddr() {
        // An address made only of whitespace counts as missing.
        return addr != null && !addr.trim().isEmpty();
    }
}
