package com.devlomi.quransound.events;

/**
 * Posted when a screen that set its own toolbar goes away; MainActivity restores its toolbar.
 */
public class MarkerModel {
}
