package com.cydario.cydario.data.repo;

import android.content.Context;

import com.cydario.cydario.data.dao.LogDao;
import com.cydario.cydario.data.db.AppDatabase;
import com.cydario.cydario.data.model.LogEntry;

import java.util.Date;
import java.util.List;

/**
 * Reads and writes the diagnostic log in AppDatabase. Every call runs on the caller's thread,
 * which must not be the main thread.
 */
public class AppRepository {

    private final LogDao mLogDao;

    public AppRepository(Context context) {
        mLogDao = AppDatabase.getDatabase(context).logDao();
    }

    public void insert(LogEntry logEntry) {
        mLogDao.insert(logEntry);
    }

    /**
     * Oldest entry first.
     */
    public List<LogEntry> getLog() {
        return mLogDao.getLog();
    }

    /**
     * Deletes every entry made before the given date.
     */
    public void cleanup(Date before) {
        mLogDao.deleteOlderThan(before.getTime());
    }
}
