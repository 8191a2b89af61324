/*
 * Shows a remote desktop as a live MJPEG picture on a RemoteCanvas and, in touch mode, turns
 * canvas gestures into JSON input commands sent through HubApiClient. A stream is open only while
 * the view is active, attached and bound to a device. setDevice, setActive,
 * onHostResume/onHostPause and attach/detach all end in restartStream or stopStream. Incoming
 * JPEGs pass through a latest-frame-wins handoff to one decoder thread, and decoded bitmaps are
 * posted back to the main thread. Pointer moves are merged into one pending position and sent one
 * request at a time, at least MIN_MOVE_INTERVAL_MS apart. The stream-error and route callbacks
 * compare device ids, so results for a device that is no longer bound are dropped.
 */
package com.pelmetro.remote.ui;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmetro.remote.model.DeviceInfo;
import com.pelmetro.remote.net.HubApiClient;
import com.pelmetro.remote.net.SessionStore;

import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 「观看 + 触控」远程画面视图：画面之上叠加半透明工具条与小部件。
 *
 * 状态：顶部条可收起为小浮按钮；触控模式才显示拖拽档位行。
 */
public class WatchControlView extends FrameLayout {
    /**
     * Smallest gap between the starts of two queued move sends. 16 ms caps queued moves at about
     * 62 per second (1000 / 16).
     */
    private static final long MIN_MOVE_INTERVAL_MS = 16L;

    private final Context ctx;
    /**
     * Main-looper handler used for decoded-frame posts, fpsTick, delayed move drains and
     * route-label results. It is cleared wholesale on detach.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final SessionStore store;
    private final HubApiClient api;

    /**
     * Draws frames and reports gestures to CanvasSink. Gestures only reach the remote while it is
     * interactive, that is, in touch mode.
     */
    private final RemoteCanvas canvas;
    private final TextView hintView;

    // 顶部条
    private final LinearLayout topBar;
    private final TextView segWatch, segTouch, routeChip, fpsText;
    private final TextView btnFullscreen;
    private final TextView btnCollapseTop;

    // 拖拽档位（仅触控模式显示）
    private final LinearLayout dragRow;
    private final TextView segPointer, segHold, segPan;

    // 收起后的小按钮
    private final TextView btnExpandTop;

    // 快捷工具
    private final LinearLayout toolsWrap;
    private final LinearLayout toolsPanel;
    private final TextView toolsHandle;

    /**
     * The bound device, or null when nothing is selected. Null shows the selection hint, blocks
     * input and keeps the stream closed.
     */
    private DeviceInfo device;
    /**
     * Set by the host page; a stream is opened only when this is true, device is non-null and the
     * view is attached.
     */
    private boolean active;
    /**
     * When true, the fullscreen button runs onExitFullscreen instead of launching
     * FullscreenRemoteActivity.
     */
    private boolean fullscreenMode;
    private Runnable onExitFullscreen;
    /**
     * The single open stream, or null; only restartStream assigns it and only stopStream clears
     * it.
     */
    private HubApiClient.ScreenStream stream;
    /**
     * Frames received since the last fpsTick; onFrame increments it, and fpsTick and stopStream
     * reset it.
     */
    private int framesInWindow;

    /**
     * Last route label resolved for the current device; reset to empty whenever a different device
     * is bound.
     */
    private String liveRouteLabel = "";

    /**
     * True in watch mode, where the canvas is non-interactive; false in touch mode, where gestures
     * become input commands.
     */
    private boolean watchOnly = true;
    /**
     * One of RemoteCanvas's DRAG_ modes, matching the three chips.
     */
    private int dragMode = RemoteCanvas.DRAG_POINTER;

    /**
     * Called on every mode change and once right away when registered, so the listener starts in
     * sync.
     */
    public interface ModeListener { void onWatchOnlyChanged(boolean watchOnly); }
    private ModeListener modeListener;

    // 最新帧解码
    private volatile ExecutorService decoder = Executors.newSingleThreadExecutor();
    /**
     * Set on detach so that neither enqueueDecode nor the late-frame retry in drainDecode
     * schedules more work.
     */
    private volatile boolean decodingStopped;
    /**
     * True while a drainDecode task is queued or running, which keeps at most one drain task alive
     * at a time.
     */
    private final AtomicBoolean decoding = new AtomicBoolean(false);
    /**
     * Atomic because the frame listener writes it and the decoder thread takes and clears it.
     */
    private final AtomicReference<byte[]> pendingJpeg = new AtomicReference<>();

    /**
     * True from the start of a queued move request until its callback, so only one queued move is
     * outstanding.
     */
    private final AtomicBoolean moveInFlight = new AtomicBoolean(false);

    /**
     * Set when pendingMove holds a position not yet sent; whoever clears it with getAndSet owns
     * sending that position.
     */
    private final AtomicBoolean hasPendingMove = new AtomicBoolean(false);
    /**
     * Latest unsent x and y; newer positions overwrite older ones, so intermediate positions are
     * dropped. It is guarded by its own monitor so the pair is read and written together.
     */
    private final float[] pendingMove = new float[] {0f, 0f};

    /**
     * Ensures at most one delayed drainMove is posted at a time.
     */
    private final AtomicBoolean drainScheduled = new AtomicBoolean(false);
    /**
     * Wall-clock time at which the last queued move started sending; volatile because drainMove
     * can run from request callbacks as well as the main thread.
     */
    private volatile long lastMoveSentMs;

    /**
     * Every second, shows the frames counted in that second, capped at 99, then resets the count;
     * for example, 30 frames shows "30 FPS". It stops rescheduling itself once the stream is null,
     * and stopStream also removes it.
     */
    private final Runnable fpsTick = new Runnable() {
        @Override public void run() {
            if (stream == null) { fpsText.setText("0 FPS"); return; }
            fpsText.setText(Math.min(framesInWindow, 99) + " FPS");
            framesInWindow = 0;
            main.postDelayed(this, 1000);
        }
    };

    public WatchControlView(Context context) {
        // Without a shared client, the view builds its own HubApiClient.
        this(context, null);
    }

    /**
     * Builds the overlay stack in add order, so later children draw over the canvas: canvas,
     * centered hint, top bar, expand button and bottom tools. The view starts in watch mode with a
     * non-interactive canvas, an expanded top bar and a collapsed tools panel.
     */
    public WatchControlView(Context context, HubApiClient sharedApi) {
        super(context);
        this.ctx = context;
        this.store = new SessionStore(context);
        // A passed-in client is used as is; otherwise one is built on this view's own
        // SessionStore.
        this.api = (sharedApi != null) ? sharedApi : new HubApiClient(store);
        setBackgroundColor(Color.BLACK);

        canvas = new RemoteCanvas(context);
        addView(canvas, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        canvas.setSink(new CanvasSink());
        // Watch mode is the default, so no gesture reaches the remote until touch mode is chosen.
        canvas.setInteractive(false);

        hintView = ViewKit.text(context, "请先在「设备」页选择一台电脑", 13, 0xFFC7D2E4, false);
        hintView.setGravity(Gravity.CENTER);
        hintView.setBackgroundColor(0x99000000);
        LayoutParams hintLp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        hintLp.gravity = Gravity.CENTER;
        hintLp.leftMargin = hintLp.rightMargin = dp(24);
        addView(hintView, hintLp);

        // ===== 顶部条 =====
        topBar = new LinearLayout(context);
        topBar.setOrientation(LinearLayout.VERTICAL);
        topBar.setPadding(dp(10), dp(8), dp(10), dp(8));
        topBar.setBackgroundColor(0xCC0B1220);
        LayoutParams topLp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        topLp.gravity = Gravity.TOP;
        addView(topBar, topLp);

        LinearLayout row1 = new LinearLayout(context);
        row1.setOrientation(LinearLayout.HORIZONTAL);
        row1.setGravity(Gravity.CENTER_VERTICAL);
        topBar.addView(row1, ViewKit.matchWrap());

        // chip() gives the initial look only; bindModeStyle at the end of the constructor restyles
        // every chip from watchOnly and dragMode.
        segWatch = chip("观看模式（只读）", true);
        segTouch = chip("触控鼠标", false);
        LinearLayout modeTrack = new LinearLayout(context);
        modeTrack.setOrientation(LinearLayout.HORIZONTAL);
        modeTrack.setPadding(dp(3), dp(3), dp(3), dp(3));
        modeTrack.setBackground(ViewKit.roundRect(context, 0xFF1B2536, 0xFF2B3A52, 11, 1));
        LinearLayout.LayoutParams trackLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        row1.addView(modeTrack, trackLp);
        modeTrack.addView(segWatch, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        modeTrack.addView(segTouch, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        segWatch.setOnClickListener(v -> setWatchOnly(true));
        segTouch.setOnClickListener(v -> setWatchOnly(false));

        routeChip = ViewKit.text(context, "路由 —", 11, 0xFF9DB2D4, true);
        routeChip.setGravity(Gravity.CENTER);
        routeChip.setPadding(dp(9), dp(4), dp(9), dp(4));
        routeChip.setBackground(ViewKit.roundRect(context, 0xFF1B2536, 0xFF2B3A52, 10, 1));
        LinearLayout.LayoutParams routeLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        routeLp.leftMargin = dp(8);
        row1.addView(routeChip, routeLp);

        fpsText = ViewKit.text(context, "0 FPS", 11, 0xFF9DB2D4, false);
        LinearLayout.LayoutParams fpsLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        fpsLp.leftMargin = dp(8);
        row1.addView(fpsText, fpsLp);

        // A zero-width spacer with weight 1 pushes the fullscreen and collapse buttons to the
        // right end of the row.
        View spring = new View(context);
        row1.addView(spring, new LinearLayout.LayoutParams(0, 1, 1));

        btnFullscreen = chip("全屏横屏", false);
        btnFullscreen.setTextColor(0xFFDCE7FA);
        row1.addView(btnFullscreen);
        btnFullscreen.setOnClickListener(v -> toggleFullscreen());

        btnCollapseTop = ViewKit.text(context, "收起", 11, 0xFF9DB2D4, false);
        btnCollapseTop.setGravity(Gravity.CENTER);
        btnCollapseTop.setPadding(dp(8), dp(4), dp(8), dp(4));
        LinearLayout.LayoutParams ctLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ctLp.leftMargin = dp(6);
        row1.addView(btnCollapseTop, ctLp);
        btnCollapseTop.setOnClickListener(v -> setTopBarExpanded(false));

        // ===== 拖拽档位行（仅触控模式）=====
        dragRow = new LinearLayout(context);
        dragRow.setOrientation(LinearLayout.HORIZONTAL);
        dragRow.setGravity(Gravity.CENTER_VERTICAL);
        dragRow.setPadding(0, dp(6), 0, 0);
        LinearLayout.LayoutParams drLp = ViewKit.matchWrap();
        topBar.addView(dragRow, drLp);

        segPointer = chip("移动指针", true);
        segHold = chip("按住拖拽", false);
        segPan = chip("平移视角", false);
        LinearLayout dragTrack = new LinearLayout(context);
        dragTrack.setOrientation(LinearLayout.HORIZONTAL);
        dragTrack.setPadding(dp(3), dp(3), dp(3), dp(3));
        dragTrack.setBackground(ViewKit.roundRect(context, 0xFF1B2536, 0xFF2B3A52, 11, 1));
        // The track takes the rest of the row, and each of the three chips gets an equal third
        // through weight 1.
        dragRow.addView(dragTrack, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        dragTrack.addView(segPointer, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        dragTrack.addView(segHold, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        dragTrack.addView(segPan, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        segPointer.setOnClickListener(v -> setDragMode(RemoteCanvas.DRAG_POINTER));
        segHold.setOnClickListener(v -> setDragMode(RemoteCanvas.DRAG_HOLD));
        segPan.setOnClickListener(v -> setDragMode(RemoteCanvas.DRAG_PAN));

        // ===== 收起后的小按钮 =====
        btnExpandTop = ViewKit.text(context, "展开控制", 11, 0xFFDCE7FA, true);
        btnExpandTop.setGravity(Gravity.CENTER);
        btnExpandTop.setPadding(dp(12), dp(7), dp(12), dp(7));
        btnExpandTop.setBackground(ViewKit.roundRect(context, 0xCC0B1220, 0xFF2B3A52, 20, 1));
        LayoutParams etLp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        etLp.gravity = Gravity.TOP | Gravity.START;
        etLp.leftMargin = dp(10);
        etLp.topMargin = dp(10);
        addView(btnExpandTop, etLp);
        // Hidden at first because the top bar starts expanded; setTopBarExpanded always shows
        // exactly one of the two.
        btnExpandTop.setVisibility(View.GONE);
        btnExpandTop.setOnClickListener(v -> setTopBarExpanded(true));

        // ===== 底部快捷工具 =====
        toolsWrap = new LinearLayout(context);
        toolsWrap.setOrientation(LinearLayout.VERTICAL);
        toolsWrap.setGravity(Gravity.CENTER_HORIZONTAL);
        LayoutParams twLp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        twLp.gravity = Gravity.BOTTOM;
        addView(toolsWrap, twLp);

        toolsPanel = new LinearLayout(context);
        toolsPanel.setOrientation(LinearLayout.VERTICAL);
        toolsPanel.setPadding(dp(10), dp(8), dp(10), dp(8));
        toolsPanel.setBackgroundColor(0xCC0B1220);
        toolsWrap.addView(toolsPanel, ViewKit.matchWrap());

        TextView toolsTitle = ViewKit.text(context, "快捷工具", 11, 0xFF9DB2D4, true);
        toolsPanel.addView(toolsTitle, ViewKit.matchWrap());

        LinearLayout toolsRow = new LinearLayout(context);
        toolsRow.setOrientation(LinearLayout.HORIZONTAL);
        toolsRow.setPadding(0, dp(6), 0, 0);
        toolsPanel.addView(toolsRow, ViewKit.matchWrap());

        // Each tool is an equal-weight button. The two wheel tools send +120 and -120 per tap.
        addTool(toolsRow, "发送文字", this::showTextDialog);
        addTool(toolsRow, "快捷键", this::showComboDialog);
        addTool(toolsRow, "滚轮↑", () -> sendWheel(120));
        addTool(toolsRow, "滚轮↓", () -> sendWheel(-120));
        addTool(toolsRow, "截屏保存", this::captureScreenshot);

        toolsHandle = ViewKit.text(context, "工具 ▼", 11, 0xFFDCE7FA, true);
        toolsHandle.setGravity(Gravity.CENTER);
        toolsHandle.setPadding(dp(14), dp(6), dp(14), dp(6));
        toolsHandle.setBackground(ViewKit.roundRect(context, 0xCC0B1220, 0xFF2B3A52, 16, 1));
        LayoutParams thLp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        thLp.gravity = Gravity.CENTER_HORIZONTAL;
        thLp.bottomMargin = dp(8);
        toolsWrap.addView(toolsHandle, thLp);
        // Toggles from the panel's current visibility rather than from a separate flag.
        toolsHandle.setOnClickListener(v -> setToolsExpanded(toolsPanel.getVisibility() != View.VISIBLE));
        // Starts collapsed, which also sets the handle text to the expand arrow.
        setToolsExpanded(false);

        // Applies chip styles and hides the drag row, since watchOnly starts true.
        bindModeStyle();
    }

    // ===== 对外 API =====

    /**
     * 绑定设备。
     * 用设备 id 判断：同一台则只更新对象，不重连流；不同台才换流。
     */
    public void setDevice(DeviceInfo dev) {
        // Sameness is judged by id, so rebinding a refreshed DeviceInfo for the same computer
        // keeps the stream. A null on either side counts as a change, so binding null always
        // clears the frame and stops the stream.
        boolean sameDevice = this.device != null && dev != null
                && this.device.id.equals(dev.id);
        this.device = dev;
        if (sameDevice) {
            // 同一台电脑：静默更新引用，保持现有画面、帧流与路由标签
            return;
        }
        // The route chip is reset so the old device's route never shows for the new one.
        this.liveRouteLabel = "";
        routeChip.setText("路由 —");
        // 换了电脑：丢掉上一台的画面，截屏也不会存到它
        canvas.clearFrame();
        updateHint();
        if (dev != null) {
            // An active view resolves the route in restartStream (now or once attached).
            if (active) restartStream();
            else resolveRouteLabel(dev);
        } else {
            stopStream();
        }
    }

    /** 前台显示时才建流 */
    public void setActive(boolean active) {
        // A repeated call with the same value only refreshes the hint, so the stream is not
        // reopened needlessly.
        if (this.active == active) {
            updateHint();
            return;
        }
        this.active = active;
        updateHint();
        // Going inactive, or being active with no device, closes any open stream.
        if (active && device != null) restartStream();
        else stopStream();
    }

    /** 后台全停，回前台再建流 */
    public void onHostResume() {
        // Reopens only when the page is active with a device; restartStream also returns early if
        // the view is detached.
        if (active && device != null) restartStream();
    }

    public void onHostPause() {
        // Closes the stream but leaves active set, so onHostResume can restore it.
        stopStream();
    }

    /**
     * Only changes the button label and where the fullscreen button goes; the caller decides what
     * exiting does.
     */
    public void setFullscreenMode(boolean isFs, Runnable onExitFullscreen) {
        this.fullscreenMode = isFs;
        this.onExitFullscreen = onExitFullscreen;
        btnFullscreen.setText(isFs ? "退出全屏" : "全屏横屏");
        invalidate();
    }

    public boolean isWatchOnly() { return watchOnly; }

    public RemoteCanvas canvas() { return canvas; }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Re-enables decoding and replaces a decoder that a previous detach shut down, so a
        // re-attached view decodes again.
        decodingStopped = false;
        if (decoder == null || decoder.isShutdown()) {
            decoder = Executors.newSingleThreadExecutor();
        }
        // Reopens the stream that detach closed, or opens the one that restartStream skipped while
        // the view was detached.
        if (active && device != null) restartStream();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Order matters here. The stream is closed first so no new frames arrive. Then queued
        // main-thread work (frame posts, fpsTick, delayed drains) is dropped, and with it the
        // drain flag, so a re-attach can post drains again. Decoding stops last.
        stopStream();
        // Removes every pending runnable on this handler, including decoded-frame posts and
        // route-label updates that would touch views after detach.
        main.removeCallbacksAndMessages(null);
        drainScheduled.set(false);
        decodingStopped = true;
        // Clearing the pending frame and the decoding flag returns the handoff to idle, so the
        // next decoder starts from a clean state.
        pendingJpeg.set(null);
        decoding.set(false);
        if (decoder != null) decoder.shutdownNow();
        super.onDetachedFromWindow();
    }

    /**
     * Passing null unregisters the listener without a callback.
     */
    public void setModeListener(ModeListener l) { this.modeListener = l; if (l != null) l.onWatchOnlyChanged(watchOnly); }

    // ===== 模式 + 拖拽档位 =====

    private void setWatchOnly(boolean nowWatchOnly) {
        // Re-tapping the current mode's chip still runs the whole path, including the listener
        // call and the toast.
        watchOnly = nowWatchOnly;
        canvas.setInteractive(!watchOnly);
        // Entering touch mode never keeps pan. That mode falls back to pointer, while hold is kept.
        if (!watchOnly && dragMode == RemoteCanvas.DRAG_PAN) setDragMode(RemoteCanvas.DRAG_POINTER);
        bindModeStyle();
        if (modeListener != null) modeListener.onWatchOnlyChanged(watchOnly);
        toast(watchOnly ? "观看模式：触摸仅缩放/平移" : "触控鼠标：触摸将控制电脑");
    }

    /**
     * Styling is rebuilt from state every time. The drag row is only hidden in watch mode;
     * dragMode itself is kept.
     */
    private void bindModeStyle() {
        styleChip(segWatch, watchOnly);
        styleChip(segTouch, !watchOnly);
        dragRow.setVisibility(watchOnly ? View.GONE : View.VISIBLE);
        styleChip(segPointer, dragMode == RemoteCanvas.DRAG_POINTER);
        styleChip(segHold, dragMode == RemoteCanvas.DRAG_HOLD);
        styleChip(segPan, dragMode == RemoteCanvas.DRAG_PAN);
    }

    /**
     * The canvas is told first, then the chips are restyled; the chips and setWatchOnly both call
     * this.
     */
    private void setDragMode(int mode) {
        dragMode = mode;
        canvas.setDragMode(mode);
        bindModeStyle();
    }

    /**
     * Keeps exactly one of the full bar and the small expand button visible.
     */
    private void setTopBarExpanded(boolean expanded) {
        topBar.setVisibility(expanded ? View.VISIBLE : View.GONE);
        btnExpandTop.setVisibility(expanded ? View.GONE : View.VISIBLE);
    }

    private void setToolsExpanded(boolean expanded) {
        toolsPanel.setVisibility(expanded ? View.VISIBLE : View.GONE);
        toolsHandle.setText(expanded ? "工具 ▼" : "工具 ▲");
    }

    /**
     * In fullscreen, the button only runs the exit callback, and does nothing if none is set.
     * Otherwise it launches FullscreenRemoteActivity for the bound device.
     */
    private void toggleFullscreen() {
        if (fullscreenMode) {
            if (onExitFullscreen != null) onExitFullscreen.run();
            return;
        }
        DeviceInfo dev = device;
        if (dev == null) { toast("请先选择设备"); return; }
        // Avoids starting an activity from a finishing or destroyed Activity context.
        if (!alive()) return;
        try {
            Intent intent = FullscreenRemoteActivity.intentFor(ctx, dev);
            // NEW_TASK lets startActivity work even when ctx is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        } catch (Exception e) {
            toast("无法进入全屏：" + e.getMessage());
        }
    }

    // ===== 画面流 =====

    private void restartStream() {
        // Always closes the old stream first, so at most one stream is ever open. If there is no
        // device or the view is detached, it stops there, and onAttachedToWindow calls it again
        // later.
        stopStream();
        DeviceInfo dev = device;
        if (dev == null || !isAttachedToWindow()) return;
        // The route preference may have changed since the device was bound, so the chip follows
        // the stream that opens now.
        resolveRouteLabel(dev);
        updateHint();
        // Frame rate, width (default 1280) and JPEG quality are read from the store on each
        // restart, so changed settings take effect on the next restart.
        int fps = store.streamFps();
        int width = store.targetWidth(1280);
        int quality = store.jpegQuality();
        framesInWindow = 0;
        stream = api.openMjpegStream(dev, fps, width, quality, new HubApiClient.FrameListener() {
            @Override public void onFrame(byte[] jpeg) {
                // The frame is handed to the decoder without decoding here, and is counted for
                // fpsTick.
                enqueueDecode(jpeg);
                framesInWindow++;
            }
            @Override public void onError(String error) {
                // Errors from a stream opened for a device that is no longer bound are ignored;
                // dev is the device captured when the stream opened.
                if (device == null || !device.id.equals(dev.id)) return;
                hintView.setText("画面中断：" + error + "\n正在重试…");
                hintView.setVisibility(View.VISIBLE);
            }
            @Override public void onClosed() { }
        });
        // Removing before posting keeps a single fpsTick chain running.
        main.removeCallbacks(fpsTick);
        main.postDelayed(fpsTick, 1000);
    }

    private void stopStream() {
        main.removeCallbacks(fpsTick);
        // The field is cleared before close, so nothing that runs during close sees a stream that
        // is being shut down.
        HubApiClient.ScreenStream s = stream;
        stream = null;
        if (s != null) s.close();
        framesInWindow = 0;
        fpsText.setText("0 FPS");
    }

    /**
     * Latest frame wins: the new JPEG overwrites any undecoded one, and a drain starts only if
     * none is running. For example, if frames B and C arrive while A is decoding, C replaces B, so
     * only A and C are drawn.
     */
    private void enqueueDecode(byte[] jpeg) {
        if (decodingStopped) return;
        pendingJpeg.set(jpeg);
        if (!decoding.compareAndSet(false, true)) return;
        final ExecutorService d = decoder;
        // If the decoder is gone, the flag is reset so a frame arriving after re-attach can start
        // a drain.
        if (d == null || d.isShutdown()) { decoding.set(false); return; }
        try {
            d.execute(this::drainDecode);
        } catch (RejectedExecutionException e) {
            decoding.set(false);
        }
    }

    /**
     * Takes and clears pendingJpeg until it is empty, posting each decoded bitmap to the main
     * thread. Bytes that BitmapFactory cannot decode return null and are skipped.
     */
    private void drainDecode() {
        try {
            while (true) {
                byte[] data = pendingJpeg.getAndSet(null);
                if (data == null) break;
                Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bmp != null) {
                    main.post(() -> {
                        canvas.setFrame(bmp);
                        hintView.setVisibility(View.GONE);
                    });
                }
            }
        } catch (Exception ignored) {
            // 解码偶发异常不应杀掉线程
        } finally {
            decoding.set(false);
            // 解码结束到 set(false) 之间可能有新帧入队：补跑，避免最后一帧丢失
            byte[] late = pendingJpeg.get();
            // The retry goes through enqueueDecode's compareAndSet, so it cannot start a second
            // drain if the frame listener has already started one.
            if (late != null && !decodingStopped) {
                enqueueDecode(late);
            }
        }
    }

    // ===== 路由 =====

    private void resolveRouteLabel(DeviceInfo dev) {
        // resolveRoute is called synchronously, so it runs on its own thread. If it throws, the
        // fixed relay label is shown.
        new Thread(() -> {
            String label = "中继";
            try {
                label = api.resolveRoute(dev).label();
            } catch (Exception ignored) { }
            final String resolved = label;
            main.post(() -> {
                // 只在仍是同一设备时才刷新 chip，避免换设备后被旧结果覆盖
                if (device == null || !device.id.equals(dev.id)) return;
                liveRouteLabel = resolved;
                routeChip.setText("路由 " + resolved);
            });
        }, "fang-watch-route").start();
    }

    /**
     * Checks in priority order: no device, a frame already shown, paused, then connecting. Because
     * the frame check comes before the active check, a paused view keeps its last frame with no
     * hint over it.
     */
    private void updateHint() {
        if (device == null) {
            hintView.setText("请先在「设备」页选择一台电脑");
            hintView.setVisibility(View.VISIBLE);
        } else if (canvas.currentFrame() != null) {
            hintView.setVisibility(View.GONE);
        } else if (!active) {
            hintView.setText("已暂停画面，切到本页即恢复");
            hintView.setVisibility(View.VISIBLE);
        } else {
            hintView.setText("正在连接 " + device.displayName() + " …");
            hintView.setVisibility(View.VISIBLE);
        }
    }

    // ===== 输入（均绑定当前 device，避免异步回调串到别的电脑）=====

    private void sendInput(JSONObject body) {
        // Input is fire-and-forget: both callbacks ignore the result, and with no device the input
        // is silently dropped.
        if (device == null) return;
        DeviceInfo dev = device;
        api.sendInput(dev, body, new HubApiClient.Cb<Void>() {
            @Override public void onSuccess(Void value) { }
            @Override public void onError(String message) { }
        });
    }

    /** 构造 move 输入体（不立即发送，供合并/反压队列与拖拽起止使用） */
    private JSONObject moveBody(float nx, float ny) {
        JSONObject o = new JSONObject();
        try {
            o.put("type", "move");
            o.put("x", round(nx));
            o.put("y", round(ny));
        } catch (JSONException ignored) { }
        return o;
    }

    /** 记录最新 move 坐标并尝试发送（反压：同一时刻只发 1 条） */
    private void sendMoveLatest(float nx, float ny) {
        // x and y are written together under the lock before the flag is set, so a drain that sees
        // the flag reads a complete pair.
        synchronized (pendingMove) { pendingMove[0] = nx; pendingMove[1] = ny; }
        hasPendingMove.set(true);
        drainMove();
    }

    /** 限速 + 反压：自带节流，无需调用方再过滤 */
    private void drainMove() {
        final DeviceInfo dev = device;
        if (dev == null || !hasPendingMove.get()) return;
        long now = System.currentTimeMillis();
        long wait = MIN_MOVE_INTERVAL_MS - (now - lastMoveSentMs);
        if (wait > 0) { scheduleDrain(wait); return; }
        if (!moveInFlight.compareAndSet(false, true)) return;
        // The flag may already have been taken by another drain or by sendMoveNow; the in-flight
        // slot is released so later moves are not blocked.
        if (!hasPendingMove.getAndSet(false)) { moveInFlight.set(false); return; }
        float nx, ny;
        synchronized (pendingMove) { nx = pendingMove[0]; ny = pendingMove[1]; }
        // The time is recorded when the send starts, so the interval is measured between send
        // starts, not completions.
        lastMoveSentMs = System.currentTimeMillis();
        api.sendInput(dev, moveBody(nx, ny), new HubApiClient.Cb<Void>() {
            @Override public void onSuccess(Void value) { onMoveSettled(); }
            @Override public void onError(String message) { onMoveSettled(); }
        });
    }

    /**
     * Runs on success and on error alike, so a failed request never blocks the queue; it then
     * sends the newest pending position, if any.
     */
    private void onMoveSettled() {
        moveInFlight.set(false);
        if (hasPendingMove.get()) drainMove();
    }

    /**
     * At most one delayed drain is posted, and the delay is at least 1 ms.
     */
    private void scheduleDrain(long delayMs) {
        if (!drainScheduled.compareAndSet(false, true)) return;
        main.postDelayed(() -> { drainScheduled.set(false); drainMove(); }, Math.max(1, delayMs));
    }

    /**
     * Pointer and drag moves both go through the merging queue.
     */
    private void sendMove(float nx, float ny) {
        sendMoveLatest(nx, ny);
    }

    /** Sends this position at once, in call order, and drops the older one still waiting in the queue. */
    private void sendMoveNow(float nx, float ny) {
        // sendInput is not gated by moveInFlight, so this can overlap a queued move already in
        // flight.
        hasPendingMove.set(false);
        sendInput(moveBody(nx, ny));
    }

    /**
     * The button is "left" or "right"; the double key is added only for double taps.
     */
    private void sendClick(float nx, float ny, String button, boolean dbl) {
        JSONObject o = new JSONObject();
        try {
            o.put("type", "click");
            o.put("x", round(nx));
            o.put("y", round(ny));
            o.put("button", button);
            if (dbl) o.put("double", true);
        } catch (JSONException ignored) { }
        sendInput(o);
    }

    private void sendWheel(int delta) {
        // Unlike the other senders, this gives feedback when no device is bound. The same signed
        // delta is written under both keys.
        if (device == null) { toast("请先选择设备"); return; }
        JSONObject o = new JSONObject();
        try {
            o.put("type", "wheel");
            o.put("delta", delta);
            o.put("delta_y", delta);
        } catch (JSONException ignored) { }
        sendInput(o);
    }

    // ===== 快捷工具 =====

    private void showComboDialog() {
        if (device == null) { toast("请先选择设备"); return; }
        if (!alive()) return;
        // The first entry of each row is the label; the rest are key names sent in order as the
        // keys array. For example, Ctrl+Shift+Esc sends ["ctrl","shift","esc"].
        final String[][] combos = {
                {"Win", "win"},
                {"Alt+Tab", "alt", "tab"},
                {"Ctrl+C", "ctrl", "c"},
                {"Ctrl+V", "ctrl", "v"},
                {"Ctrl+A", "ctrl", "a"},
                {"Esc", "esc"},
                {"Ctrl+Shift+Esc", "ctrl", "shift", "esc"},
        };
        String[] labels = new String[combos.length];
        for (int i = 0; i < combos.length; i++) labels[i] = combos[i][0];

        new AlertDialog.Builder(ctx)
                .setTitle("快捷键")
                .setItems(labels, (d, which) -> {
                    String[] combo = combos[which];
                    JSONArray keys = new JSONArray();
                    for (int i = 1; i < combo.length; i++) keys.put(combo[i]);
                    JSONObject o = new JSONObject();
                    try {
                        o.put("type", "combo");
                        o.put("keys", keys);
                    } catch (JSONException ignored) { }
                    sendInput(o);
                    toast("已发送 " + combo[0]);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Multi-line text is sent as one text command; an empty entry is rejected with a toast and
     * nothing is sent.
     */
    private void showTextDialog() {
        if (device == null) { toast("请先选择设备"); return; }
        if (!alive()) return;
        final EditText input = new EditText(ctx);
        input.setHint("输入要发送到电脑的文字…");
        input.setTextSize(14);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setMinLines(3);
        input.setGravity(Gravity.TOP | Gravity.START);
        int pad = dp(14);
        input.setPadding(pad, pad, pad, pad);

        new AlertDialog.Builder(ctx)
                .setTitle("发送文字")
                .setView(input)
                .setNegativeButton("取消", null)
                .setPositiveButton("发送", (d, which) -> {
                    String text = input.getText() == null ? "" : input.getText().toString();
                    if (text.isEmpty()) { toast("内容为空"); return; }
                    JSONObject o = new JSONObject();
                    try {
                        o.put("type", "text");
                        o.put("text", text);
                    } catch (JSONException ignored) { }
                    sendInput(o);
                    toast("已发送文字");
                })
                .show();
    }

    /**
     * Asks for a separate single frame at width 1920 and quality 90. If that fails or cannot be
     * decoded, the frame now on the canvas is saved instead.
     */
    private void captureScreenshot() {
        if (device == null) { toast("请先选择设备"); return; }
        final DeviceInfo dev = device;
        toast("正在截取高清画面…");
        api.fetchScreenFrame(dev, 1920, 90, new HubApiClient.Cb<byte[]>() {
            @Override public void onSuccess(byte[] value) {
                Bitmap bmp = BitmapFactory.decodeByteArray(value, 0, value.length);
                if (bmp == null) { saveFallback(dev); return; }
                saveBitmap(bmp);
            }
            @Override public void onError(String message) { saveFallback(dev); }
        });
    }

    private void saveFallback(DeviceInfo dev) {
        // Because setDevice clears the canvas on a device change, this frame belongs to the
        // currently bound device.
        Bitmap current = canvas.currentFrame();
        if (current == null) { toast("暂无画面可保存"); return; }
        saveBitmap(current);
    }

    /**
     * Inserts a MediaStore Downloads entry marked IS_PENDING so it stays hidden while being
     * written, writes a full-quality PNG, then sets IS_PENDING to 0 to publish it. If any step
     * throws, the entry is deleted.
     */
    private void saveBitmap(Bitmap bmp) {
        // Uses the device bound at save time; the name looks like fang-<name>-<millis>.png.
        String name = "fang-" + safeName(device == null ? "desktop" : device.displayName())
                + "-" + System.currentTimeMillis() + ".png";
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                Environment.DIRECTORY_DOWNLOADS + "/FangRemote");
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri target = null;
        try {
            target = ctx.getContentResolver().insert(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (target == null) { toast("保存失败：无法创建文件"); return; }
            try (OutputStream out = ctx.getContentResolver().openOutputStream(target)) {
                if (out == null) { toast("保存失败：无法写入文件"); return; }
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
            }
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            ctx.getContentResolver().update(target, values, null, null);
            toast("已保存到 Download/FangRemote/" + name);
        } catch (Exception e) {
            if (target != null) {
                try { ctx.getContentResolver().delete(target, null, null); } catch (Exception ignored) { }
            }
            toast("保存失败：" + e.getMessage());
        }
    }

    // ===== 手势回调 =====

    private final class CanvasSink implements RemoteCanvas.Sink {
        @Override public void onTap(float nx, float ny) { sendClick(nx, ny, "left", false); }
        @Override public void onDoubleTap(float nx, float ny) { sendClick(nx, ny, "left", true); }
        @Override public void onLongPress(float nx, float ny) { sendClick(nx, ny, "right", false); }
        @Override public void onPointerMove(float nx, float ny) { sendMove(nx, ny); }
        @Override public void onDragStart(float nx, float ny) {
            // Positions the pointer, then presses the left button. Both are sent directly, not
            // through the move queue, so no older move follows the press.
            sendMoveNow(nx, ny);
            JSONObject o = new JSONObject();
            try { o.put("type", "mouse_down"); o.put("button", "left"); } catch (JSONException ignored) { }
            sendInput(o);
        }
        @Override public void onDragMove(float nx, float ny) { sendMove(nx, ny); }
        @Override public void onDragEnd(float nx, float ny) {
            // Moves to the final position, then releases the left button. Both are sent directly,
            // so no move follows the release.
            sendMoveNow(nx, ny);
            JSONObject o = new JSONObject();
            try { o.put("type", "mouse_up"); o.put("button", "left"); } catch (JSONException ignored) { }
            sendInput(o);
        }
    }

    // ===== 小部件拼装 =====

    private TextView chip(String txt, boolean active) {
        // Only the initial look; styleChip replaces it when state changes.
        TextView t = ViewKit.text(ctx, txt, 12, active ? Color.WHITE : 0xFF9DB2D4, active);
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(10), dp(6), dp(10), dp(6));
        return t;
    }

    private void styleChip(TextView chip, boolean active) {
        // The active chip gets the brand background with bold white text; inactive chips have no
        // background.
        chip.setBackground(active ? ViewKit.roundRect(ctx, ViewKit.BRAND, 9) : null);
        chip.setTextColor(active ? Color.WHITE : 0xFF9DB2D4);
        chip.setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL);
    }

    private void addTool(LinearLayout row, String label, Runnable action) {
        TextView t = ViewKit.text(ctx, label, 12, 0xFFDCE7FA, false);
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(10), dp(8), dp(10), dp(8));
        t.setBackground(ViewKit.roundRect(ctx, 0xFF1B2536, 0xFF2B3A52, 11, 1));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lp.rightMargin = dp(6);
        row.addView(t, lp);
        // Each tool calls its action directly; the actions check the device themselves.
        t.setOnClickListener(v -> action.run());
    }

    // ===== 工具 =====

    private static double round(float v) {
        // Rounds to four decimals; for example, 0.123456 becomes 0.1235.
        return Math.round(v * 10000.0) / 10000.0;
    }

    private boolean alive() {
        // A non-Activity context is always treated as alive.
        if (ctx instanceof android.app.Activity) {
            android.app.Activity a = (android.app.Activity) ctx;
            return !a.isFinishing() && !a.isDestroyed();
        }
        return true;
    }

    private static String safeName(String raw) {
        // A null or empty name becomes "desktop". Backslash, slash, colon, asterisk, question
        // mark, quote, angle brackets, pipe and whitespace each become "_"; for example, "Office
        // PC:1" becomes "Office_PC_1".
        if (raw == null || raw.isEmpty()) return "desktop";
        return raw.replaceAll("[\\\\/:*?\"<>|\\s]", "_");
    }

    private void toast(String msg) {
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
    }

    private int dp(int v) {
        // Converts dp to pixels through ViewKit for this view's context.
        return ViewKit.dp(ctx, v);
    }
}
