/*
 * Describes one configured quick-launch entry parsed from JSON, including its ordered list of
 * arguments.
 */
package com.pelmetro.remote.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 一个“快应用”条目(配置的快捷方式)。
 */
public class QuickAppInfo {
    public String id = "";
    public String name = "";
    public String icon = "";
    public String target = "";
    /**
     * Never null. When "args" is missing or not an array, the list stays empty.
     */
    public List<String> args = new ArrayList<>();

    public static QuickAppInfo fromJson(JSONObject o) {
        QuickAppInfo q = new QuickAppInfo();
        if (o == null) return q;
        q.id = o.optString("id", "");
        q.name = o.optString("name", "");
        q.icon = o.optString("icon", "");
        q.target = o.optString("target", "");
        JSONArray a = o.optJSONArray("args");
        if (a != null) {
            // Elements are appended in order, each as a string.
            for (int i = 0; i < a.length(); i++) {
                q.args.add(a.optString(i, ""));
            }
        }
        return q;
    }

    public String displayName() {
        // Falls back to target when name is blank; target may itself be empty.
        return name != null && !name.trim().isEmpty() ? name.trim() : target;
    }
}
