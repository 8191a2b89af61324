package com.pelmetro.remote;

import android.view.WindowManagerGlobal;

import org.junit.After;

/**
 * Takes every window down when a test ends, as leaving the app would, so that no stream or late
 * reply of one test lays out its views while the next test is being set up.
 */
public abstract class ClosingWindows {
    @After
    public void closeWindows() {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) windows.removeView(windows.getRootView(name), true);
    }
}
