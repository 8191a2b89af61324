/*
 * Checks the hub for a newer build, asks the user and hands the downloaded APK to the system
 * installer. checkSilently compares only versionCode and passes on just newer releases.
 * promptUpdate's confirm button starts downloadRelease. install writes the bytes to a new
 * Downloads entry through the content resolver and opens it with ACTION_VIEW. HubApiClient posts
 * callbacks to the main thread, so dialogs and toasts are shown directly.
 */
package com.pelmetro.remote.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import com.pelmetro.remote.net.HubApiClient;

import java.io.OutputStream;

/**
 * 应用自更新：读本机版本，向 Hub 查询最新发布，下载 APK 后交给系统安装器。
 * 只用框架 API：APK 写入 MediaStore 的 Download/FangRemote，再以其 content:// 地址打开安装器。
 */
final class ApkUpdater {

    /**
     * MIME type used both for the stored file and for the installer intent.
     */
    private static final String APK_MIME = "application/vnd.android.package-archive";

    private ApkUpdater() {
    }

    static final class LocalVersion {
        final long versionCode;
        final String versionName;

        LocalVersion(long versionCode, String versionName) {
            this.versionCode = versionCode;
            this.versionName = versionName;
        }

        /** For example "1.0.0 (1)". */
        String display() {
            return versionName + " (" + versionCode + ")";
        }
    }

    /**
     * Any lookup failure gives versionCode 0 and "未知", so every release with a positive code
     * counts as newer.
     */
    static LocalVersion localVersion(Context ctx) {
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            return new LocalVersion(pi.getLongVersionCode(), pi.versionName == null ? "" : pi.versionName);
        } catch (Exception e) {
            return new LocalVersion(0, "未知");
        }
    }

    /** onSuccess only for a release newer than the installed one. */
    static void checkSilently(Activity activity, HubApiClient api, String hubUrl,
                              HubApiClient.Cb<HubApiClient.ReleaseInfo> cb) {
        // The installed code is read once, before the request is sent.
        final long installed = localVersion(activity).versionCode;
        api.fetchLatestRelease(hubUrl, new HubApiClient.Cb<HubApiClient.ReleaseInfo>() {
            @Override public void onSuccess(HubApiClient.ReleaseInfo release) {
                // A release that is not newer calls neither method, so "up to date" reaches the
                // caller as silence.
                if (release.isNewerThan(installed)) cb.onSuccess(release);
            }
            @Override public void onError(String message) {
                cb.onError(message);
            }
        });
    }

    static void promptUpdate(Activity activity, HubApiClient api, HubApiClient.ReleaseInfo release) {
        // Skips the dialog when the activity is finishing or destroyed, since the reply can arrive
        // late.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        String msg = "发现新版本 " + release.versionName + "，当前 " + localVersion(activity).display()
                + (release.notes.isEmpty() ? "" : "\n\n" + release.notes);
        new AlertDialog.Builder(activity)
                .setTitle("软件更新")
                .setMessage(msg)
                .setNegativeButton("稍后", null)
                .setPositiveButton("下载并安装", (d, w) -> {
                    // Dialog and toast show on the main thread; only the download runs on
                    // HubApiClient's pool.
                    toast(activity, "正在下载新版本…");
                    api.downloadRelease(release, new HubApiClient.Cb<byte[]>() {
                        @Override public void onSuccess(byte[] apk) {
                            install(activity, apk, release.versionName);
                        }
                        @Override public void onError(String message) {
                            toast(activity, "下载失败：" + message);
                        }
                    });
                })
                .show();
    }

    private static void install(Activity activity, byte[] apk, String versionName) {
        // A download that ends after the activity is gone is dropped unsaved.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "fang-remote-" + versionName + ".apk");
        values.put(MediaStore.MediaColumns.MIME_TYPE, APK_MIME);
        // Each install inserts a new row, with versionName in the display name.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/FangRemote");
        try {
            Uri target = activity.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (target == null) throw new IllegalStateException("无法创建文件");
            try (OutputStream out = activity.getContentResolver().openOutputStream(target)) {
                if (out == null) throw new IllegalStateException("无法写入文件");
                out.write(apk);
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(target, APK_MIME);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            // A failed insert, write or launch, such as no app handling the intent, is shown as a
            // toast.
            toast(activity, "安装失败：" + e.getMessage());
        }
    }

    private static void toast(Context ctx, String msg) {
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
    }
}
