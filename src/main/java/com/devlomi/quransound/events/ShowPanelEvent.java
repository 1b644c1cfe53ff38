package com.devlomi.quransound.events;

/**
 * Posted when a surah is chosen; MainActivity shows the sliding panel.
 */
public class ShowPanelEvent {
}
