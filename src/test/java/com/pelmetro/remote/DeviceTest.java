/*
 * Robolectric tests, with native graphics so decoded frames are real bitmaps, that drive
 * MainActivity's devices and control tabs and a bare HubApiClient. They run against Stub servers
 * and check both screen text and the request log the Stub node keeps. The class Stub also runs
 * Far-PC, whose advertised direct address is unreachable, so direct and relayed routes can be told
 * apart. Helpers find the WatchControlView in the content host, read the FPS figure and the route
 * chip from screen text, and build touch events. One helper reduces the node log to letters, so a
 * regex can check the order of drag input.
 */
package com.pelmetro.remote;

import static com.pelmetro.remote.AccountTest.logIn;
import static com.pelmetro.remote.AccountTest.root;
import static com.pelmetro.remote.AccountTest.store;
import static com.pelmetro.remote.Ui.find;
import static com.pelmetro.remote.Ui.tap;
import static com.pelmetro.remote.Ui.text;
import static com.pelmetro.remote.Ui.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.pelmetro.remote.model.DeviceInfo;
import com.pelmetro.remote.net.HubApiClient;
import com.pelmetro.remote.ui.MainActivity;
import com.pelmetro.remote.ui.RemoteCanvas;
import com.pelmetro.remote.ui.WatchControlView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Devices card, quick apps, live control, input and screenshots against the stand-in node. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceTest extends ClosingWindows {
    static Stub stub;
    /**
     * The port Far-PC's own server listens on; one test adds it as a manual node to reach Far-PC
     * directly.
     */
    static int farPort;

    @BeforeClass
    public static void startStub() throws Exception {
        // Far-PC advertises a direct address nobody listens on: only the hub's relay reaches it.
        farPort = Stub.freePort();
        stub = Stub.start("--node", "id=pc2,name=Far-PC,port=" + farPort
                + ",token=tok-pc2,direct=http://127.0.0.1:1");
    }

    @AfterClass
    public static void stopStub() {
        stub.close();
    }

    /**
     * Depth-first search for a shown ImageView that holds a drawable; isShown skips views under
     * hidden ancestors, such as another tab's page.
     */
    static boolean thumbnailShown(View v) {
        if (v instanceof ImageView && v.isShown() && ((ImageView) v).getDrawable() != null) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (thumbnailShown(((ViewGroup) v).getChildAt(i))) return true;
            }
        }
        return false;
    }

    static String routeChip(MainActivity main) {
        // The chip is its own line, 直连 (direct) or 中继 (relay), in the flattened text; the DOTALL
        // pattern waits until one of them is present before choosing.
        waitFor("route label", () -> text(root(main)).matches("(?s).*\n(直连|中继)\n.*"));
        return text(root(main)).contains("\n直连\n") ? "直连" : "中继";
    }

    @Test
    public void cardShowsRouteAndThumbnailForEachRouteMode() {
        MainActivity main = logIn(stub);
        waitFor("thumbnail", () -> thumbnailShown(root(main)));
        assertTrue(text(root(main)).contains("Studio-PC"));
        assertTrue(text(root(main)).contains("分辨率 1920 × 1080"));
        // In the default auto mode, Studio-PC gets a thumbnail, its resolution and a direct route.
        assertEquals("直连", routeChip(main));

        main.findViewById(R.id.tabMine).performClick();
        // Forcing relay is stored as relay, and Far-PC is then reached with its thumbnail coming
        // through the hub.
        tap(root(main), "强制中继");
        assertEquals("relay", store().routeMode());
        main.findViewById(R.id.tabDevices).performClick();
        tap(root(main), "Far-PC");
        assertEquals("pc2", store().selectedDeviceId());
        assertEquals("中继", routeChip(main));
        waitFor("relayed thumbnail", () -> thumbnailShown(root(main)));

        main.findViewById(R.id.tabMine).performClick();
        // Direct-only mode then gives Studio-PC a direct route.
        tap(root(main), "仅直连");
        main.findViewById(R.id.tabDevices).performClick();
        tap(root(main), "Studio-PC");
        assertEquals("直连", routeChip(main));

        main.findViewById(R.id.tabMine).performClick();
        tap(root(main), "自动探测");
        main.findViewById(R.id.tabDevices).performClick();
        tap(root(main), "Far-PC");
        assertEquals("中继", routeChip(main)); // auto falls back when the direct probe fails
    }

    @Test
    public void quickAppLaunchesOnTheNode() {
        MainActivity main = logIn(stub);
        waitFor("quick apps", () -> text(root(main)).contains("Terminal"));
        assertTrue(text(root(main)).contains("记事本"));
        tap(root(main), "Browser");
        waitFor("launch toast", () -> "已启动 Browser".equals(ShadowToast.getTextOfLatestToast()));
        // The Stub log records the launch against pc1, which shows the tap reached the node and
        // not only the toast.
        waitFor("node launch", () -> stub.log().contains("[pc1] launch Browser"));
    }

    @Test
    public void wrongTokenIsRefusedByTheNode() {
        // The node rejects this token; MainActivity is built without logging in because a stored
        // manual peer is enough to open it.
        store().addManualPeer(DeviceInfo.manual(stub.nodeAddr, "bad-token", null));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("quick app hint", () -> text(root(main)).contains("快捷启动不可用：同步令牌无效"));
        // A manual refresh reports the same refusal in text, like the quick-app list does.
        tap(root(main), "刷新画面");
        waitFor("refusal", () -> text(root(main)).contains("无法获取画面：同步令牌无效"));
    }

    @Test
    public void failedFetchStillListsManualNodesAndTheyCanBeAddedAndRemoved() {
        MainActivity main = logIn(stub);
        // Breaking the hub URL after login makes the next device fetch fail, so only manual nodes
        // are listed, as the toast suffix says.
        store().setHubUrl("http://127.0.0.1:1");
        addNode(main, "127.0.0.1:1", "t");
        waitFor("toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("（仅显示手动节点）"));
        assertTrue(text(root(main)).contains("http://127.0.0.1:1\n"));
        assertFalse(text(root(main)).contains("Studio-PC"));

        // Two getParent calls climb from the subtitle text to the row that takes the long click.
        View row = (View) find(root(main), "Windows · 手动直连").getParent().getParent();
        row.performLongClick();
        // Confirming removal also deletes the peer from the store, not only from the list.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("removed", () -> !text(root(main)).contains("手动直连\n"));
        assertTrue(store().manualPeers().isEmpty());
    }

    static void addNode(MainActivity main, String addr, String token) {
        // Opens the add dialog from the devices page and submits the address and token; it does
        // not wait for the result.
        tap(root(main), "＋  手动添加直连节点");
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) add.findViewById(R.id.inputDirectAddr)).setText(addr);
        ((EditText) add.findViewById(R.id.inputDirectToken)).setText(token);
        add.findViewById(R.id.btnManualConnect).performClick();
    }

    @Test
    public void anAddedNodeIsTheOneTheMainScreenOpens() {
        MainActivity main = logIn(stub);
        waitFor("card", () -> text(root(main)).contains("Studio-PC"));
        // Far-PC's real port is added as a manual node; the fullscreen intent then carries its
        // manual: id, which shows the new node became the selection.
        addNode(main, "127.0.0.1:" + farPort, "tok-pc2");
        waitFor("added node", () -> text(root(main)).contains("Windows · 手动直连"));
        tap(root(main), "横屏全屏");
        assertEquals("manual:http://127.0.0.1:" + farPort,
                shadowOf(main).getNextStartedActivity().getStringExtra("device_id"));
    }

    @Test
    public void routeChipFollowsAChangedRoutePreference() {
        MainActivity main = logIn(stub);
        // The same WatchControlView is read before and after the preference change, so its route
        // text must update without a new page.
        WatchControlView watch = controlTab(main);
        waitFor("direct route", () -> text(watch).contains("路由 直连"));
        main.findViewById(R.id.tabMine).performClick();
        tap(root(main), "强制中继");
        main.findViewById(R.id.tabControl).performClick();
        waitFor("relay route", () -> text(watch).contains("路由 中继"));
    }

    @Test
    public void switchingToAnUnreachableNodeDropsThePreviousPicture() {
        store().addManualPeer(DeviceInfo.manual(stub.nodeAddr, "tok-pc1", "Desk"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WatchControlView watch = controlTab(main);
        // The first node yields a frame before switching.
        waitFor("frame", () -> watch.canvas().currentFrame() != null);
        main.findViewById(R.id.tabDevices).performClick();
        addNode(main, "127.0.0.1:1", "t");
        waitFor("added node", () -> text(root(main)).contains("http://127.0.0.1:1\n"));
        controlTab(main);
        // The canvas is checked without waiting: switching to the unreachable node clears the old
        // picture at once.
        assertNull(watch.canvas().currentFrame());
        tap(watch, "工具 ▲");
        tap(watch, "截屏保存");
        // With no frame, saving reports that there is nothing to save instead of writing a file.
        waitFor("nothing to save", () -> "暂无画面可保存".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Returns the first WatchControlView among contentHost's direct children after clicking the
     * control tab, and throws AssertionError if there is none.
     */
    static WatchControlView controlTab(MainActivity main) {
        main.findViewById(R.id.tabControl).performClick();
        ViewGroup host = main.findViewById(R.id.contentHost);
        for (int i = 0; i < host.getChildCount(); i++) {
            if (host.getChildAt(i) instanceof WatchControlView) return (WatchControlView) host.getChildAt(i);
        }
        throw new AssertionError("no control page");
    }

    /**
     * Parses the number on the line that ends in " FPS". For "Desk\n24 FPS", at points to the
     * space, lastIndexOf finds the newline before 24, and 24 is parsed. It throws if there is no
     * label.
     */
    static int fps(View root) {
        String t = text(root);
        int at = t.indexOf(" FPS");
        return Integer.parseInt(t.substring(t.lastIndexOf('\n', at) + 1, at));
    }

    @Test
    public void controlTabStreamsAndStopsWhenLeftOrPaused() {
        // The controller is kept so the test can pause and resume the activity later.
        org.robolectric.android.controller.ActivityController<MainActivity> ctl =
                Robolectric.buildActivity(MainActivity.class);
        store().addManualPeer(DeviceInfo.manual(stub.nodeAddr, "tok-pc1", "Desk"));
        MainActivity main = ctl.setup().get();
        WatchControlView watch = controlTab(main);
        waitFor("frames", () -> watch.canvas().currentFrame() != null && fps(watch) > 0);
        assertEquals(1920, watch.canvas().currentFrame().getWidth()); // the default 高清 1080p preset
        assertTrue(text(watch).contains("路由 直连"));

        main.findViewById(R.id.tabDevices).performClick();
        // Leaving the tab must stop new frames, and pausing with the tab shown must stop them too.
        assertStill(watch);
        main.findViewById(R.id.tabControl).performClick();
        ctl.pause();
        assertStill(watch);
        ctl.resume();
        // Frames are detected by identity: any new Bitmap object after resume counts.
        Bitmap before = watch.canvas().currentFrame();
        waitFor("frames again", () -> watch.canvas().currentFrame() != before);
    }

    /** No new frame reaches the canvas. */
    static void assertStill(WatchControlView watch) {
        // Drains the main looper in simulated time and waits in real time, 20 rounds of 50 ms, so
        // a frame decoded off the main thread and posted would have reached the canvas; the frame
        // must still be the same object.
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap shown = watch.canvas().currentFrame();
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertSame(shown, watch.canvas().currentFrame());
    }

    /**
     * Builds a single-pointer event with equal down and event times, dispatches it, then recycles
     * it.
     */
    static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** The control tab on the stand-in's node, showing a frame, in touch mode. */
    static WatchControlView touchMode(Stub stub) {
        // Needs no login: it stores a manual peer for the node, opens MainActivity directly, and
        // switches to touch mouse only after a frame is shown.
        store().addManualPeer(DeviceInfo.manual(stub.nodeAddr, "tok-pc1", "Desk"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WatchControlView watch = controlTab(main);
        waitFor("frame", () -> watch.canvas().currentFrame() != null);
        tap(watch, "触控鼠标");
        return watch;
    }

    @Test
    public void touchModeInputReachesTheNode() {
        WatchControlView watch = touchMode(stub);
        RemoteCanvas canvas = watch.canvas();
        // The canvas centre lies inside the frame, so the tap maps to a point on the remote
        // screen.
        float cx = canvas.getWidth() / 2f, cy = canvas.getHeight() / 2f;

        touch(canvas, MotionEvent.ACTION_DOWN, cx, cy);
        touch(canvas, MotionEvent.ACTION_UP, cx, cy);
        waitFor("click", () -> stub.log().contains("input click"));

        tap(watch, "按住拖拽");
        touch(canvas, MotionEvent.ACTION_DOWN, cx, cy);
        touch(canvas, MotionEvent.ACTION_MOVE, cx + 60, cy + 10);
        touch(canvas, MotionEvent.ACTION_UP, cx + 60, 2); // lifted on the black bar above the frame
        waitFor("drag", () -> stub.log().contains("input mouse_down") && stub.log().contains("input mouse_up"));

        tap(watch, "工具 ▲");
        tap(watch, "滚轮↑");
        waitFor("wheel", () -> stub.log().contains("input wheel {type=wheel, delta=120.0"));
        tap(watch, "发送文字");
        AlertDialog textDialog = ShadowAlertDialog.getLatestAlertDialog();
        // The text dialog's EditText is found by walking its view tree, since no id is used for
        // it.
        editIn(textDialog.getWindow().getDecorView()).setText("你好 node");
        textDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("text", () -> stub.log().contains("input text {type=text, text=你好 node}"));
        tap(watch, "快捷键");
        // Item index 2 of the shortcut list is the one logged as keys [ctrl, c].
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        waitFor("combo", () -> stub.log().contains("input combo {type=combo, keys=[ctrl, c]}"));
    }

    @Test
    public void screenshotIsSavedAsPngThroughMediaStore() {
        store().addManualPeer(DeviceInfo.manual(stub.nodeAddr, "tok-pc1", "Desk"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowContentResolver resolver = shadowOf(main.getContentResolver());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The stream is registered for Downloads row 1, so the bytes written after the first
        // insert end up in png.
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), png);
        WatchControlView watch = controlTab(main);
        tap(watch, "工具 ▲");
        tap(watch, "截屏保存");
        waitFor("saved", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("已保存到 Download/FangRemote/fang-Desk-"));
        assertEquals("Download/FangRemote", resolver.getInsertStatements().get(0).getContentValues()
                .getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // The first four bytes must start the PNG signature: 0x89 followed by "PNG".
        byte[] head = Arrays.copyOf(png.toByteArray(), 4);
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, head);
        // Decoding the whole output shows the file is a full image at the 1920-pixel frame width.
        android.graphics.Bitmap saved = android.graphics.BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
        assertEquals(1920, saved.getWidth());
    }

    @Test
    public void closedStreamDeliversNothingMore() throws Exception {
        HubApiClient api = new HubApiClient(store());
        DeviceInfo dev = DeviceInfo.manual(stub.nodeAddr, "tok-pc1", null);
        List<String> events = new ArrayList<>();
        // Opened straight on a HubApiClient, without the UI, so only the listener's own callbacks
        // are counted.
        HubApiClient.ScreenStream s = api.openMjpegStream(dev, 10, 320, 50, new HubApiClient.FrameListener() {
            @Override public void onFrame(byte[] jpeg) { events.add("frame"); }
            @Override public void onError(String error) { events.add("error " + error); }
            @Override public void onClosed() { events.add("closed"); }
        });
        // More than two events means frames were flowing before close.
        waitFor("frames", () -> events.size() > 2);
        s.close();
        waitFor("closed", () -> events.contains("closed"));
        // After closed arrives, half a second of looper and real time must add no event, and close
        // must not be reported as an error.
        int seen = events.size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(seen, events.size());
        assertFalse(events.toString().contains("error"));
        api.shutdown();
    }

    @Test
    public void streamShowsTheErrorAndComesBackWhenTheNodeRestarts() throws Exception {
        // A separate Stub on a fresh port, whose only node can be stopped and restarted without
        // touching the shared stub.
        int port = Stub.freePort();
        String node = "id=pc3,name=Lone,port=" + port + ",token=tok-pc3";
        Stub lone = Stub.start("--node", node);
        store().addManualPeer(DeviceInfo.manual("127.0.0.1:" + port, "tok-pc3", "Lone"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WatchControlView watch = controlTab(main);
        waitFor("frame", () -> watch.canvas().currentFrame() != null);
        lone.close();
        waitFor("stream error", () -> text(watch).contains("画面中断："));
        // before holds whatever frame remains after the error, so recovery is detected by a
        // different object plus the error text going away.
        Bitmap before = watch.canvas().currentFrame();
        // A new Stub with the same node spec listens on the same port; try-with-resources closes
        // it when the check ends.
        try (Stub again = Stub.start("--node", node)) {
            waitFor("frames again", () -> watch.canvas().currentFrame() != before && !text(watch).contains("画面中断："));
        }
    }

    @Test
    public void holdDragMovesToItsStartBeforePressing() {
        WatchControlView watch = touchMode(stub);
        RemoteCanvas canvas = watch.canvas();
        tap(watch, "按住拖拽");
        float cx = canvas.getWidth() / 2f, cy = canvas.getHeight() / 2f;
        // Only log lines after this offset are read, so the earlier frame, tap and mode switch
        // don't count.
        int from = stub.log().length();
        // Eight rounds repeat the race between the finger lifting and the reply to the first move.
        for (int i = 1; i <= 8; i++) {
            // The finger lifts, past the frame's right edge, before the drag's first move is answered.
            touch(canvas, MotionEvent.ACTION_DOWN, cx, cy);
            touch(canvas, MotionEvent.ACTION_MOVE, cx + 60, cy);
            // Lifting at twice the canvas width is past the frame's right edge; the E letter
            // requires x=1, so the end point must be clamped to the edge.
            touch(canvas, MotionEvent.ACTION_UP, canvas.getWidth() * 2f, cy);
            int drags = i;
            // The pattern (.*U.*){i} holds once i mouse_up letters appear.
            waitFor("drag " + i, () -> drag(stub.log().substring(from)).matches("(.*U.*){" + drags + "}"));
            long settled = System.nanoTime() + 300_000_000L; // a late move would arrive by then
            waitFor("moves answered", () -> System.nanoTime() > settled);
        }
        // S: the move to the start point, D: mouse_down, M: other moves, E: the move to the end
        // point, U: mouse_up.
        String seen = drag(stub.log().substring(from));
        // Every drag must log, in this order and with nothing else, the start move, press, any
        // moves, the end move at x=1 and the release.
        assertTrue(seen, seen.matches("(SDM*EU){8}"));
    }

    /**
     * Maps each log line to one letter and drops lines that match none. The start is checked
     * before other moves: cx is half the canvas width, which the node logs as x=0.5.
     */
    private static String drag(String log) {
        StringBuilder seen = new StringBuilder();
        for (String line : log.split("\n")) {
            if (line.contains("input mouse_down")) seen.append('D');
            else if (line.contains("input mouse_up")) seen.append('U');
            else if (line.contains("input move {type=move, x=0.5,")) seen.append('S');
            else if (line.matches(".*input move \\{type=move, x=1(\\.0)?,.*")) seen.append('E');
            else if (line.contains("input move")) seen.append('M');
        }
        return seen.toString();
    }

    /**
     * Depth-first search that returns the first EditText found, or null if there is none.
     */
    static EditText editIn(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = editIn(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }
}
