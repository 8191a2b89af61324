/*
 * Builds a scrolling settings page in code, stacking account, update, route, quality and
 * device-management cards plus a logout button into one column. Route mode and quality preset are
 * read from and written to a SessionStore, and bindState copies those values and the current
 * device into the labels and segment highlights. bindState runs at construction and on every
 * setDevice call. Update checks, renames, device lookups and logout go through HubApiClient
 * callbacks that rewrite labels, show toasts, or notify the SettingsListener. The card builders
 * must run before bindState, because it writes into the TextView fields they assign.
 */
package com.pelmetro.remote.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmetro.remote.model.DeviceInfo;
import com.pelmetro.remote.net.HubApiClient;
import com.pelmetro.remote.net.SessionStore;

import java.util.List;

/**
 * 设置页（浅色现代风）：账号信息、网络路由偏好、画质预设、设备重命名、退出登录。
 */
public class SettingsView extends LinearLayout {

    /**
     * Creation context; activity() also unwraps it to find the owning Activity for dialogs, update
     * prompts and the logout fallback.
     */
    private final Context ctx;
    private final SessionStore store;
    /**
     * Either the client handed in by the caller or a new one built over this view's own store.
     */
    private final HubApiClient api;

    /**
     * Null until setDevice or resolveDeviceThenRename fills it; bindState and showRenameDialog
     * treat null as no device selected.
     */
    private DeviceInfo device;
    /**
     * Optional; when null, doLoggedOut navigates to the login screen itself.
     */
    private SettingsListener listener;

    private TextView versionValue;
    private TextView accountName;
    private TextView accountHub;
    private TextView accountDevice;
    private TextView routeValue;
    /**
     * Assigned by the card builders; styleSegment skips any that are still null.
     */
    private TextView segAuto, segRelay, segDirect;
    private TextView segSd, segHd;
    private LinearLayout routeTrack, qualityTrack;

    /**
     * Notified after a successful cloud rename and after logout finishes, whether the remote call
     * succeeded or not.
     */
    public interface SettingsListener {
        void onDeviceRenamed(String deviceId, String name);

        void onLoggedOut();
    }

    public SettingsView(Context context) {
        // Passing null makes the other constructor build a fresh HubApiClient over this view's
        // SessionStore.
        this(context, null);
    }

    public SettingsView(Context context, HubApiClient sharedApi) {
        super(context);
        this.ctx = context;
        this.store = new SessionStore(context);
        this.api = sharedApi != null ? sharedApi : new HubApiClient(store);

        setOrientation(VERTICAL);
        setBackgroundColor(ViewKit.PAGE);

        ScrollView scroll = new ScrollView(context);
        scroll.setLayoutParams(new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Stretches the column to at least the scroll view's height when the cards are shorter
        // than the screen.
        scroll.setFillViewport(true);
        addView(scroll);

        LinearLayout col = new LinearLayout(context);
        col.setOrientation(VERTICAL);
        col.setPadding(dp(16), dp(14), dp(16), dp(26));
        scroll.addView(col, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The first card has no top margin; each later card gets 14dp, and the logout button gets
        // 18dp.
        col.addView(buildAccountCard(), ViewKit.matchWrap());
        col.addView(buildVersionCard(), sectionLp(14));
        col.addView(buildRouteCard(), sectionLp(14));
        col.addView(buildQualityCard(), sectionLp(14));
        col.addView(buildActionsCard(), sectionLp(14));
        col.addView(buildLogoutButton(), sectionLp(18));

        // Must follow the builders because it writes to accountName, routeValue and the segments;
        // device is still null here, so the device line reads as not selected.
        bindState();
    }

    public void setListener(SettingsListener l) {
        this.listener = l;
    }

    /** 设置当前设备并刷新显示。 */
    public void setDevice(DeviceInfo dev) {
        this.device = dev;
        // Rebinds the whole page, so store values changed elsewhere are also refreshed.
        bindState();
    }

    // ==================== 账号 ====================

    private View buildAccountCard() {
        LinearLayout card = card();

        LinearLayout head = new LinearLayout(ctx);
        head.setOrientation(HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        card.addView(head, ViewKit.matchWrap());

        TextView avatar = ViewKit.text(ctx, "方", 20, Color.WHITE, true);
        avatar.setGravity(Gravity.CENTER);
        avatar.setBackground(ViewKit.roundRect(ctx, ViewKit.BRAND, 16));
        head.addView(avatar, new LinearLayout.LayoutParams(dp(48), dp(48)));

        LinearLayout box = new LinearLayout(ctx);
        box.setOrientation(VERTICAL);
        // Zero width with weight 1 gives the name box all the row width left after the 48dp avatar
        // and 12dp margin.
        LinearLayout.LayoutParams boxLp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        boxLp.leftMargin = dp(12);
        head.addView(box, boxLp);

        accountName = ViewKit.text(ctx, "未登录", 17, ViewKit.TEXT, true);
        box.addView(accountName);

        accountHub = ViewKit.text(ctx, "", 11, ViewKit.SUB, false);
        accountHub.setPadding(0, dp(3), 0, 0);
        box.addView(accountHub);

        accountDevice = ViewKit.text(ctx, "", 12, ViewKit.BRAND, false);
        accountDevice.setPadding(0, dp(12), 0, 0);
        // Added to the card rather than the name box, so it spans the full card width under the
        // header row.
        card.addView(accountDevice);

        TextView tip = ViewKit.text(ctx, "账号仅在 Hub 服务端保存配对关系，聊天与文件均走点对点链路。",
                11, ViewKit.HINT, false);
        tip.setPadding(0, dp(10), 0, 0);
        card.addView(tip);
        return card;
    }

    // ==================== 软件更新 ====================

    private View buildVersionCard() {
        LinearLayout card = card();
        card.addView(ViewKit.text(ctx, "软件更新", 15, ViewKit.TEXT, true));

        // Filled once at build time; checkForUpdates later replaces it with progress, result or
        // restored text.
        versionValue = ViewKit.text(ctx, "当前版本 " + ApkUpdater.localVersion(ctx).display(),
                12, ViewKit.SUB, false);
        versionValue.setPadding(0, dp(6), 0, 0);
        card.addView(versionValue);

        Button check = outlineButton("检查新版并更新");
        LinearLayout.LayoutParams cl = ViewKit.matchWrap();
        cl.topMargin = dp(12);
        card.addView(check, cl);
        check.setOnClickListener(v -> checkForUpdates());
        return card;
    }

    private void checkForUpdates() {
        // The update prompt needs an Activity, so a context with none stops here with a toast.
        Activity activity = activity();
        if (activity == null) {
            toast("当前页面不支持检查更新");
            return;
        }
        versionValue.setText("正在检查更新…");
        // The installed version code is taken at click time and compared with the release only
        // when the response arrives.
        final long current = ApkUpdater.localVersion(ctx).versionCode;
        api.fetchLatestRelease(store.hubUrl(), new HubApiClient.Cb<HubApiClient.ReleaseInfo>() {
            @Override
            public void onSuccess(HubApiClient.ReleaseInfo info) {
                versionValue.setText("当前版本 " + ApkUpdater.localVersion(ctx).display()
                        + " · 最新 " + info.versionName);
                // Only a strictly newer release opens the prompt; otherwise the user is told they
                // already have the latest version.
                if (info.isNewerThan(current)) {
                    ApkUpdater.promptUpdate(activity, api, info);
                } else {
                    toast("已是最新版本（" + info.versionName + "）");
                }
            }

            @Override
            public void onError(String message) {
                // Replaces the "checking" placeholder with the plain current version again.
                versionValue.setText("当前版本 " + ApkUpdater.localVersion(ctx).display());
                toast("检查更新失败：" + message);
            }
        });
    }

    /** 由上下文找到所属 Activity（若控件嵌在 Activity 中）。 */
    private Activity activity() {
        Context c = ctx;
        // Unwraps nested wrappers: a theme wrapper around an Activity yields that Activity after
        // one getBaseContext step, and the walk ends with null once the chain reaches a context
        // that is not a ContextWrapper.
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) {
                return (Activity) c;
            }
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    // ==================== 网络路由 ====================

    private View buildRouteCard() {
        LinearLayout card = card();
        card.addView(ViewKit.text(ctx, "网络路由偏好", 15, ViewKit.TEXT, true));
        TextView hint = ViewKit.text(ctx,
                "自动探测会优先尝试局域网直连，失败后回退公网中继。", 12, ViewKit.SUB, false);
        hint.setPadding(0, dp(4), 0, 0);
        card.addView(hint);

        routeValue = ViewKit.text(ctx, "", 12, ViewKit.BRAND, false);
        routeValue.setPadding(0, dp(10), 0, 0);
        card.addView(routeValue);

        routeTrack = segmentTrack();
        LinearLayout.LayoutParams trackLp = ViewKit.matchWrap();
        trackLp.topMargin = dp(8);
        card.addView(routeTrack, trackLp);

        // Three weight-1 segments split the track into equal thirds.
        segAuto = segment("自动探测");
        segRelay = segment("强制中继");
        segDirect = segment("仅直连");
        routeTrack.addView(segAuto, weightLp());
        routeTrack.addView(segRelay, weightLp());
        routeTrack.addView(segDirect, weightLp());
        // These keys must match the strings routeLabel and styleRoute test. An unknown stored mode
        // is labelled auto-detect but highlights no segment.
        segAuto.setOnClickListener(v -> chooseRoute("auto"));
        segRelay.setOnClickListener(v -> chooseRoute("relay"));
        segDirect.setOnClickListener(v -> chooseRoute("direct"));
        return card;
    }

    // ==================== 画质 ====================

    private View buildQualityCard() {
        LinearLayout card = card();
        card.addView(ViewKit.text(ctx, "画质预设", 15, ViewKit.TEXT, true));
        TextView hint = ViewKit.text(ctx, "省流模式降低分辨率与帧率，适合移动网络。", 12, ViewKit.SUB, false);
        hint.setPadding(0, dp(4), 0, 0);
        card.addView(hint);

        qualityTrack = segmentTrack();
        LinearLayout.LayoutParams trackLp = ViewKit.matchWrap();
        trackLp.topMargin = dp(12);
        card.addView(qualityTrack, trackLp);

        segSd = segment("省流 720p");
        segHd = segment("高清 1080p");
        qualityTrack.addView(segSd, weightLp());
        qualityTrack.addView(segHd, weightLp());
        // styleQuality treats any value other than "sd" as HD.
        segSd.setOnClickListener(v -> chooseQuality("sd"));
        segHd.setOnClickListener(v -> chooseQuality("hd"));
        return card;
    }

    // ==================== 操作 ====================

    private View buildActionsCard() {
        LinearLayout card = card();
        card.addView(ViewKit.text(ctx, "设备管理", 15, ViewKit.TEXT, true));

        Button rename = outlineButton("重命名当前设备");
        LinearLayout.LayoutParams rl = ViewKit.matchWrap();
        rl.topMargin = dp(12);
        card.addView(rename, rl);
        rename.setOnClickListener(v -> showRenameDialog());
        return card;
    }

    private View buildLogoutButton() {
        Button logout = new Button(ctx);
        logout.setText("退出登录");
        logout.setTextSize(14);
        logout.setAllCaps(false);
        logout.setTextColor(ViewKit.DANGER);
        logout.setBackground(ViewKit.roundRect(ctx, 0xFFFFF1F2, ViewKit.DANGER, 14, 1));
        // Clearing the state list animator drops the default press elevation, so the flat rounded
        // background is drawn as set.
        logout.setStateListAnimator(null);
        logout.setPadding(0, dp(12), 0, dp(12));
        logout.setOnClickListener(v -> confirmLogout());
        return logout;
    }

    // ==================== 绑定状态 ====================

    private void bindState() {
        String user = store.username();
        // An empty username is shown as manual direct-connect mode instead of an account name.
        accountName.setText(user.isEmpty() ? "手动直连模式" : user);
        accountHub.setText("Hub：" + store.hubUrl());

        if (device != null) {
            accountDevice.setText("当前设备：" + device.displayName()
                    + (device.online ? " · 在线" : " · 离线"));
        } else {
            accountDevice.setText("当前设备：未选择");
        }

        // The stored mode drives both the text label and which route segment is highlighted.
        String mode = store.routeMode();
        routeValue.setText("当前：" + routeLabel(mode));
        styleRoute(mode);
        styleQuality(store.qualityPreset());
    }

    // ==================== 路由 / 画质切换 ====================

    private void chooseRoute(String mode) {
        // Persists the choice, then updates only the route highlight and label without a full
        // bindState.
        store.setRouteMode(mode);
        styleRoute(mode);
        routeValue.setText("当前：" + routeLabel(mode));
        toast("路由偏好已设为「" + routeLabel(mode) + "」");
    }

    private void chooseQuality(String preset) {
        store.setQualityPreset(preset);
        styleQuality(preset);
        // Uses the same test as styleQuality, so any preset other than "sd" is announced as 1080p.
        toast("画质已切换为" + ("sd".equals(preset) ? "省流 720p" : "高清 1080p"));
    }

    /**
     * "relay" and "direct" get their own labels; anything else, including null, falls through to
     * the auto-detect label. Calling equals on the literal avoids a null dereference.
     */
    private static String routeLabel(String mode) {
        if ("relay".equals(mode)) {
            return "强制公网中继";
        }
        if ("direct".equals(mode)) {
            return "仅直连";
        }
        return "自动探测";
    }

    private void styleRoute(String mode) {
        styleSegment(segAuto, "auto".equals(mode));
        styleSegment(segRelay, "relay".equals(mode));
        styleSegment(segDirect, "direct".equals(mode));
    }

    private void styleQuality(String preset) {
        // For example, "hd", null or any unknown value gives sd = false, which highlights the HD
        // segment.
        boolean sd = "sd".equals(preset);
        styleSegment(segSd, sd);
        styleSegment(segHd, !sd);
    }

    private void styleSegment(TextView seg, boolean active) {
        if (seg == null) {
            return;
        }
        // An active segment becomes a brand-coloured pill with white bold text; an inactive one
        // has no background, so the track colour shows through.
        seg.setBackground(active ? ViewKit.roundRect(ctx, ViewKit.BRAND, 11) : null);
        seg.setTextColor(active ? Color.WHITE : ViewKit.SUB);
        seg.setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL);
    }

    // ==================== 重命名 ====================

    private void showRenameDialog() {
        // Avoids opening a dialog over a finishing or destroyed Activity.
        if (!alive()) {
            return;
        }
        // With no device yet, it looks up the selected id remotely and comes back here once a
        // match is stored.
        if (device == null) {
            resolveDeviceThenRename();
            return;
        }
        // Manual direct nodes have no hub record, so they cannot be renamed in the cloud.
        if (device.isManualDirect) {
            toast("手动直连节点不支持云端重命名");
            return;
        }
        final EditText input = new EditText(ctx);
        input.setText(device.displayName());
        input.setSingleLine(true);
        // Places the cursor after the prefilled name.
        input.setSelection(input.getText().length());

        new AlertDialog.Builder(ctx)
                .setTitle("重命名设备")
                .setMessage("为该电脑设置一个便于识别的名称")
                .setView(input)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", (d, w) -> {
                    // Input is trimmed, so a whitespace-only name is rejected; the dialog has
                    // already closed by then, so the user must reopen it.
                    String name = input.getText() == null ? "" : input.getText().toString().trim();
                    if (name.isEmpty()) {
                        toast("名称不能为空");
                        return;
                    }
                    api.renameDevice(device.id, name, new HubApiClient.Cb<Void>() {
                        @Override
                        public void onSuccess(Void value) {
                            // Updating the local name lets bindState show it at once, without
                            // fetching the device list again.
                            device.name = name;
                            bindState();
                            toast("已重命名");
                            if (listener != null) {
                                listener.onDeviceRenamed(device.id, name);
                            }
                        }

                        @Override
                        public void onError(String message) {
                            toast("重命名失败：" + message);
                        }
                    });
                })
                .show();
    }

    private void resolveDeviceThenRename() {
        // An empty id means nothing has been picked on the devices page, so no request is sent.
        String want = store.selectedDeviceId();
        if (want.isEmpty()) {
            toast("请先在「设备」页选择一台电脑");
            return;
        }
        api.fetchDevices(new HubApiClient.Cb<List<DeviceInfo>>() {
            @Override
            public void onSuccess(List<DeviceInfo> value) {
                // Linear search by id; on the first match the device is stored and
                // showRenameDialog runs again, repeating its alive and manual-direct checks.
                for (DeviceInfo d : value) {
                    if (d.id.equals(want)) {
                        device = d;
                        showRenameDialog();
                        return;
                    }
                }
                toast("未找到选中设备，请刷新设备列表");
            }

            @Override
            public void onError(String message) {
                toast("获取设备失败：" + message);
            }
        });
    }

    // ==================== 退出 ====================

    private void confirmLogout() {
        if (!alive()) {
            return;
        }
        new AlertDialog.Builder(ctx)
                .setTitle("退出登录")
                .setMessage("退出后将清除本机登录状态，是否继续？")
                .setNegativeButton("取消", null)
                .setPositiveButton("退出", (d, w) -> api.logout(new HubApiClient.Cb<Void>() {
                    @Override
                    public void onSuccess(Void value) {
                        doLoggedOut();
                    }

                    @Override
                    public void onError(String message) {
                        // 即使远端清理失败也照常退出
                        doLoggedOut();
                    }
                }))
                .show();
    }

    private void doLoggedOut() {
        // Checked again because the callback can arrive after the Activity has started finishing.
        if (!alive()) {
            return;
        }
        // A listener takes full control of navigation after logout, and the built-in fallback is
        // skipped.
        if (listener != null) {
            listener.onLoggedOut();
            return;
        }
        // 兜底：Activity（也可在主题包装之下）跳回登录页并清栈
        Activity a = activity();
        if (a != null) {
            Intent intent = new Intent(a, LoginActivity.class).putExtra("from_logout", true);
            // NEW_TASK with CLEAR_TASK discards the existing back stack, so Back cannot return to
            // the signed-in screens; the current Activity is then finished.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            a.startActivity(intent);
            a.finish();
        }
    }

    // ==================== 通用构件 ====================

    private LinearLayout card() {
        LinearLayout c = new LinearLayout(ctx);
        c.setOrientation(VERTICAL);
        c.setPadding(dp(16), dp(15), dp(16), dp(16));
        // White surface with a 1dp LINE border and 18dp corners; every section card shares this
        // look.
        c.setBackground(ViewKit.roundRect(ctx, ViewKit.SURFACE, ViewKit.LINE, 18, 1));
        return c;
    }

    private LinearLayout segmentTrack() {
        LinearLayout t = new LinearLayout(ctx);
        t.setOrientation(HORIZONTAL);
        t.setPadding(dp(4), dp(4), dp(4), dp(4));
        // A soft-filled rounded track that the 4dp padding insets from the segments, so an active
        // pill sits inside the border.
        t.setBackground(ViewKit.roundRect(ctx, ViewKit.SOFT, ViewKit.LINE, 14, 1));
        return t;
    }

    private TextView segment(String label) {
        TextView t = ViewKit.text(ctx, label, 13, ViewKit.SUB, false);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, dp(8), 0, dp(8));
        return t;
    }

    /**
     * Zero width with weight 1: segments in a horizontal track share the width equally.
     */
    private LinearLayout.LayoutParams weightLp() {
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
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

    private LinearLayout.LayoutParams sectionLp(int topMarginDp) {
        LinearLayout.LayoutParams lp = ViewKit.matchWrap();
        lp.topMargin = dp(topMarginDp);
        return lp;
    }

    /** 无所属 Activity，或 Activity 未结束/销毁时返回 true。 */
    private boolean alive() {
        Activity a = activity();
        // With no owning Activity the view counts as alive, so toasts and dialogs are still
        // attempted.
        return a == null || (!a.isFinishing() && !a.isDestroyed());
    }

    private void toast(String message) {
        Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();
    }

    private int dp(int value) {
        return ViewKit.dp(ctx, value);
    }
}
