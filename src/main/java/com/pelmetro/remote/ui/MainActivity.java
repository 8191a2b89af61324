/*
 * Hosts the app after login or direct connection as four tabs sharing one FrameLayout, creating
 * each page on its first selection and switching between them by visibility. onCreate sends the
 * user back to login when there is neither a session nor any manual peer. The shared state is
 * currentDevice: the devices page sets it on selection or refresh, applyDevice pushes it to every
 * page that already exists, and pages created later receive it when they are built. The watch page
 * is active only while the activity is resumed and the control tab is current, and onResume,
 * onPause and selectTab together keep that true.
 */
package com.pelmetro.remote.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmetro.remote.FangApp;
import com.pelmetro.remote.R;
import com.pelmetro.remote.model.DeviceInfo;
import com.pelmetro.remote.net.HubApiClient;
import com.pelmetro.remote.net.SessionStore;

import java.util.List;

public class MainActivity extends Activity {
    /**
     * These values are indices into the tabs array, so their order must match the order of the
     * views in onCreate.
     */
    private static final int TAB_DEVICES = 0;
    private static final int TAB_CONTROL = 1;
    private static final int TAB_TRANSFER = 2;
    private static final int TAB_MINE = 3;

    private int currentTab = TAB_DEVICES;
    /**
     * Lets selectTab avoid activating the watch page while the activity is paused.
     */
    private boolean resumed;
    private SessionStore store;
    private HubApiClient api;

    private FrameLayout contentHost;
    private TextView[] tabs;
    private DevicesView devicesView;
    private WatchControlView watchView;
    private FilesClipView filesClipView;
    private SettingsView settingsView;
    private DeviceInfo currentDevice;
    /**
     * Limits the silent update check to once per activity instance.
     */
    private boolean updateChecked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        store = new SessionStore(this);
        api = new HubApiClient(store);

        // Saved manual peers allow direct use without a hub login.
        if (!store.isLoggedIn() && store.manualPeers().isEmpty()) {
            goLogin(false);
            finish();
            return;
        }

        setContentView(R.layout.activity_main);
        contentHost = findViewById(R.id.contentHost);

        tabs = new TextView[] {
                findViewById(R.id.tabDevices),
                findViewById(R.id.tabControl),
                findViewById(R.id.tabTransfer),
                findViewById(R.id.tabMine),
        };
        for (int i = 0; i < tabs.length; i++) {
            // A final copy of the loop index so each listener selects its own tab.
            final int idx = i;
            tabs[i].setOnClickListener(v -> selectTab(idx));
        }

        TextView sub = findViewById(R.id.txtSubtitle);
        String who = store.isLoggedIn() ? store.username() : "手动直连";
        sub.setText(who + " · 已连接远端网络");

        findViewById(R.id.btnLogout).setOnClickListener(v -> confirmLogout());

        // The devices page is created first here, so its listener is in place before any refresh
        // result arrives.
        selectTab(TAB_DEVICES);

        String crash = FangApp.takeCrash(this);
        if (!crash.isEmpty()) {
            FangApp.showCrashDialog(this, crash);
        }

        checkUpdateSilently();
    }

    private void checkUpdateSilently() {
        if (updateChecked) return;
        updateChecked = true;
        // Failures are ignored on purpose for a silent check; a found release is offered only if
        // the activity is still alive when the callback arrives.
        ApkUpdater.checkSilently(this, api, store.hubUrl(), new HubApiClient.Cb<HubApiClient.ReleaseInfo>() {
            @Override public void onSuccess(HubApiClient.ReleaseInfo release) {
                if (!isFinishing() && !isDestroyed()) {
                    ApkUpdater.promptUpdate(MainActivity.this, api, release);
                }
            }
            @Override public void onError(String msg) { }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (watchView != null) {
            // The watch page is reactivated only if the control tab is the one showing.
            watchView.setActive(currentTab == TAB_CONTROL);
            watchView.onHostResume();
        }
        if (devicesView != null) {
            // Each resume refreshes the list, and through onDevicesRefreshed this also resyncs
            // currentDevice.
            devicesView.refresh();
        }
    }

    @Override
    protected void onPause() {
        // Cleared before the watch page is deactivated, so a tab switch during the pause cannot
        // turn it back on.
        resumed = false;
        if (watchView != null) {
            watchView.setActive(false);
            watchView.onHostPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (api != null) api.shutdown();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful upload pick with a non-null URI reaches the upload view.
        // Cancelled picks are dropped.
        if (requestCode == FilesClipView.REQUEST_PICK_UPLOAD && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();
            if (uri != null && filesClipView != null) {
                filesClipView.onPickedUploadUri(uri);
            }
        }
    }

    /**
     * pageFor runs before the visibility loop so that a page it just added, which starts hidden,
     * is then made visible with the others hidden.
     */
    private void selectTab(int index) {
        currentTab = index;
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setSelected(i == index);
            tabs[i].setTypeface(null, i == index ? Typeface.BOLD : Typeface.NORMAL);
        }
        View page = pageFor(index);
        for (int i = 0; i < contentHost.getChildCount(); i++) {
            View c = contentHost.getChildAt(i);
            c.setVisibility(c == page ? View.VISIBLE : View.GONE);
        }
        if (watchView != null) watchView.setActive(resumed && index == TAB_CONTROL);
        if (index == TAB_CONTROL && watchView != null) {
            // The device is pushed again on every visit to the control tab, in case it changed
            // while another tab was showing.
            watchView.setDevice(currentDevice);
        }
        if (index == TAB_MINE && settingsView != null) {
            settingsView.setDevice(currentDevice);
        }
    }

    private View pageFor(int index) {
        switch (index) {
            case TAB_CONTROL:
                if (watchView == null) {
                    watchView = new WatchControlView(this, api);
                    watchView.setDevice(currentDevice);
                    addPage(watchView);
                }
                return watchView;
            case TAB_TRANSFER:
                if (filesClipView == null) {
                    filesClipView = new FilesClipView(this, api);
                    filesClipView.onDeviceChanged(currentDevice);
                    addPage(filesClipView);
                }
                return filesClipView;
            case TAB_MINE:
                if (settingsView == null) {
                    settingsView = new SettingsView(this, api);
                    settingsView.setDevice(currentDevice);
                    // Logging out from settings returns to login with the logged-out notice.
                    settingsView.setListener(new SettingsView.SettingsListener() {
                        @Override public void onLoggedOut() {
                            goLogin(true);
                            finish();
                        }
                        @Override public void onDeviceRenamed(String deviceId, String alias) {
                            // A rename only refreshes the list; the refresh callback then resyncs
                            // currentDevice.
                            if (devicesView != null) devicesView.refresh();
                        }
                    });
                    addPage(settingsView);
                }
                return settingsView;
            case TAB_DEVICES:
            // An unknown index falls through to the devices page.
            default:
                if (devicesView == null) {
                    devicesView = new DevicesView(this, api);
                    devicesView.setListener(new DevicesView.DeviceListener() {
                        @Override public void onDeviceSelected(DeviceInfo device) {
                            applyDevice(device);
                        }
                        @Override public void onEnterDesktop(boolean fullscreen) {
                            // The devices card opens either the fullscreen activity or the control
                            // tab for the same device.
                            if (fullscreen) {
                                openFullscreen();
                            } else {
                                selectTab(TAB_CONTROL);
                            }
                        }
                        @Override public void onDevicesRefreshed(List<DeviceInfo> devices) {
                            syncDevice(devices);
                        }
                    });
                    addPage(devicesView);
                }
                return devicesView;
        }
    }

    private void addPage(View v) {
        contentHost.addView(v, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Pages are added hidden so that selectTab alone decides which one is shown.
        v.setVisibility(View.GONE);
    }

    /**
     * After every refresh this takes the device the devices card shows (stored selection, first
     * online, first), so all tabs act on the same computer. An empty list clears it to null.
     */
    private void syncDevice(List<DeviceInfo> devices) {
        applyDevice(devicesView != null ? devicesView.currentDevice() : null);
    }

    /**
     * device may be null, and every page that exists then receives null as well.
     */
    private void applyDevice(DeviceInfo device) {
        currentDevice = device;
        if (watchView != null) watchView.setDevice(device);
        if (filesClipView != null) filesClipView.onDeviceChanged(device);
        if (settingsView != null) settingsView.setDevice(device);
    }

    private void openFullscreen() {
        if (isFinishing() || isDestroyed()) return;
        // If no device has been applied yet, the device shown on the devices card is used before
        // giving up with a toast.
        if (currentDevice == null && devicesView != null) {
            currentDevice = devicesView.currentDevice();
        }
        if (currentDevice == null) {
            Toast.makeText(this, "请先选择一台设备", Toast.LENGTH_SHORT).show();
            return;
        }
        startActivity(FullscreenRemoteActivity.intentFor(this, currentDevice));
    }

    private void confirmLogout() {
        if (isFinishing() || isDestroyed()) return;
        // Both logout outcomes lead to the login screen, so a failed server logout never keeps the
        // user here.
        new AlertDialog.Builder(this)
                .setTitle("退出登录")
                .setMessage("退出后将不再显示云端设备列表，是否继续？")
                .setNegativeButton(R.string.action_cancel, null)
                .setPositiveButton("退出", (d, w) -> api.logout(new HubApiClient.Cb<Void>() {
                    @Override public void onSuccess(Void r) {
                        goLogin(true);
                        finish();
                    }
                    @Override public void onError(String msg) {
                        goLogin(true);
                        finish();
                    }
                }))
                .show();
    }

    /** fromLogout makes the login screen say that the user has logged out. */
    private void goLogin(boolean fromLogout) {
        if (isFinishing() || isDestroyed()) return;
        Intent i = new Intent(this, LoginActivity.class).putExtra("from_logout", fromLogout);
        // Clearing the task removes this screen and any fullscreen activity from the back stack.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }
}
