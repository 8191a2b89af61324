/*
 * Looks up the device whose id came in the launch intent, first among the manual peers held by
 * SessionStore and then through an asynchronous hub device fetch. Once the device is found, it
 * hides the placeholder text and adds a full-size WatchControlView bound to that device. The
 * resumed flag follows the lifecycle, so a view created later from the fetch callback starts
 * active only while the activity is in the foreground. onResume and onPause pass the same state to
 * a view that already exists. The HubApiClient is shared with the view and is shut down in
 * onDestroy.
 */
package com.pelmetro.remote.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelmetro.remote.R;
import com.pelmetro.remote.model.DeviceInfo;
import com.pelmetro.remote.net.HubApiClient;
import com.pelmetro.remote.net.SessionStore;

import java.util.List;

/**
 * 横屏全屏远程画面：按 "device_id" 找到设备（先手动节点，再 Hub 设备列表），
 * 再以全屏模式承载 WatchControlView；“退出全屏”结束本页。
 */
public class FullscreenRemoteActivity extends Activity {
    /**
     * Key for the DeviceInfo.id value; intentFor writes it and onCreate reads it back.
     */
    private static final String EXTRA_DEVICE_ID = "device_id";

    private SessionStore store;
    private HubApiClient api;
    private TextView placeholder;
    private WatchControlView watchView;
    /**
     * True between onResume and onPause, so show() can give a view built later, from the fetch
     * callback, the current active state.
     */
    private boolean resumed;

    public static Intent intentFor(Context ctx, DeviceInfo dev) {
        return new Intent(ctx, FullscreenRemoteActivity.class).putExtra(EXTRA_DEVICE_ID, dev.id);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        store = new SessionStore(this);
        api = new HubApiClient(store);
        setContentView(R.layout.activity_fullscreen_remote);
        placeholder = findViewById(R.id.txtRemotePlaceholder); // says remote_connecting

        String id = getIntent().getStringExtra(EXTRA_DEVICE_ID);
        // A missing extra is mapped to an empty string, so want is never null in the equals checks
        // below.
        final String want = id == null ? "" : id;
        // Manual peers are searched first; on a match the return skips the hub fetch entirely.
        for (DeviceInfo d : store.manualPeers()) {
            if (d.id.equals(want)) {
                show(d);
                return;
            }
        }
        // Reached only when no manual peer matched; the callback either shows the match or leaves
        // a message in the still-visible placeholder.
        api.fetchDevices(new HubApiClient.Cb<List<DeviceInfo>>() {
            @Override public void onSuccess(List<DeviceInfo> devices) {
                for (DeviceInfo d : devices) {
                    if (d.id.equals(want)) {
                        show(d);
                        return;
                    }
                }
                placeholder.setText("未找到该设备，请返回设备页重新选择");
            }
            @Override public void onError(String message) {
                placeholder.setText("获取设备失败：" + message);
            }
        });
    }

    private void show(DeviceInfo dev) {
        // The fetch reply can arrive after the user has left, so no view is built on a finishing
        // or destroyed activity.
        if (isFinishing() || isDestroyed()) return;
        placeholder.setVisibility(View.GONE);
        watchView = new WatchControlView(this, api);
        // The view's exit action is finish(), so leaving fullscreen closes this activity.
        watchView.setFullscreenMode(true, this::finish);
        ((ViewGroup) placeholder.getParent()).addView(watchView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The device is set after the view is attached, then setActive passes the resumed flag, so
        // a device found while paused stays inactive until onResume calls setActive(true).
        watchView.setDevice(dev);
        watchView.setActive(resumed);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (watchView != null) {
            watchView.setActive(true);
            watchView.onHostResume();
        }
    }

    @Override
    protected void onPause() {
        // The flag is cleared first, so a device shown by a late fetch reply from now on starts
        // inactive.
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
        // The client shared with the view is shut down here; api can only be null if onCreate
        // stopped before creating it.
        if (api != null) api.shutdown();
    }
}
