/*
 * Tests the mine tab against a stub started with a release entry that points at a temporary
 * package file. The class stub offers release code 2 (1.0.1), so logging in brings up the update
 * prompt, and a check downloads the bytes and hands them to the installer. A second stub offering
 * code 1 (1.0.0) checks the up-to-date path. Other tests cover the hub rename, the refusal for
 * manual nodes, and that route and quality preferences are stored and shape the stream.
 */
package com.pelmetro.remote;

import static com.pelmetro.remote.AccountTest.logIn;
import static com.pelmetro.remote.AccountTest.root;
import static com.pelmetro.remote.AccountTest.store;
import static com.pelmetro.remote.DeviceTest.controlTab;
import static com.pelmetro.remote.DeviceTest.editIn;
import static com.pelmetro.remote.Ui.tap;
import static com.pelmetro.remote.Ui.text;
import static com.pelmetro.remote.Ui.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.pelmetro.remote.model.DeviceInfo;
import com.pelmetro.remote.ui.MainActivity;
import com.pelmetro.remote.ui.WatchControlView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

/** The mine tab: rename, route and quality preferences, and the update from the hub's release. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends ClosingWindows {
    static Stub stub;
    /**
     * 40000 random bytes serve as the package; they are only compared byte for byte with what the
     * app writes.
     */
    static byte[] apk = new byte[40000];
    static Path apkFile;

    @BeforeClass
    public static void startStub() throws Exception {
        // A fixed seed gives the same bytes on each run.
        new Random(7).nextBytes(apk);
        apkFile = Files.createTempFile("fang", ".apk");
        Files.write(apkFile, apk);
        // The entry is path, version code and version name joined by colons; code 2 is above the
        // app's own code 1, which the tab shows as 1.0.0 (1).
        stub = Stub.start("--release", apkFile + ":2:1.0.1");
    }

    @AfterClass
    public static void stopStub() {
        stub.close();
    }

    @Test
    public void renameChangesTheNameAtTheHubAndInTheList() {
        MainActivity main = logIn(stub);
        // Waiting for the start-up update prompt as well keeps a late prompt from becoming the
        // newest alert dialog and being taken for the rename dialog below.
        waitFor("devices and the start's update prompt", () -> text(root(main)).contains("Studio-PC")
                && ShadowAlertDialog.getLatestAlertDialog() != null);
        main.findViewById(R.id.tabMine).performClick();
        tap(root(main), "重命名当前设备");
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        // Only spaces counts as empty, so the name is refused with a toast.
        editIn(rename.getWindow().getDecorView()).setText("  ");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("refusal", () -> "名称不能为空".equals(ShadowToast.getTextOfLatestToast()));

        tap(root(main), "重命名当前设备");
        rename = ShadowAlertDialog.getLatestAlertDialog();
        editIn(rename.getWindow().getDecorView()).setText("Office-PC");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("renamed", () -> "已重命名".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(text(root(main)).contains("当前设备：Office-PC · 在线"));
        main.findViewById(R.id.tabDevices).performClick();
        // text puts each label on its own line, so the renamed row reads as the name, a newline,
        // then its platform and resolution.
        waitFor("list renamed", () -> text(root(main)).contains("Office-PC\nWindows · 1920×1080"));
    }

    @Test
    public void manualNodesAreNotRenamedAtTheHub() {
        // A manual peer with no hub login: the tab shows manual direct mode, and rename is refused
        // at once with a toast, with no round trip, so no waitFor is needed.
        store().addManualPeer(DeviceInfo.manual(stub.nodeAddr, "tok-pc1", null));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tabMine).performClick();
        assertTrue(text(root(main)).contains("手动直连模式"));
        tap(root(main), "重命名当前设备");
        assertEquals("手动直连节点不支持云端重命名", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void routeAndQualitySurviveARestartAndDriveTheStream() {
        store().addManualPeer(DeviceInfo.manual(stub.nodeAddr, "tok-pc1", null));
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        first.findViewById(R.id.tabMine).performClick();
        // Choosing forced relay and the 720p saver preset, then finishing, leaves only the stored
        // preferences for the next activity to find.
        tap(root(first), "强制中继");
        tap(root(first), "省流 720p");
        first.finish();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tabMine).performClick();
        assertTrue(text(root(main)).contains("当前：强制公网中继"));
        // The 720p saver preset is stored as "sd" at 12 fps.
        assertEquals("sd", store().qualityPreset());
        assertEquals(12, store().streamFps());
        WatchControlView watch = controlTab(main);
        waitFor("frame", () -> watch.canvas().currentFrame() != null);
        // A 1280-wide frame shows that the stored preset reached the stream.
        assertEquals(1280, watch.canvas().currentFrame().getWidth());
    }

    @Test
    public void newerReleaseIsPromptedDownloadedAndHandedToTheInstaller() {
        MainActivity main = logIn(stub);
        waitFor("start prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("发现新版本 1.0.1"));
        // Clears the shadows' latest dialog, so the next wait can only be satisfied by the prompt
        // that the check button opens.
        ShadowDialog.reset();

        main.findViewById(R.id.tabMine).performClick();
        assertTrue(text(root(main)).contains("当前版本 1.0.0 (1)"));
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Downloads are written through the content resolver; registering this Downloads URI
        // captures what the app writes there.
        shadowOf(main.getContentResolver()).registerOutputStream(
                Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), written);
        tap(root(main), "检查新版并更新");
        waitFor("prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The wait ends only once all bytes are written; after that the started activity must be
        // the installer view for a package archive.
        waitFor("installer", () -> written.size() == apk.length);
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(apk, written.toByteArray());
    }

    @Test
    public void sameReleaseIsNotPromptedAndAStoppedHubIsReported() throws Exception {
        // A second stub whose release has code 1, the same as the app's, so no prompt is expected;
        // try-with-resources closes it even when an assertion fails.
        try (Stub same = Stub.start("--release", apkFile + ":1:1.0.0")) {
            MainActivity main = logIn(same);
            main.findViewById(R.id.tabMine).performClick();
            tap(root(main), "检查新版并更新");
            waitFor("toast", () -> "已是最新版本（1.0.0）".equals(ShadowToast.getTextOfLatestToast()));
            assertNull(ShadowAlertDialog.getLatestAlertDialog());

            // The hub URL now points at an address the stub does not serve, so the next check
            // fails.
            store().setHubUrl("http://127.0.0.1:1");
            tap(root(main), "检查新版并更新");
            // String.valueOf turns a missing toast into "null", so startsWith never meets null.
            waitFor("failure toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("检查更新失败："));
        }
    }
}
