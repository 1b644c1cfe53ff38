package com.devlomi.quransound.events;

/**
 * Posted by TimerBoradcastReceiver when the sleep timer fires; MainActivity finishes.
 */
public class EmptyModel {
}
