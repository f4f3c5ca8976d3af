package com.dalvinex.ver_id.util;

import android.util.Log;
import android.util.SparseArray;

/**
 * Class to perform profiling.
 * <p>Basic usage example:</p>
 * <pre>
 *     ...
 *     int key = Profiling.startTask("foo"); // start task "foo"
 *     ...
 *     Profiling.endTask(key); // end task "foo"
 *     ...
 *     Profiling.logEvent("event"); // Log "event"
 *     ...
 * </pre>
 */
public class Profiling {

    /**
     * Tag to use for logging
     */
    private static String TAG = "VerIDProfiling";
    /**
     * Null until start() or the first startTask; every logged time is measured from it.
     */
    private static Long startTime;
    private static SparseArray<Task> tasks = new SparseArray<>();
    private static int taskKey = 0;

    /**
     * Start profiling
     */
    static synchronized public void start() {
        startTime = System.currentTimeMillis();
    }

    /**
     * Start a profiling task
     * @param name Task name
     * @return Task key
     */
    static synchronized public int startTask(String name) {
        Task task = new Task(name);
        // Keys count up from 0, so append always adds at the end.
        tasks.append(taskKey, task);
        if (startTime == null) {
            startTime = task.startTime;
        }
        // Returns the key just used, then advances it for the next task.
        return taskKey++;
    }

    /**
     * End a profiling task
     * @param key Task key obtained with the startTask method
     */
    static synchronized public void endTask(int key) {
        long currentTime = System.currentTimeMillis();
        Task task = tasks.get(key);
        // Unknown or already ended keys log nothing.
        if (task != null) {
            Log.d(TAG, String.format("%d ms – %s (%d ms)", (currentTime - startTime), task.name, currentTime - task.startTime));
            tasks.delete(key);
        }
    }

    /**
     * Log profiling event
     * @param message Message
     */
    static synchronized public void logEvent(String message) {
        // Events before any start are dropped.
        if (startTime != null) {
            long currentTime = System.currentTimeMillis();
            Log.d(TAG, String.format("%d ms – %s", (currentTime - startTime), message));
        }
    }

    /**
     * Profiling task
     */
    private static class Task {
        private final String name;
        private final long startTime;

        Task(String name) {
            this.name = name;
            this.startTime = System.currentTimeMillis();
        }
    }
}
