package com.zalvalor.freestate.localdb;

import android.app.Application;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Local store for chat messages written while offline. Queries run on databaseWriteExecutor,
 * never on the main thread.
 */
@Database(entities = {ChatMessage.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    private static volatile AppDatabase INSTANCE;

    /**
     * One thread, so tasks run in the order they are queued: the first load of a room finishes
     * before a later insert or delete.
     */
    public static final ExecutorService databaseWriteExecutor = Executors.newSingleThreadExecutor();

    public abstract ChatMessageDao chatMessageDao();

    public static AppDatabase getInstance(Application application) {
        if (INSTANCE == null) {
            synchronized (AppDatabase.class) {
                if (INSTANCE == null) {
                    INSTANCE = Room.databaseBuilder(application, AppDatabase.class, "app_database").build();
                }
            }
        }
        return INSTANCE;
    }

}
