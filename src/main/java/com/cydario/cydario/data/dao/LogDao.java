/*
 * Room access to the log_entry table: it inserts entries, reads them all oldest first, and deletes
 * entries by cutoff time.
 */
package com.cydario.cydario.data.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.cydario.cydario.data.model.LogEntry;

import java.util.List;

@Dao
public interface LogDao {

    @Insert
    void insert(LogEntry logEntry);

    /**
     * Oldest first.
     */
    @Query("SELECT * FROM log_entry ORDER BY time ASC, id ASC")
    List<LogEntry> getLog();

    /**
     * The comparison is strict, so an entry stamped exactly at before is kept.
     */
    @Query("DELETE FROM log_entry WHERE time < :before")
    void deleteOlderThan(long before);
}
