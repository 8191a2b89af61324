/*
 * Builds a scrolling page with a file card and a clipboard card for the selected computer.
 * HubApiClient posts its callbacks to the main thread, so they update views directly. load() lists
 * one remote directory: it records the path and bumps listSeq, and only the newest request may
 * fill the list. An upload starts a document picker on the host Activity. The host returns the Uri
 * through onPickedUploadUri, which reads the file and posts it to the directory current at that
 * moment. The clipboard buttons send the box text to the computer or fill the box from it.
 */
package com.pelmetro.remote.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmetro.remote.model.DeviceInfo;
import com.pelmetro.remote.model.FileItem;
import com.pelmetro.remote.net.HubApiClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

/**
 * 传输页：文件卡（浏览电脑共享目录、进入/返回上级、上传手机文件）+ 剪贴板卡（发送/读取电脑剪贴板）。
 */
public class FilesClipView extends LinearLayout {
    /** MainActivity 在 onActivityResult 里等待的文件选择请求码。 */
    static final int REQUEST_PICK_UPLOAD = 4801;

    private final Context ctx;
    private final HubApiClient api;

    /**
     * null means no computer is selected; every action checks this before calling the API.
     */
    private DeviceInfo device;
    /**
     * The directory shown; load sets it before the listing arrives, so an upload started meanwhile
     * targets it.
     */
    private String path = "/";
    /** 列表加载序号，过期回调（换设备或换目录后）直接丢弃。 */
    private int listSeq = 0;

    private final TextView pathText;
    private final TextView upRow;
    private final LinearLayout fileList;
    private final EditText clipInput;

    /**
     * The shared client is used, not owned, so this view never shuts it down.
     */
    public FilesClipView(Context context, HubApiClient shared) {
        super(context);
        ctx = context;
        api = shared;
        setOrientation(VERTICAL);
        setBackgroundColor(ViewKit.PAGE);

        ScrollView scroll = new ScrollView(context);
        scroll.setFillViewport(true);
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        LinearLayout col = new LinearLayout(context);
        col.setOrientation(VERTICAL);
        col.setPadding(dp(16), dp(14), dp(16), dp(26));
        scroll.addView(col, new FrameLayout.LayoutParams(-1, -2));

        // ---- 文件卡 ----
        LinearLayout files = card();
        col.addView(files, ViewKit.matchWrap());
        LinearLayout head = new LinearLayout(context);
        head.setOrientation(HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        files.addView(head, ViewKit.matchWrap());
        head.addView(ViewKit.text(context, "电脑文件", 15, ViewKit.TEXT, true), new LayoutParams(0, -2, 1));
        TextView upload = ViewKit.text(context, "上传文件", 12, ViewKit.BRAND, true);
        upload.setPadding(dp(10), dp(4), dp(10), dp(4));
        upload.setBackground(ViewKit.roundRect(context, ViewKit.BRAND_LIGHT, 10));
        upload.setOnClickListener(v -> pickUpload());
        head.addView(upload);

        pathText = ViewKit.text(context, "", 12, ViewKit.SUB, false);
        pathText.setPadding(0, dp(6), 0, 0);
        files.addView(pathText);
        upRow = ViewKit.text(context, "⬆  返回上一级", 14, ViewKit.BRAND, false);
        upRow.setPadding(0, dp(12), 0, dp(4));
        // parentOf is evaluated at click time, so the up row follows whatever directory is shown.
        upRow.setOnClickListener(v -> load(parentOf(path)));
        files.addView(upRow);
        fileList = new LinearLayout(context);
        fileList.setOrientation(VERTICAL);
        files.addView(fileList, ViewKit.matchWrap());

        // ---- 剪贴板卡 ----
        LinearLayout clip = card();
        LayoutParams clp = ViewKit.matchWrap();
        clp.topMargin = dp(14);
        col.addView(clip, clp);
        clip.addView(ViewKit.text(context, "剪贴板同步", 15, ViewKit.TEXT, true));
        clipInput = new EditText(context);
        clipInput.setHint("输入要发送到电脑剪贴板的文字");
        clipInput.setTextSize(14);
        clipInput.setMinLines(2);
        clipInput.setGravity(Gravity.TOP | Gravity.START);
        clipInput.setPadding(dp(12), dp(10), dp(12), dp(10));
        clipInput.setBackground(ViewKit.roundRect(context, ViewKit.PAGE, ViewKit.LINE, 12, 1));
        LayoutParams ilp = ViewKit.matchWrap();
        ilp.topMargin = dp(10);
        clip.addView(clipInput, ilp);
        LinearLayout btnRow = new LinearLayout(context);
        btnRow.setOrientation(HORIZONTAL);
        LayoutParams brl = ViewKit.matchWrap();
        brl.topMargin = dp(12);
        clip.addView(btnRow, brl);
        Button send = outlineButton("发送到电脑");
        send.setOnClickListener(v -> sendClipboard());
        btnRow.addView(send, new LayoutParams(0, -2, 1));
        Button read = outlineButton("读取电脑剪贴板");
        read.setOnClickListener(v -> readClipboard());
        LayoutParams rl = new LayoutParams(0, -2, 1);
        rl.leftMargin = dp(10);
        btnRow.addView(read, rl);

        // Renders the "select a computer" hint, because a null device takes the reload branch.
        onDeviceChanged(null);
    }

    /** 换设备时回到共享目录的根。 */
    public void onDeviceChanged(DeviceInfo dev) {
        // The same device id keeps the current path. A different device, or null on either side,
        // reloads from "/".
        boolean same = device != null && dev != null && device.id.equals(dev.id);
        device = dev;
        if (!same) load("/");
    }

    private void load(String dir) {
        // Opening A (seq 1) and then B (seq 2): A's reply, arriving later, fails 1 != 2 and is
        // dropped.
        final int seq = ++listSeq;
        path = dir;
        pathText.setText("位置：" + dir);
        // The root hides the up row; with no device, the branch below hides it too.
        upRow.setVisibility("/".equals(dir) ? GONE : VISIBLE);
        fileList.removeAllViews();
        // The device is captured so the request goes to the computer selected when it was sent.
        final DeviceInfo dev = device;
        if (dev == null) {
            fileList.addView(hint("请先在「设备」页选择一台电脑"));
            upRow.setVisibility(GONE);
            return;
        }
        fileList.addView(hint("正在读取…"));
        api.listFiles(dev, dir, new HubApiClient.Cb<List<FileItem>>() {
            @Override
            public void onSuccess(List<FileItem> items) {
                // Stale replies are dropped before they clear the list, so the newer listing
                // stays.
                if (seq != listSeq) return;
                fileList.removeAllViews();
                if (items.isEmpty()) fileList.addView(hint("空文件夹"));
                for (FileItem f : items) fileList.addView(fileRow(f), ViewKit.matchWrap());
            }

            @Override
            public void onError(String message) {
                if (seq != listSeq) return;
                fileList.removeAllViews();
                fileList.addView(hint("无法读取目录：" + message));
            }
        });
    }

    private View fileRow(FileItem f) {
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(VERTICAL);
        row.setPadding(0, dp(10), 0, dp(10));
        row.addView(ViewKit.text(ctx, (f.isDir ? "📁 " : "📄 ") + f.name, 14, ViewKit.TEXT, f.isDir));
        row.addView(ViewKit.text(ctx, f.sizeText() + " · " + f.modTime, 11, ViewKit.SUB, false));
        // Only directories open, using the server's own path for the entry.
        if (f.isDir) row.setOnClickListener(v -> load(f.path));
        return row;
    }

    /**
     * "/a/b" gives "/a". "/a" has its slash at index 0 and gives "/", as do "/" and a path with no
     * slash.
     */
    private static String parentOf(String p) {
        int cut = p.lastIndexOf('/');
        return cut <= 0 ? "/" : p.substring(0, cut);
    }

    // ==================== 上传 ====================

    private void pickUpload() {
        if (device == null) {
            toast("请先选择设备");
            return;
        }
        // The result must come back through an Activity; in any other context the tap does
        // nothing.
        if (!(ctx instanceof Activity)) return;
        // The picker's result arrives in the host's onActivityResult with REQUEST_PICK_UPLOAD, and
        // the host passes the Uri to onPickedUploadUri.
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        pick.setType("*/*");
        ((Activity) ctx).startActivityForResult(pick, REQUEST_PICK_UPLOAD);
    }

    /** 读取选中的文件（名称取其显示名）并上传到当前目录，完成后刷新列表。 */
    public void onPickedUploadUri(Uri uri) {
        // Device and directory are captured now, so the upload goes where the user was when the
        // file was chosen.
        final DeviceInfo dev = device;
        if (dev == null) {
            toast("请先选择设备");
            return;
        }
        final String name = displayName(uri);
        final String dir = path;
        byte[] data;
        // The whole file is read into memory on the main thread before the upload begins.
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IllegalStateException("无法打开文件");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            data = out.toByteArray();
        } catch (Exception e) {
            toast("读取文件失败：" + e.getMessage());
            return;
        }
        toast("正在上传 " + name + "…");
        api.uploadFile(dev, dir, name, data, new HubApiClient.Cb<Void>() {
            @Override
            public void onSuccess(Void value) {
                toast("已上传 " + name);
                // Refreshes only if the same device and directory are still shown; otherwise the
                // listing now on screen is left alone.
                if (device != null && device.id.equals(dev.id) && dir.equals(path)) load(dir);
            }

            @Override
            public void onError(String message) {
                toast("上传失败：" + message);
            }
        });
    }

    /**
     * Takes the provider's display name. A failed or empty query falls back to the URI's last path
     * segment, and then to "upload.bin".
     */
    private String displayName(Uri uri) {
        try (Cursor c = ctx.getContentResolver().query(uri,
                new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getString(0);
        } catch (Exception ignored) {
        }
        String last = uri.getLastPathSegment();
        return last == null || last.isEmpty() ? "upload.bin" : last;
    }

    // ==================== 剪贴板 ====================

    private void sendClipboard() {
        final DeviceInfo dev = device;
        if (dev == null) {
            toast("请先选择设备");
            return;
        }
        // Empty text is rejected locally, so no request is sent.
        String text = clipInput.getText() == null ? "" : clipInput.getText().toString();
        if (text.isEmpty()) {
            toast("内容为空");
            return;
        }
        api.setClipboard(dev, text, new HubApiClient.Cb<Void>() {
            @Override
            public void onSuccess(Void value) {
                toast("已发送到电脑剪贴板");
            }

            @Override
            public void onError(String message) {
                toast("发送失败：" + message);
            }
        });
    }

    private void readClipboard() {
        final DeviceInfo dev = device;
        if (dev == null) {
            toast("请先选择设备");
            return;
        }
        api.getClipboard(dev, new HubApiClient.Cb<String>() {
            @Override
            public void onSuccess(String text) {
                // Ignores a reply meant for another computer, so its clipboard never fills the
                // box; errors are toasted whatever device is selected.
                if (device == null || !device.id.equals(dev.id)) return;
                clipInput.setText(text);
                toast(text.isEmpty() ? "电脑剪贴板为空" : "已读取电脑剪贴板");
            }

            @Override
            public void onError(String message) {
                toast("读取失败：" + message);
            }
        });
    }

    // ==================== 构件 ====================

    private LinearLayout card() {
        LinearLayout c = new LinearLayout(ctx);
        c.setOrientation(VERTICAL);
        c.setPadding(dp(16), dp(15), dp(16), dp(16));
        c.setBackground(ViewKit.roundRect(ctx, ViewKit.SURFACE, ViewKit.LINE, 18, 1));
        return c;
    }

    private TextView hint(String s) {
        TextView t = ViewKit.text(ctx, s, 13, ViewKit.HINT, false);
        t.setPadding(0, dp(10), 0, dp(10));
        return t;
    }

    private Button outlineButton(String label) {
        Button b = new Button(ctx);
        b.setText(label);
        b.setTextSize(13);
        b.setTextColor(ViewKit.BRAND);
        b.setAllCaps(false);
        b.setBackground(ViewKit.roundRect(ctx, ViewKit.SURFACE, ViewKit.BRAND_BORDER, 13, 1));
        b.setStateListAnimator(null);
        b.setPadding(0, dp(11), 0, dp(11));
        return b;
    }

    private void toast(String s) {
        Toast.makeText(ctx, s, Toast.LENGTH_SHORT).show();
    }

    /**
     * Converts dp to pixels through ViewKit for this view's context.
     */
    private int dp(int v) {
        return ViewKit.dp(ctx, v);
    }
}
