package com.cydario.cydario.data.model;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Date;

/**
 * One line of the diagnostic log, stamped with the time it was made.
 */
@Entity(tableName = "log_entry")
public class LogEntry {

    @PrimaryKey(autoGenerate = true)
    public long id;

    /**
     * Milliseconds since the epoch.
     */
    public long time;

    @NonNull
    public String text;

    public LogEntry(@NonNull String text) {
        this.text = text;
        this.time = System.currentTimeMillis();
    }

    public Date getTimestamp() {
        return new Date(time);
    }

    @NonNull
    public String getText() {
        return text;
    }
}
