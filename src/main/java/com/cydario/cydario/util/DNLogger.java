/*
 * Contract for the diagnostic log: write messages and errors, read stored entries, clear or prune
 * them, and react when the retention setting stored under KEY_LOG_MAX_DAYS changes.
 */
package com.cydario.cydario.util;

import com.cydario.cydario.data.model.LogEntry;

import java.util.List;

public interface DNLogger {
    String KEY_LOG_MAX_DAYS = "LOG_MAX_DAYS";

    void write(String msg);

    void writeError(String locationTag, Exception exception);

    List<LogEntry> getLog();

    void clear();

    void cleanup();

    void logMaxDaysChanged();
}
