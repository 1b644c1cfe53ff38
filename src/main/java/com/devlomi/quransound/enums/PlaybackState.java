/*
 * Three states only; code switching on it must handle INIT as well as PLAYING and PAUSED.
 */
package com.devlomi.quransound.enums;

/**
 * The state MusicService builds its notification for.
 */
public enum PlaybackState {
    INIT, PLAYING, PAUSED
}
