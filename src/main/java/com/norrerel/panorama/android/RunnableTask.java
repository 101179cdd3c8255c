/*
 * A download job that can hand out and drop a progress queue and can be run.
 */
package com.norrerel.panorama.android;

import java.util.concurrent.ArrayBlockingQueue;

public interface RunnableTask {
	ArrayBlockingQueue<Integer> getProgressQueue();
	void dismissProgressQueue();
	void run();
}
