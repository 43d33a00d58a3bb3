/*
 * DNLogger that stores nothing: each call only emits a Logcat warning naming the method, and
 * getLog returns an empty list. It satisfies the interface wherever a real logger is not set up.
 */
package com.cydario.cydario.util;

import android.util.Log;

import com.cydario.cydario.data.model.LogEntry;

import java.util.Collections;
import java.util.List;

public class DNLoggerDummy implements DNLogger {

    private static final String TAG = DNLoggerDummy.class.getSimpleName();

    @Override
    public void write(final String msg) {
        Log.w(TAG, "DNLoggerDummy # write - called with: " + (msg == null ? "null" : msg));
    }

    @Override
    public void writeError(final String msg, final Exception exception) {
        // Only the text is logged, with null printed as "null"; the exception itself is dropped.
        Log.w(TAG, "DNLoggerDummy # writeError - called with: " + (msg == null ? "null" : msg));
    }

    @Override
    public List<LogEntry> getLog() {
        Log.w(TAG, "DNLoggerDummy # getLog called");
        // Collections.emptyList() is immutable, so callers cannot add entries to the result.
        return Collections.emptyList();
    }

    @Override
    public void clear() {
        Log.w(TAG, "DNLoggerDummy # clear called");
    }

    @Override
    public void cleanup() {
        Log.w(TAG, "DNLoggerDummy # cleanup called");
    }

    @Override
    public void logMaxDaysChanged() {
        Log.w(TAG, "DNLoggerDummy # logMaxDaysChanged called");
    }
}
