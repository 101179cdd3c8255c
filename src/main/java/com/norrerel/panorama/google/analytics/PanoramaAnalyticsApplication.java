/*
 * Creates one analytics Tracker per TrackerName on first request and caches it in a map, so later
 * calls return the same tracker. Every tracker comes from the shared GoogleAnalytics instance and
 * uses the single PROPERTY_ID.
 */
package com.norrerel.panorama.google.analytics;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * The app's Application: hands out one analytics tracker per TrackerName.
 */
public class PanoramaAnalyticsApplication extends Application {

	private static final String PROPERTY_ID = "UA-XXXXXXXX-X";

	public enum TrackerName {
		APP_TRACKER
	}

	private final HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();

	/**
	 * Synchronized so that two threads asking for the same name at once cannot both create a
	 * tracker and store it.
	 */
	public synchronized Tracker getTracker(TrackerName trackerId) {
		if(!trackers.containsKey(trackerId)) {
			trackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(PROPERTY_ID));
		}
		return trackers.get(trackerId);
	}
}
