package com.norrerel.panorama.android;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs each RunnableTask on a background thread under a name, by which its state and progress
 * queue are found.
 */
public class Downloader {

	private static final ExecutorService executor = Executors.newCachedThreadPool();
	// Tasks stay after they finish, so a reader that attaches late still gets the last progress.
	private static final Map<String, RunnableTask> tasks = new ConcurrentHashMap<String, RunnableTask>();
	private static final Map<String, Future<?>> results = new ConcurrentHashMap<String, Future<?>>();

	public static void submitTask(final RunnableTask task, String name) {
		tasks.put(name, task);
		results.put(name, executor.submit(new Runnable() {
			@Override
			public void run() {
				task.run();
			}
		}));
	}

	public static boolean isRunning(String name) {
		Future<?> result = results.get(name);
		return result != null && !result.isDone();
	}

	public static ArrayBlockingQueue<Integer> getProgressQueueForDownloadTask(String name) {
		return tasks.get(name).getProgressQueue();
	}

	public static void shutDownProgressQueueForTask(String name) {
		tasks.get(name).dismissProgressQueue();
	}
}
