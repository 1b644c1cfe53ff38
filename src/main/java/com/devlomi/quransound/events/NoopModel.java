package com.devlomi.quransound.events;

/**
 * Posted shortly after a surah is chosen.
 */
public class NoopModel {
}
