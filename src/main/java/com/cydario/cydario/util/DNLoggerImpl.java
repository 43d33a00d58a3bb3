/*
 * Diagnostic logger that always echoes to Logcat and, when enabled, stores entries through
 * AppRepository on its own HandlerThread, so callers do not wait on the database. The enabled
 * state comes from the LOG_MAX_DAYS setting, where a positive value means enabled. It is cached
 * after the first read until logMaxDaysChanged refreshes it. cleanup drops entries older than that
 * many days, and clear drops every entry dated before now.
 */
package com.cydario.cydario.util;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.cydario.cydario.data.model.LogEntry;
import com.cydario.cydario.data.repo.AppRepository;

import java.util.Date;
import java.util.List;

public class DNLoggerImpl implements DNLogger {

    private static final String TAG = DNLoggerImpl.class.getSimpleName();

    /**
     * 86,400,000 ms, which still fits in int before it is widened to long.
     */
    private static final long DAY_IN_MILLISECONDS = 1000 * 60 * 60 * 24;
    private static final int LOG_MAX_DAYS_DEFAULT = 3;

    /**
     * Starts UNKNOWN so the first write or cleanup reads the setting; after that the cached value
     * is used.
     */
    private EnabledState enabledState = EnabledState.UNKNOWN;

    private final AppRepository mAppRepository;

    private HandlerThread mHandlerThread;
    private Handler mHandler;

    public DNLoggerImpl(Context appContext) {
        mAppRepository = new AppRepository(appContext);
        startHandlerThread();
    }

    private void startHandlerThread() {
        mHandlerThread = new HandlerThread("LoggingThread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    @Override
    public void write(String msg) {
        Log.d(TAG, msg);
        if (diagnosticsLogEnabled()) {
            try {
                // Inserts run on LoggingThread in the order they were posted; the try only covers
                // posting, not the insert itself.
                mHandler.post(() -> {
                    mAppRepository.insert(new LogEntry(msg));
                });
            } catch (Exception e) {
                Log.e(TAG, "DNLoggerImpl error writing log", e);
            }
        }
    }

    @Override
    public void writeError(String msg, Exception exception) {
        Log.e(TAG, "ERROR: " + msg, exception);
        if (diagnosticsLogEnabled()) {
            try {
                mHandler.post(() -> {
                    // Only the text is stored, with the same prefix; the exception detail reaches
                    // Logcat alone.
                    mAppRepository.insert(new LogEntry("ERROR: " + msg));
                });
            } catch (Exception e) {
                Log.e(TAG, "DNLoggerImpl error writing log", e);
            }
        }
    }

    @Override
    public List<LogEntry> getLog() {
        // Read straight from the repository on the caller's thread, not through the logging
        // thread.
        return mAppRepository.getLog();
    }

    @Override
    public void clear() {
        // The cutoff is the current moment, so every entry stored before it goes.
        mAppRepository.cleanup(new Date());
    }

    @Override
    public void cleanup() {
        if (diagnosticsLogEnabled()) {
            final int logMaxDays = DataStoreUtil.getIntSync(KEY_LOG_MAX_DAYS, LOG_MAX_DAYS_DEFAULT);
            // Example: logMaxDays 3 gives a cutoff of now minus 259,200,000 ms;
            // DAY_IN_MILLISECONDS is long, so the product cannot overflow int.
            final Date deleteOlderThen = new Date(System.currentTimeMillis() - logMaxDays * DAY_IN_MILLISECONDS);
            mAppRepository.cleanup(deleteOlderThen);
        }
    }

    @Override
    public void logMaxDaysChanged() {
        refreshDiagnosticsLogEnabled();
    }

    private boolean diagnosticsLogEnabled() {
        if (enabledState == EnabledState.UNKNOWN) {
            refreshDiagnosticsLogEnabled();
        }
        return enabledState == EnabledState.ENABLED;
    }

    public void refreshDiagnosticsLogEnabled() {
        // The -1 default makes an unset value count as disabled, and 0 also disables.
        final int logMaxDays = DataStoreUtil.getIntSync(KEY_LOG_MAX_DAYS, -1);
        enabledState = logMaxDays > 0 ? EnabledState.ENABLED : EnabledState.DISABLED;
    }

    private enum EnabledState {
        ENABLED, DISABLED, UNKNOWN
    }
}
