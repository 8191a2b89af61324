/*
 * Describes one file or directory entry parsed from JSON, with helpers that turn its byte size
 * into readable text.
 */
package com.pelmetro.remote.model;

import java.util.Locale;

import org.json.JSONObject;

/**
 * 单个文件/目录条目。
 */
public class FileItem {
    public String name = "";
    public String path = "";
    public boolean isDir = false;
    public long size = 0;
    public String modTime = "";

    public static FileItem fromJson(JSONObject o) {
        FileItem f = new FileItem();
        // A null object gives an empty, non-directory entry with size 0.
        if (o == null) return f;
        f.name = o.optString("name", "");
        f.path = o.optString("path", "");
        f.isDir = o.optBoolean("is_dir", false);
        f.size = o.optLong("size", 0L);
        f.modTime = o.optString("mod_time", "");
        return f;
    }

    public String sizeText() {
        // Directories show a fixed folder label instead of a size.
        if (isDir) return "文件夹";
        return humanSize(size);
    }

    /**
     * Divides by 1024 at each step. For example, 1023 gives "1023 B" and 1536 gives "1.5 KB".
     * Gigabytes get two decimals, and Locale.US keeps '.' as the decimal separator on every
     * device.
     */
    public static String humanSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        double kb = bytes / 1024.0;
        if (kb < 1024) return String.format(Locale.US, "%.1f KB", kb);
        double mb = kb / 1024.0;
        if (mb < 1024) return String.format(Locale.US, "%.1f MB", mb);
        double gb = mb / 1024.0;
        return String.format(Locale.US, "%.2f GB", gb);
    }
}
