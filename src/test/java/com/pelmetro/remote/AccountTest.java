/*
 * Robolectric tests that drive LoginActivity and MainActivity through their widgets against one
 * Stub started per class. They check the visible text and what SessionStore holds in the
 * application. Helpers build a login screen, fill the hub, user and password fields, and click
 * submit. logIn chains these up to the main screen, and DeviceTest reuses it. Every check of
 * stored state goes through a new SessionStore on the application context, so the tests read back
 * what the activities wrote rather than sharing an object with them.
 */
package com.pelmetro.remote;

import static com.pelmetro.remote.Ui.follow;
import static com.pelmetro.remote.Ui.tap;
import static com.pelmetro.remote.Ui.text;
import static com.pelmetro.remote.Ui.type;
import static com.pelmetro.remote.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.pelmetro.remote.model.DeviceInfo;
import com.pelmetro.remote.net.SessionStore;
import com.pelmetro.remote.ui.LoginActivity;
import com.pelmetro.remote.ui.MainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Start, crash guard, login, register, session, manual node, tabs and logout against the stand-in hub. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends ClosingWindows {
    /**
     * Shared by every test in the class; started before the first test and closed after the last.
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

    /**
     * Builds a new SessionStore each call; tests use it both to seed state before a screen is
     * built and to read what the screens stored.
     */
    static SessionStore store() {
        return new SessionStore(RuntimeEnvironment.getApplication());
    }

    /**
     * setup() runs create, start and resume, so any redirect done while starting has already
     * happened when it returns.
     */
    static LoginActivity loginScreen() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    static View root(android.app.Activity a) {
        return a.getWindow().getDecorView();
    }

    /**
     * Clicks submit without waiting; callers then wait either on the error text or on the activity
     * finishing.
     */
    static LoginActivity submit(String hub, String user, String pass) {
        LoginActivity login = loginScreen();
        type(root(login), R.id.inputHubUrl, hub);
        type(root(login), R.id.inputUsername, user);
        type(root(login), R.id.inputPassword, pass);
        login.findViewById(R.id.btnSubmit).performClick();
        return login;
    }

    /** Logs in through the form as a user would and lands on the main screen. */
    static MainActivity logIn(Stub stub) {
        LoginActivity login = submit(stub.hub, "demo", "demo123");
        // A successful login finishes LoginActivity, so isFinishing becoming true is the sign that
        // the hub accepted the credentials.
        waitFor("main screen", login::isFinishing);
        return follow(login, MainActivity.class);
    }

    /**
     * Returns the text only while the error view is VISIBLE, otherwise the empty string, so a
     * hidden stale message reads as no error.
     */
    static String error(android.app.Activity login) {
        TextView e = login.findViewById(R.id.txtError);
        return e.getVisibility() == View.VISIBLE ? e.getText().toString() : "";
    }

    @Test
    public void startShowsLoginFormPrefilledFromStore() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof FangApp);
        // The URL is stored before the screen is built, so the prefilled field shows the form
        // reads it from the store during setup.
        store().setHubUrl("http://hub.lan:8800");
        LoginActivity login = loginScreen();
        assertEquals("http://hub.lan:8800", ((TextView) login.findViewById(R.id.inputHubUrl)).getText().toString());
        assertTrue(text(root(login)).contains("登录方糖远程"));
        // The invite field stays hidden until register mode is chosen, as the register test below
        // checks.
        assertEquals(View.GONE, login.findViewById(R.id.inputInvite).getVisibility());
    }

    @Test
    public void crashIsShownOnceAtTheNextStart() {
        // A no-op default handler is set first, so nothing besides FangApp's guard reacts to the
        // crash reported below.
        Thread.UncaughtExceptionHandler quiet = (t, e) -> { };
        Thread.setDefaultUncaughtExceptionHandler(quiet);
        RuntimeEnvironment.getApplication().onCreate(); // FangApp installs its guard over the quiet one
        // The exception is handed to the default handler instead of being thrown, so the test
        // keeps running while the guard keeps the report for the next start.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new IllegalStateException("boom-at-start"));

        loginScreen();
        // The first login screen built after the crash shows the message in a dialog; after
        // dismissal and a reset, the second screen shows none, so the report is shown only once.
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(text(shown.getWindow().getDecorView()).contains("boom-at-start"));
        shown.dismiss();
        ShadowDialog.reset();
        loginScreen();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void loginThroughTheFormListsTheHubDevices() {
        MainActivity main = logIn(stub);
        // After a login through the form, the typed hub URL and the route mode auto are both
        // stored.
        assertEquals(stub.hub, store().hubUrl());
        assertEquals("auto", store().routeMode());
        waitFor("device list", () -> text(root(main)).contains("Studio-PC"));
        assertTrue(text(root(main)).contains("demo · 已连接远端网络"));
    }

    @Test
    public void loginErrorsLeaveTheFormUsable() {
        Context app = RuntimeEnvironment.getApplication();
        LoginActivity empty = submit(stub.hub, "demo", "");
        // The empty password is refused locally: the error is asserted at once, without waiting
        // for any reply.
        assertEquals(app.getString(R.string.msg_fill_all), error(empty));

        LoginActivity wrong = submit(stub.hub, "demo", "nope");
        waitFor("hub refusal", () -> !error(wrong).isEmpty());
        assertEquals("用户名或密码错误", error(wrong));
        // After a hub refusal the submit button is enabled again with its label restored, so the
        // user can retry.
        assertTrue(wrong.findViewById(R.id.btnSubmit).isEnabled());
        assertEquals("登录", ((TextView) wrong.findViewById(R.id.btnSubmit)).getText().toString());

        // Nothing answers on port 1 of the loopback address, which gives a network error instead
        // of a hub refusal.
        LoginActivity down = submit("http://127.0.0.1:1", "demo", "demo123");
        waitFor("network error", () -> !error(down).isEmpty());
        assertEquals(app.getString(R.string.msg_network_error), error(down));
        // Neither failure leaves a session, and the hub URL stays empty; it is only stored after a
        // successful login.
        assertFalse(store().isLoggedIn());
        assertEquals("", store().hubUrl());
    }

    @Test
    public void registerWithInviteLogsInAndAWrongCodeIsRefused() {
        LoginActivity login = loginScreen();
        // Register mode reveals the invite field and keeps the same submit button.
        login.findViewById(R.id.segRegister).performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.inputInvite).getVisibility());
        type(root(login), R.id.inputHubUrl, stub.hub);
        type(root(login), R.id.inputUsername, "newbie");
        type(root(login), R.id.inputPassword, "pw1");
        type(root(login), R.id.inputInvite, "WRONG");
        login.findViewById(R.id.btnSubmit).performClick();
        waitFor("refusal", () -> !error(login).isEmpty());
        assertEquals("邀请码无效", error(login));

        // The same screen is submitted again; only the invite changes, and the other fields keep
        // what was typed.
        type(root(login), R.id.inputInvite, "FANG2026");
        login.findViewById(R.id.btnSubmit).performClick();
        waitFor("main screen", login::isFinishing);
        // Registering ends logged in as the new user, as the stored username shows.
        assertEquals("newbie", store().username());
        follow(login, MainActivity.class);
    }

    @Test
    public void storedSessionSkipsLoginAndNoSessionReturnsToIt() {
        // With no stored session the login screen stays open, while MainActivity finishes itself
        // during setup and starts another activity.
        LoginActivity bare = loginScreen();
        assertFalse(bare.isFinishing());
        MainActivity lonely = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(lonely.isFinishing());
        Intent back = shadowOf(lonely).getNextStartedActivity();
        // With true as the default, this passes only if from_logout is present and false, which
        // tells this redirect apart from a logout.
        assertFalse(back.getBooleanExtra("from_logout", true));

        logIn(stub);
        // Once a session exists, a new login screen finishes during setup and starts MainActivity
        // instead.
        LoginActivity again = loginScreen();
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void manualNodeFromLoginWorksWithoutAccount() {
        LoginActivity login = loginScreen();
        login.findViewById(R.id.btnManual).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Connecting with empty fields shows msg_fill_all inside the dialog, and the dialog stays
        // open.
        dialog.findViewById(R.id.btnManualConnect).performClick();
        TextView err = dialog.findViewById(R.id.txtManualError);
        assertEquals(View.VISIBLE, err.getVisibility());
        assertEquals(login.getString(R.string.msg_fill_all), err.getText().toString());

        type(dialog.findViewById(android.R.id.content), R.id.inputDirectAddr, stub.nodeAddr.substring(7));
        type(dialog.findViewById(android.R.id.content), R.id.inputDirectToken, "tok-pc1");
        dialog.findViewById(R.id.btnManualConnect).performClick();
        // A manual connect needs no account: it sets the route mode to direct and selects the node
        // by its manual: id.
        assertEquals("direct", store().routeMode());
        assertEquals("manual:" + stub.nodeAddr, store().selectedDeviceId());
        MainActivity main = follow(login, MainActivity.class);
        assertTrue(text(root(main)).contains("手动直连 · 已连接远端网络"));
        waitFor("manual node listed", () -> text(root(main)).contains("Windows · 手动直连"));
    }

    @Test
    public void tabsSwitchPagesAndLogoutReturnsToLogin() {
        MainActivity main = logIn(stub);
        // Each tab replaces the page; after returning to devices, the transfer page's text is
        // gone.
        main.findViewById(R.id.tabControl).performClick();
        assertTrue(text(root(main)).contains("观看模式（只读）"));
        main.findViewById(R.id.tabTransfer).performClick();
        assertTrue(text(root(main)).contains("剪贴板同步"));
        main.findViewById(R.id.tabMine).performClick();
        assertTrue(text(root(main)).contains("网络路由偏好"));
        main.findViewById(R.id.tabDevices).performClick();
        assertTrue(text(root(main)).contains("快捷启动"));
        assertFalse(text(root(main)).contains("剪贴板同步"));

        main.findViewById(R.id.btnLogout).performClick();
        // Logout first asks for confirmation; the positive button carries it out.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("login screen", main::isFinishing);
        assertFalse(store().isLoggedIn());
        LoginActivity login = follow(main, LoginActivity.class);
        // The login screen opened by logout shows its notice in the error field.
        assertEquals("已退出登录", error(login));
    }

    @Test
    public void logoutClearsTheSessionWhenTheHubIsDown() {
        logIn(stub);
        // The stored hub URL is pointed at a dead address before MainActivity is built, so the
        // logout request fails; the session must still be cleared locally.
        store().setHubUrl("http://127.0.0.1:1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnLogout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("login screen", main::isFinishing);
        assertFalse(store().isLoggedIn());
        assertEquals("", store().username());
    }

    @Test
    public void manualPeersAreKeptByAddress() {
        SessionStore s = store();
        s.addManualPeer(DeviceInfo.manual("10.0.0.5", "a", null));
        s.addManualPeer(DeviceInfo.manual("10.0.0.6:9000", "b", "Den"));
        s.addManualPeer(DeviceInfo.manual("http://10.0.0.5:7802/", "c", null));
        assertEquals(2, s.manualPeers().size());
        assertEquals("c", s.manualPeers().get(1).syncToken);
        assertEquals("Den", s.manualPeers().get(0).displayName());
        s.removeManualPeer("http://10.0.0.6:9000");
        assertEquals(1, s.manualPeers().size());
        assertEquals("http://10.0.0.5:7802", s.manualPeers().get(0).addr);
    }

    @Test
    public void moonlightOpensTheAppOrTheGuide() {
        MainActivity main = logIn(stub);
        // While no app resolves the launch intent, the tap shows an install guide dialog instead.
        tap(root(main), "唤起 Moonlight");
        assertEquals("需要安装 Moonlight", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.limelight");
        // Registering a launcher activity for the package makes the launch intent resolvable for
        // the second tap.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(launch, resolve("com.limelight", "com.limelight.AppView"));
        // Drains the activity already recorded as started, so the next read sees only the launch
        // from the tap.
        shadowOf(main).getNextStartedActivity();
        tap(root(main), "唤起 Moonlight");
        assertEquals("com.limelight", shadowOf(main).getNextStartedActivity().getComponent().getPackageName());
    }

    /**
     * Builds the smallest ResolveInfo the shadow package manager needs for a launcher match: the
     * activity name, plus the package on both the activity and its application info.
     */
    static android.content.pm.ResolveInfo resolve(String pkg, String cls) {
        android.content.pm.ResolveInfo ri = new android.content.pm.ResolveInfo();
        ri.activityInfo = new android.content.pm.ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = cls;
        ri.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        ri.activityInfo.applicationInfo.packageName = pkg;
        return ri;
    }
}
