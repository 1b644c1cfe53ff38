/*
 * Stops MusicService first and then posts EmptyModel on the default EventBus, so playback has been
 * told to end before subscribers react.
 */
package com.devlomi.quransound.BroadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.devlomi.quransound.Services.MusicService;
import com.devlomi.quransound.events.EmptyModel;

import org.greenrobot.eventbus.EventBus;

/**
 * The sleep timer's alarm: stops playback and closes the app.
 */
public class TimerBoradcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.stopService(new Intent(context, MusicService.class));
        EventBus.getDefault().post(new EmptyModel());
    }
}
