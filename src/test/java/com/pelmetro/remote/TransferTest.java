/*
 * Tests the transfer tab and the fullscreen activity against one stub node. Before any test, a
 * subfolder with a 1536-byte file and a 2-byte root file are written into the node's shared
 * folder. Each test stores a manual peer for the node and builds MainActivity, then checks the
 * listing, an upload through a faked document picker, clipboard sending and reading, and
 * fullscreen streaming, a tap and exit, and launching fullscreen by id. One test points the hub at
 * an unserved address to check the messages shown when no device exists.
 */
package com.pelmetro.remote;

import static com.pelmetro.remote.AccountTest.root;
import static com.pelmetro.remote.AccountTest.store;
import static com.pelmetro.remote.DeviceTest.editIn;
import static com.pelmetro.remote.Ui.tap;
import static com.pelmetro.remote.Ui.text;
import static com.pelmetro.remote.Ui.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import com.pelmetro.remote.model.DeviceInfo;
import com.pelmetro.remote.ui.FullscreenRemoteActivity;
import com.pelmetro.remote.ui.MainActivity;
import com.pelmetro.remote.ui.RemoteCanvas;
import com.pelmetro.remote.ui.WatchControlView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The transfer tab (files and clipboard) and the fullscreen view against the stand-in node. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest extends ClosingWindows {
    /**
     * Shared by every test in the class and closed after the last.
     */
    static Stub stub;

    @BeforeClass
    public static void startStub() throws Exception {
        stub = Stub.start();
        Files.createDirectories(stub.files.resolve("docs"));
        // 1536 zero bytes, which the listing shows as 1.5 KB (1536 / 1024).
        Files.write(stub.files.resolve("docs/inner.txt"), new byte[1536]);
        // Two bytes, listed as "2 B".
        Files.write(stub.files.resolve("readme.md"), "hi".getBytes(StandardCharsets.UTF_8));
    }

    @AfterClass
    public static void stopStub() {
        stub.close();
    }

    /**
     * Stores the node as a manual peer with its token and the name Desk, then builds a fresh
     * MainActivity that picks it up.
     */
    static MainActivity mainOnNode() {
        store().addManualPeer(DeviceInfo.manual(stub.nodeAddr, "tok-pc1", "Desk"));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void browseFoldersAndUploadAPickedFile() throws Exception {
        MainActivity main = mainOnNode();
        main.findViewById(R.id.tabTransfer).performClick();
        waitFor("listing", () -> text(root(main)).contains("readme.md"));
        assertTrue(text(root(main)).contains("2 B · "));
        tap(root(main), "📁 docs");
        waitFor("subfolder", () -> text(root(main)).contains("inner.txt\n1.5 KB"));
        assertTrue(text(root(main)).contains("位置：/docs"));

        tap(root(main), "上传文件");
        // Upload asks for a document with ACTION_OPEN_DOCUMENT and request code 4801; the test
        // answers in the picker's place.
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        assertEquals(4801, pick.requestCode);
        Uri picked = Uri.parse("content://com.android.providers.downloads.documents/document/notes.txt");
        byte[] data = "上传的内容".getBytes(StandardCharsets.UTF_8);
        // The shadow content resolver serves these bytes when the app opens the picked URI.
        shadowOf(main.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(data));
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        waitFor("uploaded file listed", () -> text(root(main)).contains("notes.txt"));
        // The file lands in the folder being viewed, docs, named after the URI's last segment.
        assertArrayEquals(data, Files.readAllBytes(stub.files.resolve("docs/notes.txt")));

        tap(root(main), "⬆  返回上一级");
        waitFor("root again", () -> text(root(main)).contains("readme.md"));
        // At the root the up-one-level row is hidden, and text skips views that are not visible.
        assertFalse(text(root(main)).contains("⬆  返回上一级"));
    }

    @Test
    public void clipboardGoesBothWays() {
        MainActivity main = mainOnNode();
        main.findViewById(R.id.tabTransfer).performClick();
        tap(root(main), "发送到电脑");
        // An empty field is refused at once with a toast, with no request to the node.
        assertEquals("内容为空", ShadowToast.getTextOfLatestToast());
        editIn(root(main)).setText("from phone 手机");
        tap(root(main), "发送到电脑");
        waitFor("sent", () -> "已发送到电脑剪贴板".equals(ShadowToast.getTextOfLatestToast()));
        // Clearing the field first means the text read back can only come from the node's
        // clipboard.
        editIn(root(main)).setText("");
        tap(root(main), "读取电脑剪贴板");
        waitFor("read back", () -> "from phone 手机".equals(editIn(root(main)).getText().toString()));
    }

    @Test
    public void fullscreenFromTheCardStreamsAndExits() {
        MainActivity main = mainOnNode();
        // Taps the fullscreen label on the card; follow then builds the activity from the intent
        // main started.
        tap(root(main), "横屏全屏");
        FullscreenRemoteActivity full = Ui.follow(main, FullscreenRemoteActivity.class);
        View fullRoot = root(full);
        waitFor("stream", () -> watch(full).canvas().currentFrame() != null);
        tap(fullRoot, "触控鼠标");
        RemoteCanvas canvas = watch(full).canvas();
        DeviceTest.touch(canvas, MotionEvent.ACTION_DOWN, canvas.getWidth() / 2f, canvas.getHeight() / 2f);
        DeviceTest.touch(canvas, MotionEvent.ACTION_UP, canvas.getWidth() / 2f, canvas.getHeight() / 2f);
        waitFor("tap on the node", () -> stub.log().contains("input click"));
        tap(fullRoot, "退出全屏");
        // Exiting finishes the activity at once, with no waiting.
        assertTrue(full.isFinishing());

        // Only a device id is passed, "manual:" plus the node address, so the activity has to find
        // the device in the store by that id.
        Intent onlyId = new Intent(main, FullscreenRemoteActivity.class).putExtra("device_id", "manual:" + stub.nodeAddr);
        FullscreenRemoteActivity again = Robolectric.buildActivity(FullscreenRemoteActivity.class, onlyId).setup().get();
        waitFor("stream by id", () -> watch(again).canvas().currentFrame() != null);

        Intent unknown = new Intent(main, FullscreenRemoteActivity.class).putExtra("device_id", "nope");
        // An id that matches no device ends in the not-found text.
        FullscreenRemoteActivity none = Robolectric.buildActivity(FullscreenRemoteActivity.class, unknown).setup().get();
        waitFor("not found", () -> text(root(none)).contains("未找到该设备"));
    }

    @Test
    public void enteringWithoutADeviceSaysSo() {
        AccountTest.logIn(stub);
        // The hub URL now points at an address nothing serves, so the list stays empty and no
        // device is selected.
        store().setHubUrl("http://127.0.0.1:1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("empty list", () -> text(root(main)).contains("还没有设备"));
        tap(root(main), "横屏全屏");
        assertEquals("请先选择一台设备", ShadowToast.getTextOfLatestToast());
        tap(root(main), "进入桌面（观看/触控）");
        assertEquals("请先选择一台设备", ShadowToast.getTextOfLatestToast());
        // Both taps only showed toasts; no activity was started.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    /**
     * Finds the fullscreen control view by walking up from the exit-fullscreen label to its first
     * WatchControlView ancestor.
     */
    static WatchControlView watch(Activity a) {
        View v = Ui.find(root(a), "退出全屏");
        while (v != null && !(v instanceof WatchControlView)) v = (View) v.getParent();
        if (v == null) throw new AssertionError("no fullscreen control view in:\n" + text(root(a)));
        return (WatchControlView) v;
    }
}
