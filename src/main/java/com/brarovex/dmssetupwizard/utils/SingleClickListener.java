package com.brarovex.dmssetupwizard.utils;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that drops a click coming within a second of the last one it passed on, so a
 * double tap does not send the same request twice.
 */
public abstract class SingleClickListener implements View.OnClickListener {
    private static final long MIN_CLICK_INTERVAL = 1000;
    private long mLastClickTime = -MIN_CLICK_INTERVAL;

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - mLastClickTime < MIN_CLICK_INTERVAL) {
            return;
        }
        mLastClickTime = now;
        performClick(v);
    }

    public abstract void performClick(View v);
}
