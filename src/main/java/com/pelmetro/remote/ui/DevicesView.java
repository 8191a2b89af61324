/*
 * Builds the device home page in code as one scrolling column: a large card for the current
 * device, a three-column quick-launch grid, a list of all devices and a button to add a manual
 * direct node. The constructor builds the views once and calls refresh(), which fetches cloud
 * devices through HubApiClient, merges in manual peers from SessionStore and picks the current
 * device. renderHero() and renderDevices() then rebuild the card and the list from that shared
 * state. The card starts async route, thumbnail and quick-app loads, and each reply is checked
 * against the current device id (thumbnails also against a sequence number), so a late reply for a
 * device no longer shown is dropped.
 */
package com.pelmetro.remote.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmetro.remote.R;
import com.pelmetro.remote.model.DeviceInfo;
import com.pelmetro.remote.model.QuickAppInfo;
import com.pelmetro.remote.net.HubApiClient;
import com.pelmetro.remote.net.SessionStore;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备首页：大设备卡（圆角 20 + 脉点 + 名称/副标题/路由标签 + 分辨率行 + 实时缩略图 + 主按钮
 * “进入桌面” + “横屏全屏” + outline“唤起 Moonlight”）→ “快捷启动” 3 列网格
 * → “全部设备” 列表 → “+ 手动添加直连节点”。
 */
public class DevicesView extends LinearLayout {

    /**
     * Callbacks to the host: the merged list after each refresh, a row tap, and a desktop request
     * with the fullscreen flag. When a listener is set, onEnterDesktop replaces the default
     * activity launch in fireEnterDesktop.
     */
    public interface DeviceListener {
        void onDevicesRefreshed(List<DeviceInfo> devices);

        void onDeviceSelected(DeviceInfo device);

        void onEnterDesktop(boolean fullscreen);
    }

    private final Context ctx;
    /**
     * Holds the selected device id, the manual peers and the route mode; it is read and written on
     * every refresh and selection.
     */
    private final SessionStore store;
    /**
     * Either the client passed in by the host or one built over this view's own store.
     */
    private final HubApiClient api;

    private DeviceListener listener;
    /**
     * Merged cloud and manual devices in display order; cleared and refilled by applyDevices and
     * copied out to the listener.
     */
    private final List<DeviceInfo> devices = new ArrayList<>();
    /**
     * Device shown on the card; null before the first refresh reply and whenever the merged list
     * is empty. Async callbacks compare the id they captured with this field.
     */
    private DeviceInfo current;

    // ---------- 大设备卡 ----------
    private final LinearLayout heroCard;
    private final TextView heroDot;
    private final TextView heroName;
    private final TextView heroMeta;
    private final TextView heroRoute;
    private final TextView heroScreen;
    private final ImageView heroThumb;
    /**
     * Sits over heroThumb in the same frame and stays visible until a bitmap decodes.
     */
    private final TextView heroThumbHint;

    /**
     * Holds rows of three quick-app cards for the current device; emptied by renderHero and
     * refilled by the loadQuickApps callback.
     */
    private final LinearLayout quickGrid;
    private final LinearLayout deviceList;
    /**
     * Loading text shown only until the first renderDevices call clears the list.
     */
    private final TextView emptyHint;

    /** 缩略图加载序号，避免过期回调覆盖新图。 */
    private int frameSeq = 0;

    /**
     * Variant without a shared client, so the view creates its own HubApiClient.
     */
    public DevicesView(Context context) {
        this(context, null);
    }

    public DevicesView(Context context, HubApiClient shared) {
        super(context);
        ctx = context;
        store = new SessionStore(context);
        api = shared != null ? shared : new HubApiClient(store);
        setOrientation(VERTICAL);
        setBackgroundColor(ViewKit.PAGE);

        ScrollView scroll = new ScrollView(context);
        // Fill viewport so the column stretches to at least the screen height when the content is
        // short.
        scroll.setFillViewport(true);
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LinearLayout col = new LinearLayout(context);
        col.setOrientation(VERTICAL);
        col.setPadding(dp(16), dp(14), dp(16), dp(26));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the column spans the width and grows
        // with its content.
        scroll.addView(col, new FrameLayout.LayoutParams(-1, -2));

        // ---- 大设备卡 ----
        heroCard = new LinearLayout(context);
        heroCard.setOrientation(VERTICAL);
        heroCard.setPadding(dp(18), dp(16), dp(18), dp(16));
        heroCard.setBackground(ViewKit.roundRect(context, ViewKit.SURFACE, ViewKit.LINE, 20, 1));
        col.addView(heroCard, ViewKit.matchWrap());

        LinearLayout heroHead = new LinearLayout(context);
        heroHead.setOrientation(HORIZONTAL);
        heroHead.setGravity(Gravity.CENTER_VERTICAL);
        heroCard.addView(heroHead, ViewKit.matchWrap());

        heroDot = new TextView(context);
        heroDot.setBackground(ViewKit.circle(context, ViewKit.OFFLINE));
        heroHead.addView(heroDot, new LayoutParams(dp(9), dp(9)));

        LinearLayout nameBox = new LinearLayout(context);
        nameBox.setOrientation(VERTICAL);
        // Zero width with weight 1 gives the name box all leftover width, so the route pill keeps
        // its natural size at the right edge.
        LayoutParams nameLp = new LayoutParams(0, -2, 1);
        nameLp.leftMargin = dp(10);
        heroHead.addView(nameBox, nameLp);
        heroName = ViewKit.text(context, "未选择设备", 18, ViewKit.TEXT, true);
        nameBox.addView(heroName);
        heroMeta = ViewKit.text(context, "", 12, ViewKit.SUB, false);
        heroMeta.setPadding(0, dp(3), 0, 0);
        nameBox.addView(heroMeta);

        heroRoute = ViewKit.text(context, "—", 12, ViewKit.BRAND, true);
        heroRoute.setGravity(Gravity.CENTER);
        heroRoute.setPadding(dp(10), dp(4), dp(10), dp(4));
        heroRoute.setBackground(ViewKit.roundRect(context, ViewKit.BRAND_LIGHT, 11));
        heroHead.addView(heroRoute);

        heroScreen = ViewKit.text(context, "", 12, ViewKit.SUB, false);
        heroScreen.setPadding(0, dp(10), 0, 0);
        heroCard.addView(heroScreen);

        // 实时缩略图
        LinearLayout thumbHead = new LinearLayout(context);
        thumbHead.setOrientation(HORIZONTAL);
        thumbHead.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams th = ViewKit.matchWrap();
        th.topMargin = dp(14);
        heroCard.addView(thumbHead, th);
        TextView thumbTitle = ViewKit.text(context, "实时桌面", 13, ViewKit.TEXT, true);
        thumbHead.addView(thumbTitle, new LayoutParams(0, -2, 1));
        TextView btnRefreshThumb = ViewKit.text(context, "刷新画面", 12, ViewKit.BRAND, true);
        btnRefreshThumb.setGravity(Gravity.CENTER);
        btnRefreshThumb.setPadding(dp(10), dp(4), dp(10), dp(4));
        btnRefreshThumb.setBackground(ViewKit.roundRect(context, ViewKit.BRAND_LIGHT, 10));
        // Manual load: shows a loading hint and, unlike the automatic load, reports errors.
        btnRefreshThumb.setOnClickListener(v -> loadThumbnail(true));
        thumbHead.addView(btnRefreshThumb);

        FrameLayout thumbBox = new FrameLayout(context);
        thumbBox.setBackground(ViewKit.roundRect(context, ViewKit.SOFT, 14));
        // Clipping to the rounded background makes the cropped image follow the rounded corners.
        thumbBox.setClipToOutline(true);
        LayoutParams thl = ViewKit.matchWrap();
        thl.topMargin = dp(8);
        // Fixed 170 dp height; CENTER_CROP fills it whatever the frame's aspect ratio.
        thl.height = dp(170);
        heroCard.addView(thumbBox, thl);
        heroThumb = new ImageView(context);
        heroThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumbBox.addView(heroThumb, new FrameLayout.LayoutParams(-1, -1));
        heroThumbHint = ViewKit.text(context, "点击「刷新画面」加载桌面缩略图", 12, ViewKit.HINT, false);
        heroThumbHint.setGravity(Gravity.CENTER);
        // Added after the image, so the hint draws on top of it.
        thumbBox.addView(heroThumbHint, new FrameLayout.LayoutParams(-1, -1));

        // 主按钮
        LinearLayout btnRow = new LinearLayout(context);
        btnRow.setOrientation(HORIZONTAL);
        LayoutParams brl = ViewKit.matchWrap();
        brl.topMargin = dp(14);
        heroCard.addView(btnRow, brl);

        Button btnDesktop = primaryButton("进入桌面（观看/触控）");
        btnRow.addView(btnDesktop, new LayoutParams(0, -2, 1));
        btnDesktop.setOnClickListener(v -> {
            // ensureDevice toasts and returns null when nothing is selected, so the button then
            // does nothing else.
            if (ensureDevice() != null)
                fireEnterDesktop(false);
        });

        Button btnFull = outlineButton("横屏全屏");
        // Weights 1 and 0.62 split the row's width about 100 to 62 between the two buttons, after
        // the 10 dp gap.
        LayoutParams full = new LayoutParams(0, -2, 0.62f);
        full.leftMargin = dp(10);
        btnRow.addView(btnFull, full);
        btnFull.setOnClickListener(v -> {
            if (ensureDevice() != null)
                fireEnterDesktop(true);
        });

        Button btnMoon = outlineButton("唤起 Moonlight");
        LayoutParams moonLp = ViewKit.matchWrap();
        moonLp.topMargin = dp(10);
        heroCard.addView(btnMoon, moonLp);
        btnMoon.setOnClickListener(v -> launchMoonlight());

        // ---- 快捷启动 ----
        col.addView(sectionHeader("快捷启动"), sectionLp(22));
        quickGrid = new LinearLayout(context);
        quickGrid.setOrientation(VERTICAL);
        col.addView(quickGrid, ViewKit.matchWrap());

        // ----列表 ----
        col.addView(sectionHeader("全部设备"), sectionLp(26));
        deviceList = new LinearLayout(context);
        deviceList.setOrientation(VERTICAL);
        col.addView(deviceList, ViewKit.matchWrap());
        emptyHint = ViewKit.text(context, "正在加载设备…", 13, ViewKit.HINT, false);
        emptyHint.setGravity(Gravity.CENTER);
        emptyHint.setPadding(0, dp(10), 0, dp(10));
        deviceList.addView(emptyHint, ViewKit.matchWrap());

        // ---- 手动添加 ----
        TextView btnManual = ViewKit.text(context, "＋  手动添加直连节点", 14, ViewKit.BRAND, true);
        btnManual.setGravity(Gravity.CENTER);
        btnManual.setPadding(0, dp(13), 0, dp(13));
        btnManual.setBackground(ViewKit.roundRect(context, ViewKit.SURFACE, ViewKit.BRAND_BORDER, 14, 1));
        LayoutParams mlp = ViewKit.matchWrap();
        mlp.topMargin = dp(12);
        col.addView(btnManual, mlp);
        btnManual.setOnClickListener(v -> showManualDialog());

        // Until the reply arrives, the card keeps the no-device texts set above and the list shows
        // the loading hint.
        refresh();
    }

    public void setListener(DeviceListener deviceListener) {
        listener = deviceListener;
    }

    /** 重新拉取设备列表（云端 + 手动节点）。 */
    public void refresh() {
        // On success the cloud list is merged; on error only manual peers are shown, and the
        // message is toasted only when there are manual peers to fall back on.
        api.fetchDevices(new HubApiClient.Cb<List<DeviceInfo>>() {
            @Override
            public void onSuccess(List<DeviceInfo> value) {
                applyDevices(value, true);
            }

            @Override
            public void onError(String message) {
                applyDevices(null, false);
                if (!store.manualPeers().isEmpty()) {
                    toast(message + "（仅显示手动节点）");
                }
            }
        });
    }

    public DeviceInfo currentDevice() {
        return current;
    }

    /**
     * A manual peer is dropped when a listed device has the same id, or a non-empty addr equal to
     * the peer's while ignoring case. Example: cloud [A id a1 addr X], manual [M1 id a1, M2 addr
     * x, M3 id m3] gives [A, M3].
     */
    private void applyDevices(List<DeviceInfo> cloud, boolean cloudOk) {
        devices.clear();
        if (cloud != null)
            devices.addAll(cloud);
        for (DeviceInfo m : store.manualPeers()) {
            boolean dup = false;
            for (DeviceInfo d : devices) {
                if (d.id.equals(m.id) || (!d.addr.isEmpty() && d.addr.equalsIgnoreCase(m.addr))) {
                    dup = true;
                    break;
                }
            }
            if (!dup)
                devices.add(m);
        }
        // The current device is chosen as the stored id if present, else the first online device,
        // else the first device. Example: stored id gone, list [off1, on2, on3] picks on2.
        DeviceInfo pick = null;
        String wantId = store.selectedDeviceId();
        for (DeviceInfo d : devices) {
            if (!wantId.isEmpty() && d.id.equals(wantId)) {
                pick = d;
                break;
            }
        }
        if (pick == null) {
            for (DeviceInfo d : devices) {
                if (d.online) {
                    pick = d;
                    break;
                }
            }
        }
        if (pick == null && !devices.isEmpty())
            pick = devices.get(0);
        current = pick;
        // Saving the pick makes the next refresh keep the same device through the stored-id rule.
        if (pick != null)
            store.setSelectedDeviceId(pick.id);
        renderHero();
        renderDevices();
        if (!cloudOk && devices.isEmpty()) {
            // 轻提示
            emptyHint.setVisibility(View.VISIBLE);
        }
        if (listener != null)
            listener.onDevicesRefreshed(new ArrayList<>(devices));
    }

    /**
     * Rebuilds every row from scratch, so the selection highlight always matches current; an empty
     * list gets one message instead of rows.
     */
    private void renderDevices() {
        deviceList.removeAllViews();
        if (devices.isEmpty()) {
            TextView empty = ViewKit.text(ctx, "还没有设备。请在电脑端安装方糖节点，或手动添加直连节点。", 13, ViewKit.HINT, false);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, dp(8), 0, dp(8));
            deviceList.addView(empty, ViewKit.matchWrap());
            return;
        }
        for (DeviceInfo d : devices)
            deviceList.addView(buildDeviceRow(d), deviceRowLp());
    }

    private LayoutParams deviceRowLp() {
        LayoutParams lp = ViewKit.matchWrap();
        lp.topMargin = dp(10);
        return lp;
    }

    private View buildDeviceRow(final DeviceInfo d) {
        // Matched by id rather than by reference, since each refresh creates new DeviceInfo
        // objects.
        final boolean selected = current != null && current.id.equals(d.id);
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(14), dp(13), dp(14), dp(13));
        row.setBackground(selected
                ? ViewKit.roundRect(ctx, ViewKit.BRAND_LIGHT, ViewKit.BRAND_BORDER, 16, 1.5f)
                : ViewKit.roundRect(ctx, ViewKit.SURFACE, ViewKit.LINE, 16, 1));

        TextView dot = new TextView(ctx);
        dot.setBackground(ViewKit.circle(ctx, d.online ? ViewKit.ONLINE : ViewKit.OFFLINE));
        row.addView(dot, new LayoutParams(dp(9), dp(9)));

        LinearLayout box = new LinearLayout(ctx);
        box.setOrientation(VERTICAL);
        LayoutParams bl = new LayoutParams(0, -2, 1);
        bl.leftMargin = dp(11);
        row.addView(box, bl);
        box.addView(ViewKit.text(ctx, d.displayName(), 15, ViewKit.TEXT, selected));
        box.addView(ViewKit.text(ctx, d.subtitle(), 11, ViewKit.SUB, false));

        TextView state = ViewKit.text(ctx, d.online ? "在线" : "离线", 11, d.online ? ViewKit.ONLINE : ViewKit.HINT, false);
        row.addView(state);

        // A tap selects the device; only manual direct nodes get a long press, which asks to
        // remove them.
        row.setOnClickListener(v -> selectDevice(d));
        if (d.isManualDirect) {
            row.setOnLongClickListener(v -> {
                confirmRemoveManual(d);
                return true;
            });
        }
        return row;
    }

    /**
     * Persists the choice, then rebuilds the card, which also restarts its route, thumbnail and
     * quick-app loads, and rebuilds the list to move the highlight.
     */
    private void selectDevice(DeviceInfo d) {
        current = d;
        store.setSelectedDeviceId(d.id);
        renderHero();
        renderDevices();
        if (listener != null)
            listener.onDeviceSelected(d);
    }

    // ================= 大设备卡 =================

    private void renderHero() {
        frameSeq++; // 使进行中的缩略图回调失效
        // The old image is cleared and the hint reset, so a previous device's picture never stays
        // under a new name.
        heroThumb.setImageDrawable(null);
        heroThumbHint.setVisibility(VISIBLE);
        quickGrid.removeAllViews();
        heroRoute.setText("—");

        if (current == null) {
            heroDot.setBackground(ViewKit.circle(ctx, ViewKit.OFFLINE));
            heroName.setText("未选择设备");
            heroMeta.setText("添加设备后即可远程控制");
            heroScreen.setText("");
            heroThumbHint.setText("暂无设备画面");
            return;
        }
        heroDot.setBackground(ViewKit.circle(ctx, current.online ? ViewKit.ONLINE : ViewKit.OFFLINE));
        heroName.setText(current.displayName());
        StringBuilder meta = new StringBuilder();
        // Subtitle priority: easytierIp when non-empty, else the direct addr, else a relay label.
        if (current.easytierIp != null && !current.easytierIp.isEmpty()) {
            meta.append("EasyTier ").append(current.easytierIp);
        } else if (current.hasDirectAddr()) {
            meta.append(current.addr);
        } else {
            meta.append("中继节点");
        }
        heroMeta.setText(meta.toString());
        // Both sides must be positive: 1920 and 1080 give a "1920 × 1080" line, and a zero on
        // either side gives the unknown text.
        heroScreen.setText(current.screenW > 0 && current.screenH > 0
                ? "分辨率 " + current.screenW + " × " + current.screenH
                : "分辨率未知");

        // 路由（异步、防过期）
        final DeviceInfo routeDev = current;
        final String devId = current.id;
        // The route of the device captured in routeDev is resolved off the UI thread and sent back
        // with post(). The label is applied only if the card still shows the device whose id was
        // captured in devId. Any exception falls back to the relay label.
        new Thread(() -> {
            String label;
            try {
                label = api.resolveRoute(routeDev).label();
            } catch (Exception e) {
                label = "中继";
            }
            final String l = label;
            post(() -> {
                if (current != null && current.id.equals(devId))
                    heroRoute.setText(l);
            });
        }, "fang-route").start();

        // Automatic load with manual false, so a failure stays silent and keeps the default hint.
        loadThumbnail(false);
        loadQuickApps();
    }

    /**
     * Each call takes a fresh sequence number, and a success is applied only if no later call has
     * started and the same device is still current. Example: two quick taps take n and n+1, and
     * the reply for n is ignored even if it arrives last.
     */
    private void loadThumbnail(boolean manual) {
        final DeviceInfo dev = current;
        if (dev == null)
            return;
        if (manual) {
            heroThumbHint.setText("正在截取桌面…");
            heroThumbHint.setVisibility(VISIBLE);
        }
        final int seq = ++frameSeq;
        api.fetchScreenFrame(dev, 720, 65, new HubApiClient.Cb<byte[]>() {
            @Override
            public void onSuccess(byte[] value) {
                if (seq != frameSeq || current == null || !current.id.equals(dev.id))
                    return;
                // decodeByteArray returns null for bytes it cannot decode; the hint then asks for
                // a manual retry.
                Bitmap bmp = BitmapFactory.decodeByteArray(value, 0, value.length);
                if (bmp == null) {
                    heroThumbHint.setText("画面解码失败，点「刷新画面」重试");
                    heroThumbHint.setVisibility(VISIBLE);
                    return;
                }
                heroThumb.setImageBitmap(bmp);
                heroThumbHint.setVisibility(GONE);
            }

            @Override
            public void onError(String message) {
                // There is no device check here: switching devices goes through renderHero, which
                // bumps frameSeq, so the sequence test also drops errors from the previous device.
                // Automatic loads never show errors.
                if (seq != frameSeq || !manual)
                    return;
                heroThumbHint.setText("无法获取画面：" + message);
                heroThumbHint.setVisibility(VISIBLE);
            }
        });
    }

    /**
     * Has no sequence number; the id check alone drops replies for a device that is no longer
     * current.
     */
    private void loadQuickApps() {
        final DeviceInfo dev = current;
        if (dev == null)
            return;
        api.listQuickApps(dev, new HubApiClient.Cb<List<QuickAppInfo>>() {
            @Override
            public void onSuccess(List<QuickAppInfo> value) {
                if (current == null || !current.id.equals(dev.id))
                    return;
                quickGrid.removeAllViews();
                if (value == null || value.isEmpty()) {
                    TextView hint = ViewKit.text(ctx, "电脑端暂未配置快捷应用", 12, ViewKit.HINT, false);
                    hint.setPadding(0, dp(8), 0, 0);
                    quickGrid.addView(hint, ViewKit.matchWrap());
                    return;
                }
                // 3 列
                int perRow = 3;
                for (int i = 0; i < value.size(); i += perRow) {
                    LinearLayout row = new LinearLayout(ctx);
                    row.setOrientation(HORIZONTAL);
                    LayoutParams rl = ViewKit.matchWrap();
                    // Top margin only between rows, so the first row sits directly under the
                    // section header.
                    if (i > 0)
                        rl.topMargin = dp(10);
                    for (int j = 0; j < perRow; j++) {
                        int idx = i + j;
                        if (idx >= value.size()) {
                            View empty = new View(ctx);
                            // Spacers use the same weight and margins as cards, so a short last
                            // row keeps each card at one third of the width, aligned with the rows
                            // above.
                            LayoutParams ep = new LayoutParams(0, 1, 1);
                            ep.leftMargin = dp(5);
                            ep.rightMargin = dp(5);
                            row.addView(empty, ep);
                            continue;
                        }
                        QuickAppInfo app = value.get(idx);
                        LayoutParams cp = new LayoutParams(0, -2, 1);
                        cp.leftMargin = dp(5);
                        cp.rightMargin = dp(5);
                        row.addView(buildQuickCard(app, dev), cp);
                    }
                    quickGrid.addView(row, rl);
                }
            }

            @Override
            public void onError(String message) {
                if (current == null || !current.id.equals(dev.id))
                    return;
                quickGrid.removeAllViews();
                TextView hint = ViewKit.text(ctx, "快捷启动不可用：" + message, 12, ViewKit.HINT, false);
                hint.setPadding(0, dp(8), 0, 0);
                quickGrid.addView(hint, ViewKit.matchWrap());
            }
        });
    }

    /**
     * Badge shows the app name's first letter. A click runs the app on the device captured when
     * the card was built, and the result is only toasted; the grid is left as it is.
     */
    private View buildQuickCard(final QuickAppInfo app, final DeviceInfo dev) {
        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(VERTICAL);
        card.setGravity(Gravity.CENTER);
        card.setPadding(dp(8), dp(14), dp(8), dp(12));
        card.setBackground(ViewKit.roundRect(ctx, ViewKit.SURFACE, ViewKit.LINE, 16, 1));
        TextView badge = ViewKit.text(ctx, firstLetter(app.displayName()), 16, ViewKit.BRAND, true);
        badge.setGravity(Gravity.CENTER);
        badge.setBackground(ViewKit.roundRect(ctx, ViewKit.BRAND_LIGHT, 11));
        card.addView(badge, new LayoutParams(dp(34), dp(34)));
        TextView name = ViewKit.text(ctx, app.displayName(), 12, ViewKit.TEXT, false);
        name.setGravity(Gravity.CENTER);
        name.setMaxLines(1);
        name.setEllipsize(TextUtils.TruncateAt.END);
        LayoutParams nl = ViewKit.matchWrap();
        nl.topMargin = dp(7);
        card.addView(name, nl);
        card.setOnClickListener(v -> api.runQuickApp(dev, app.id, new HubApiClient.Cb<Void>() {
            @Override
            public void onSuccess(Void value) {
                toast("已启动 " + app.displayName());
            }

            @Override
            public void onError(String message) {
                toast("启动失败：" + message);
            }
        }));
        return card;
    }

    // ================= 手动添加 =================

    private void showManualDialog() {
        // Dialogs need a live Activity window; alive() is false for any other context, so the
        // method returns without showing anything.
        if (!(ctx instanceof android.app.Activity) || !alive())
            return;
        View v = LayoutInflater.from(ctx).inflate(R.layout.dialog_manual_direct, null);
        final EditText addr = v.findViewById(R.id.inputDirectAddr);
        final EditText token = v.findViewById(R.id.inputDirectToken);
        final TextView error = v.findViewById(R.id.txtManualError);
        Button cancel = v.findViewById(R.id.btnManualCancel);
        Button connect = v.findViewById(R.id.btnManualConnect);
        final AlertDialog dialog = new AlertDialog.Builder(ctx).setView(v).create();
        dialog.setCanceledOnTouchOutside(true);
        cancel.setOnClickListener(x -> dialog.dismiss());
        connect.setOnClickListener(x -> {
            // Both fields are trimmed and both are required; if either is blank, an inline error
            // is shown and the dialog stays open.
            String a = addr.getText() == null ? "" : addr.getText().toString().trim();
            String t = token.getText() == null ? "" : token.getText().toString().trim();
            if (a.isEmpty() || t.isEmpty()) {
                error.setText(R.string.msg_fill_all);
                error.setVisibility(VISIBLE);
                return;
            }
            // The new peer is stored, the route mode becomes direct, and its id is saved, so the
            // refresh below selects it through the stored-id rule in applyDevices.
            DeviceInfo m = DeviceInfo.manual(a, t, null);
            store.addManualPeer(m);
            store.setRouteMode("direct");
            store.setSelectedDeviceId(m.id);
            dialog.dismiss();
            toast("已添加直连节点");
            refresh();
        });
        dialog.show();
        // Window changes are made after show(). A transparent window lets the layout's own
        // background show, and the width is 92% of the screen: a 1080 px screen gives 993 px.
        Window w = dialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.setLayout((int) (ctx.getResources().getDisplayMetrics().widthPixels * 0.92f),
                    LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Peers are removed by addr. If the removed node was current, the stored id is cleared, so the
     * refresh falls back to the first online device or the first device.
     */
    private void confirmRemoveManual(final DeviceInfo dev) {
        if (!alive())
            return;
        new AlertDialog.Builder(ctx)
                .setTitle("移除直连节点")
                .setMessage("确定移除「" + dev.displayName() + "」吗？")
                .setNegativeButton(R.string.action_cancel, null)
                .setPositiveButton("移除", (d, w) -> {
                    store.removeManualPeer(dev.addr);
                    if (current != null && current.id.equals(dev.id))
                        store.setSelectedDeviceId("");
                    refresh();
                }).show();
    }

    // ================= Moonlight =================

    private void launchMoonlight() {
        if (!alive())
            return;
        // getLaunchIntentForPackage returns null when the com.limelight package is not installed
        // or has no launcher activity; the launch is then tried through the URI scheme and finally
        // the install guide.
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage("com.limelight");
        if (launch != null) {
            try {
                ctx.startActivity(launch);
                return;
            } catch (android.content.ActivityNotFoundException ignored) {
            }
        }
        try {
            Intent deep = new Intent(Intent.ACTION_VIEW, Uri.parse("moonlight://"));
            deep.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // resolveActivity returns null when no installed app handles the scheme, which leads
            // to the guide instead of an exception.
            if (deep.resolveActivity(ctx.getPackageManager()) != null) {
                ctx.startActivity(deep);
                return;
            }
        } catch (Exception ignored) {
        }
        showMoonlightGuide();
    }

    private void showMoonlightGuide() {
        if (!alive())
            return;
        // Names the current device in the setup steps, or a generic word when none is selected.
        String devName = current == null ? "电脑" : current.displayName();
        String msg = "未检测到 Moonlight 串流客户端。\n\n"
                + "1. 在手机安装 Moonlight（com.limelight）。\n"
                + "2. 在" + devName + " 上安装并运行 Apollo（阳光/Apollo 串流服务端）。\n"
                + "3. 放行端口 47984-48010（TCP/UDP），并允许防火墙。\n"
                + "4. 回到本页后再点「唤起 Moonlight」即可串流。";
        new AlertDialog.Builder(ctx)
                .setTitle("需要安装 Moonlight")
                .setMessage(msg)
                .setNegativeButton(R.string.action_cancel, null)
                .setPositiveButton("前往应用市场", (d, w) -> {
                    // If no app store handles the market URI, startActivity throws; the catch
                    // turns that into a toast asking the user to search by hand.
                    try {
                        Intent market = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://search?q=moonlight+game+streaming"));
                        market.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ctx.startActivity(market);
                    } catch (Exception e) {
                        toast("请在应用市场搜索 Moonlight");
                    }
                }).show();
    }

    // ================= 触发与工具 =================

    private void fireEnterDesktop(boolean fullscreen) {
        // A registered listener takes over entirely; otherwise an Activity context starts
        // FullscreenRemoteActivity with the current id as the device_id extra, empty when there is
        // none.
        if (!alive())
            return;
        if (listener != null) {
            listener.onEnterDesktop(fullscreen);
            return;
        }
        if (ctx instanceof android.app.Activity) {
            Intent it = new Intent(ctx, FullscreenRemoteActivity.class);
            it.putExtra("device_id", current == null ? "" : current.id);
            ctx.startActivity(it);
        }
    }

    /**
     * Toasts when nothing is selected and returns current either way, so callers test the result
     * for null.
     */
    private DeviceInfo ensureDevice() {
        if (current == null)
            toast("请先选择一台设备");
        return current;
    }

    private LinearLayout sectionHeader(String title) {
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView t = ViewKit.text(ctx, title, 15, ViewKit.TEXT, true);
        row.addView(t, new LayoutParams(0, -2, 1));
        return row;
    }

    /**
     * The float is truncated before conversion: 22f becomes dp(22).
     */
    private LayoutParams sectionLp(float topDp) {
        LayoutParams lp = ViewKit.matchWrap();
        lp.topMargin = dp((int) topDp);
        return lp;
    }

    private Button primaryButton(String label) {
        Button b = new Button(ctx);
        b.setText(label);
        b.setTextSize(14);
        b.setTextColor(Color.WHITE);
        b.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        b.setAllCaps(false);
        b.setBackground(ViewKit.roundRect(ctx, ViewKit.BRAND, 14));
        // Removing the state list animator drops the default press elevation animation, so the
        // flat rounded background stays flat.
        b.setStateListAnimator(null);
        b.setPadding(0, dp(12), 0, dp(12));
        return b;
    }

    private Button outlineButton(String label) {
        Button b = new Button(ctx);
        b.setText(label);
        b.setTextSize(13);
        b.setTextColor(ViewKit.BRAND);
        b.setAllCaps(false);
        b.setBackground(ViewKit.roundRect(ctx, ViewKit.SURFACE, ViewKit.BRAND_BORDER, 14, 1));
        b.setStateListAnimator(null);
        b.setPadding(0, dp(12), 0, dp(12));
        return b;
    }

    /**
     * Null or empty names give "?"; otherwise the first character in upper case, so "notes" gives
     * "N".
     */
    private static String firstLetter(String s) {
        return s == null || s.isEmpty() ? "?" : s.substring(0, 1).toUpperCase(java.util.Locale.US);
    }

    /**
     * False for any context that is not an Activity, and for a finishing or destroyed Activity;
     * every dialog and launch guarded by it then does nothing.
     */
    private boolean alive() {
        if (ctx instanceof android.app.Activity) {
            android.app.Activity a = (android.app.Activity) ctx;
            return !a.isFinishing() && !a.isDestroyed();
        }
        return false;
    }

    private void toast(String s) {
        Toast.makeText(ctx, s, Toast.LENGTH_SHORT).show();
    }

    /**
     * Converts dp to pixels with the ViewKit helper, using this view's context.
     */
    private int dp(int v) {
        return ViewKit.dp(ctx, v);
    }
}
