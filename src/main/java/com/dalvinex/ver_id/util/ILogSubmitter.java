/*
 * Contract for sending a batch of log entries off the main thread; failures are reported by
 * throwing.
 */
package com.dalvinex.ver_id.util;

import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.dalvinex.ver_id.model.LogEntry;

@Deprecated
public interface ILogSubmitter {
    @WorkerThread
    void submitLog(@NonNull LogEntry[] logEntries) throws Exception;
}
