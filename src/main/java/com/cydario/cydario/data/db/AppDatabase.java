/*
 * Room database holding only LogEntry rows, reached through LogDao and shared as one lazily built
 * instance per process. It also exposes a fixed four-thread pool for running database work off the
 * calling thread.
 */
package com.cydario.cydario.data.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.cydario.cydario.data.dao.LogDao;
import com.cydario.cydario.data.model.LogEntry;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@Database(entities = {LogEntry.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    public abstract LogDao logDao();

    private static final int NUMBER_OF_THREADS = 4;

    public static final ExecutorService databaseWriteExecutor =
            Executors.newFixedThreadPool(NUMBER_OF_THREADS);

    // volatile so the double-checked locking below publishes a fully built instance to other
    // threads.
    private static volatile AppDatabase INSTANCE;

    public static AppDatabase getDatabase(final Context context) {
        if (INSTANCE == null) {
            synchronized (AppDatabase.class) {
                if (INSTANCE == null) {
                    // The application context keeps the singleton from holding the caller's
                    // Activity; only the first caller's context is ever used.
                    INSTANCE = Room.databaseBuilder(context.getApplicationContext(),
                            AppDatabase.class, "log_database")
                            .build();
                }
            }
        }
        return INSTANCE;
    }
}
