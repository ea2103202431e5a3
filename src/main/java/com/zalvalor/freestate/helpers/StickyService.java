package com.zalvalor.freestate.helpers;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;

/**
 * Started by Global before Android O. It keeps BroadCastDetecter registered for connectivity
 * changes while the app runs, and stops when the app's task is removed.
 */
public class StickyService extends Service {

    private BroadCastDetecter broadCastDetecter;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (broadCastDetecter == null) {
            broadCastDetecter = new BroadCastDetecter();
            registerReceiver(broadCastDetecter, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        if (broadCastDetecter != null) {
            unregisterReceiver(broadCastDetecter);
            broadCastDetecter = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
