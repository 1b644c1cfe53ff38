package com.devlomi.quransound.events;

/**
 * Posted by the sliding bar's play/pause button; the player toggles playback.
 */
public class TagModel {
}
