/*
 * Calls MusicService makes on the player screen. The icon methods take drawable resource ids, and
 * updateProgress takes the current playback position.
 */
package com.devlomi.quransound.callbacks;

/**
 * What MusicService tells the player screen it was handed with setPlayerView.
 */
public interface PlayerCallback {
    void setPlayPauseIcon(int drawable);

    void setShuffleIcon(int drawable);

    void setRepeatIcon(int drawable);

    void onTrackLoading();

    void onTrackPrepared();

    void updateProgress(int position);
}
