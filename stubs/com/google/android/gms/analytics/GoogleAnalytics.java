package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for Google Analytics, whose package is not served: trackers keep the hits they are
 * sent, and dispatchLocalHits logs and clears them.
 */
public class GoogleAnalytics {

	private static GoogleAnalytics instance;
	private final List<Tracker> trackers = new ArrayList<Tracker>();

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if(instance == null)
			instance = new GoogleAnalytics();
		return instance;
	}

	public synchronized Tracker newTracker(String trackingId) {
		Tracker tracker = new Tracker(trackingId);
		trackers.add(tracker);
		return tracker;
	}

	public synchronized void dispatchLocalHits() {
		for(Tracker tracker : trackers)
			tracker.dispatch();
	}
}
