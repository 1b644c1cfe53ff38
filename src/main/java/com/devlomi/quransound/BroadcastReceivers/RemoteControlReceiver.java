/*
 * Broadcast receiver whose onReceive ignores every intent; MusicService names it as its session's
 * media button receiver.
 */
package com.devlomi.quransound.BroadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RemoteControlReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

    }
}
