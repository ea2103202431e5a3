package com.zalvalor.freestate.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalvalor.freestate.singleton.dataSingleton;

/**
 * Connectivity receiver. When the network goes, the banner shows No Network at once. When it
 * comes back, a logged-in user's realtime connection is set up again, as the timer in
 * dataSingleton does.
 */
public class BroadCastDetecter extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        dataSingleton ds = dataSingleton.getInstance();
        if (!ds.isOnline()) {
            if (ds.currentBannerStatus != dataSingleton.BannerStatus.NoNetwork) {
                ds.currentBannerStatus = dataSingleton.BannerStatus.NoNetwork;
                ds.connectionUpdated();
            }
        } else if (ds.ablyIsSetup && !ds.isAblyConnected && !new TinyDB(context).getString("token").isEmpty()) {
            ds.connecting = false;
            ds.connectAbly();
        }
    }

}
