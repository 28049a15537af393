/*
 * Application subclass that creates one Google Analytics tracker from the ga_tracking_id string on
 * first request and returns that same instance afterwards. MainActivity caches it in its static
 * mTracker.
 */
package com.zenrevio.pas6.pas6;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * Desc: Holds the app's one analytics tracker, made on first use.
 */
public class AnalyticsApplication extends Application {

    private Tracker mTracker;

    /**
     * Synchronized, so two threads making the first call at once cannot build two trackers.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(getString(R.string.ga_tracking_id));
        }
        return mTracker;
    }
}
