/*
 * Installs a process-wide uncaught-exception handler in onCreate that saves the crash's stack
 * trace and a timestamp to a private SharedPreferences file. It then passes the error on to the
 * handler that was installed before it, or kills the process if there was none. On a later launch,
 * peekCrash reads the stored trace without removing it, takeCrash reads it and then clears it, and
 * showCrashDialog shows a trace in a scrollable dialog whose text can be selected. recordCrash,
 * peekCrash and clearCrash all use the same preferences file and keys.
 */
package com.pelmetro.remote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 应用级崩溃守护：捕获未处理异常,把堆栈存进 SharedPreferences,
 * 供下次启动时读出来弹框展示.
 */
public class FangApp extends Application {

    /**
     * Name of the preferences file. Both keys below are stored in it, and every read, write and
     * clear in this class opens the same file.
     */
    private static final String PREFS = "fang_crash_guard";
    private static final String KEY_LAST_CRASH = "last_crash";
    private static final String KEY_LAST_AT = "last_crash_at";
    private static final int MAX_DUMP = 8000; // 堆栈最多保存的字符数

    @Override
    public void onCreate() {
        super.onCreate();
        // The earlier handler is captured before it is replaced, so the platform's crash behaviour
        // still runs after the trace is recorded.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            // The trace is recorded first, so it is already on disk before the chained handler or
            // killProcess ends the process.
            recordCrash(getApplicationContext(), error);
            if (previous != null) {
                previous.uncaughtException(thread, error);
            } else {
                // 没有上层处理器时直接结束本进程.
                android.os.Process.killProcess(android.os.Process.myPid());
                // This runs after killProcess in case the process is still running.
                System.exit(10);
            }
        });
    }

    /**
     * Every Throwable is swallowed so that a failure while saving cannot replace the original
     * crash. A null error is stored as an empty trace.
     */
    private static void recordCrash(Context ctx, Throwable error) {
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            if (error != null) error.printStackTrace(pw);
            pw.flush();
            String dump = sw.toString();
            if (dump.length() > MAX_DUMP) {
                // For example, a 9000-character trace keeps its first 8000 characters plus a
                // truncation marker, so the stored text is slightly longer than MAX_DUMP.
                dump = dump.substring(0, MAX_DUMP) + "\n…（已截断）";
            }
            ctx.getSharedPreferences(PREFS, MODE_PRIVATE)
                    .edit()
                    .putString(KEY_LAST_CRASH, dump)
                    .putLong(KEY_LAST_AT, System.currentTimeMillis())
                    .commit(); // commit 而非 apply —— 进程马上被杀,apply 来不及写盘
        } catch (Throwable ignored) {
            // 崩溃守护自己不能再崩
        }
    }

    /** 返回最近一次记录的崩溃堆栈(没有 = 空串) */
    public static String peekCrash(Context ctx) {
        // Returns the trimmed trace. It returns an empty string when nothing is stored or the read
        // throws, so callers only need to test isEmpty.
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREFS, MODE_PRIVATE);
            String s = sp.getString(KEY_LAST_CRASH, "");
            return s == null ? "" : s.trim();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * A one-shot read: both keys are cleared only when a trace exists, so a second call returns an
     * empty string.
     */
    public static String takeCrash(Context ctx) {
        String s = peekCrash(ctx);
        if (!s.isEmpty()) clearCrash(ctx);
        return s;
    }

    public static void clearCrash(Context ctx) {
        try {
            // Removes the trace and its timestamp together, with a synchronous commit.
            ctx.getSharedPreferences(PREFS, MODE_PRIVATE)
                    .edit()
                    .remove(KEY_LAST_CRASH)
                    .remove(KEY_LAST_AT)
                    .commit();
        } catch (Throwable ignored) {}
    }

    /** 把最近一次崩溃堆栈弹出来给用户看 */
    public static void showCrashDialog(Activity activity, String dump) {
        // Skips null or empty input and any activity that is finishing or destroyed, because
        // attaching a dialog to one would fail.
        if (activity == null || dump == null || dump.isEmpty()) return;
        if (activity.isFinishing() || activity.isDestroyed()) return;
        TextView body = new TextView(activity);
        body.setText("应用上次启动时遇到异常，已自动记录如下信息：\n\n"
                + dump + "\n\n"
                + "你可以返回重试；若持续出现，请把这段信息反馈给开发者。");
        body.setTextSize(12f);
        body.setTextIsSelectable(true);
        body.setGravity(Gravity.TOP | Gravity.START);
        body.setMovementMethod(new ScrollingMovementMethod());
        // Converts 16dp to pixels. For example, a display density of 2.0 gives 32px of padding on
        // each side.
        int pad = Math.round(16f * activity.getResources().getDisplayMetrics().density);
        body.setPadding(pad, pad, pad, pad);

        // The text view is wrapped in a ScrollView so that traces of up to about 8000 characters
        // can scroll inside the dialog.
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(body);
        // If show throws, the error is swallowed so a failed dialog does not interrupt the caller.
        try {
            new AlertDialog.Builder(activity)
                    .setTitle("上次启动异常")
                    .setView(scroll)
                    .setPositiveButton("知道了", null)
                    .show();
        } catch (Throwable ignored) {
            // 弹框失败时不阻塞主流程
        }
    }
}
