/*
 * Tests what one screen passes on to the next, run under Robolectric against one stub hub-and-node
 * process that the whole class shares. Each test builds real activities, drives them with the Ui
 * helpers by visible label, and uses waitFor to step the paused main looper until the stub's
 * answers show up. The checks cover the notice the login screen shows after logout, the node that
 * the desktop stream uses, the route label across tab switches, and the click position after a
 * pinch.
 */
package com.pelmetro.remote;

import static com.pelmetro.remote.AccountTest.error;
import static com.pelmetro.remote.AccountTest.logIn;
import static com.pelmetro.remote.AccountTest.loginScreen;
import static com.pelmetro.remote.AccountTest.root;
import static com.pelmetro.remote.AccountTest.store;
import static com.pelmetro.remote.DeviceTest.controlTab;
import static com.pelmetro.remote.DeviceTest.touch;
import static com.pelmetro.remote.DeviceTest.touchMode;
import static com.pelmetro.remote.Ui.follow;
import static com.pelmetro.remote.Ui.tap;
import static com.pelmetro.remote.Ui.text;
import static com.pelmetro.remote.Ui.type;
import static com.pelmetro.remote.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.pelmetro.remote.model.DeviceInfo;
import com.pelmetro.remote.ui.LoginActivity;
import com.pelmetro.remote.ui.MainActivity;
import com.pelmetro.remote.ui.RemoteCanvas;
import com.pelmetro.remote.ui.SettingsView;
import com.pelmetro.remote.ui.WatchControlView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** What one screen hands to the next (logout notice, chosen node, route label), and the pan after a pinch. */
@RunWith(RobolectricTestRunner.class)
public class HandoverTest extends ClosingWindows {
    /**
     * Started once before the first test and closed after the last, so every test here talks to
     * the same process and reads the same growing log.
     */
    static Stub stub;

    @BeforeClass
    public static void startStub() throws Exception {
        stub = Stub.start();
    }

    @AfterClass
    public static void stopStub() {
        stub.close();
    }

    @Test
    public void logoutFromTheMineTabSaysSoOnTheLoginScreen() {
        MainActivity main = logIn(stub);
        main.findViewById(R.id.tabMine).performClick();
        tap(root(main), "退出登录");
        // The tap opens a confirmation, and that confirmation is the newest alert dialog; its
        // positive button is what actually logs out.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // waitFor steps the looper until main finishes; follow then checks that main started
        // LoginActivity, and error reads the notice that screen shows.
        waitFor("login screen", main::isFinishing);
        assertEquals("已退出登录", error(follow(main, LoginActivity.class)));

        // SettingsView on its own (no listener) goes back to login the same way.
        logIn(stub);
        // A bare Activity hosts the view, so no MainActivity is around it; logout must still
        // finish the host and start the login screen.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SettingsView alone = new SettingsView(host);
        host.setContentView(alone);
        tap(alone, "退出登录");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("login screen", host::isFinishing);
        assertEquals("已退出登录", error(follow(host, LoginActivity.class)));
    }

    @Test
    public void enterDesktopUsesTheNodePreselectedAtLogin() {
        // An older manual peer with a different address is stored first, so the stream below
        // proves that the node picked in the manual dialog is used, not the stored one.
        store().addManualPeer(DeviceInfo.manual("127.0.0.1:1", "old", null));
        LoginActivity login = loginScreen();
        login.findViewById(R.id.btnManual).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog.findViewById(android.R.id.content), R.id.inputDirectAddr, stub.nodeAddr);
        type(dialog.findViewById(android.R.id.content), R.id.inputDirectToken, "tok-pc1");
        dialog.findViewById(R.id.btnManualConnect).performClick();
        MainActivity main = follow(login, MainActivity.class);
        // The card has to be shown before the enter-desktop label exists to tap.
        waitFor("card", () -> text(root(main)).contains("分辨率未知"));
        tap(root(main), "进入桌面（观看/触控）");
        WatchControlView watch = controlTab(main);
        // A non-null frame means the canvas is streaming from the node entered above.
        waitFor("stream of the new node", () -> watch.canvas().currentFrame() != null);
    }

    @Test
    public void routeLabelStaysAfterSwitchingTabs() {
        store().addManualPeer(DeviceInfo.manual(stub.nodeAddr, "tok-pc1", null));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WatchControlView watch = controlTab(main);
        waitFor("route", () -> text(watch).contains("路由 直连"));
        // Leaving the control tab and coming back; the assertion after it has no waitFor, so the
        // route label must already be there when the tab shows again.
        main.findViewById(R.id.tabDevices).performClick();
        main.findViewById(R.id.tabControl).performClick();
        assertTrue(text(watch).contains("路由 直连"));
    }

    /**
     * Builds a two-pointer event with both fingers at given points. Pointer ids equal their
     * indexes, so an action shifted by one ACTION_POINTER_INDEX_SHIFT names the second finger.
     */
    static MotionEvent two(int action, float x0, float y0, float x1, float y1) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        float[][] at = {{x0, y0}, {x1, y1}};
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = at[i][0];
            coords[i].y = at[i][1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        long now = SystemClock.uptimeMillis();
        // Down and event time are both now, pointer count 2, meta and button state 0, x and y
        // precision 1, and device id, edge flags, source and flags all 0.
        return MotionEvent.obtain(now, now, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void liftingOneOfTwoFingersDoesNotMoveTheView() {
        WatchControlView watch = touchMode(stub);
        RemoteCanvas canvas = watch.canvas();
        // Puts the canvas in the mode this test needs before any gesture.
        tap(watch, "平移视角");
        float cx = canvas.getWidth() / 2f, cy = canvas.getHeight() / 2f;

        // The first finger lands at cx-90 and the second at cx+90, 180 px apart; each of the six
        // moves spreads each finger 10 px further, ending at cx-150 and cx+150.
        touch(canvas, MotionEvent.ACTION_DOWN, cx - 90, cy);
        canvas.dispatchTouchEvent(two(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 90, cy, cx + 90, cy));
        for (int step = 1; step <= 6; step++) {
            canvas.dispatchTouchEvent(two(MotionEvent.ACTION_MOVE, cx - 90 - 10 * step, cy, cx + 90 + 10 * step, cy));
        }
        // The spread grows from 180 to 300 px, a ratio of about 1.67, so a zoom above 1.2 leaves
        // room for damping.
        assertTrue("pinch zoomed in", canvas.zoom() > 1.2f);
        // The second finger lifts. The first is left at cx-150, 60 px from where it went down, and
        // then moves only 2 px to cx-148 before lifting.
        canvas.dispatchTouchEvent(two(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 150, cy, cx + 150, cy));
        touch(canvas, MotionEvent.ACTION_MOVE, cx - 148, cy);
        touch(canvas, MotionEvent.ACTION_UP, cx - 148, cy);

        // The condition is true at once, so this only runs one 25 ms looper step so that any
        // queued pan work finishes before the tap.
        waitFor("pan settles", () -> true);
        touch(canvas, MotionEvent.ACTION_DOWN, cx, cy);
        touch(canvas, MotionEvent.ACTION_UP, cx, cy);
        waitFor("click", () -> stub.log().contains("input click"));
        // Takes the x of the first click line in the stub's log; the tolerance below allows at
        // most 2 px of pan.
        Matcher m = Pattern.compile("input click \\{type=click, x=([0-9.]+)").matcher(stub.log());
        m.find();
        // The centre stays under the centre tap (2 px of pan at most), not shifted by the finger's whole way.
        assertEquals(0.5, Double.parseDouble(m.group(1)), 0.02);
    }
}
