package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for Google Analytics' tracker: keeps each hit until GoogleAnalytics dispatches it.
 */
public class Tracker {

	private final String trackingId;
	private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	/**
	 * Only stores the hit, whereas Google's tracker queues it for upload to Analytics.
	 */
	public synchronized void send(Map<String, String> hit) {
		hits.add(hit);
	}

	synchronized void dispatch() {
		for(Map<String, String> hit : hits)
			Log.i("GoogleAnalytics", trackingId + " " + hit);
		hits.clear();
	}
}
