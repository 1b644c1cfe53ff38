/*
 * Returns null from onBind, so this service is only ever started, never bound, and exists to
 * receive onTaskRemoved.
 */
package com.devlomi.quransound.Services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by MusicService; when the app's task is removed it stops playback and takes the player
 * notification (id 1) away.
 */
public class KillNotificationsService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        stopService(new Intent(this, MusicService.class));
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(1);
        // Nothing else here stops this started service, so it ends itself after its one job.
        stopSelf();
    }
}
