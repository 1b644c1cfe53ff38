/*
 * Immutable event payload. SurahListFragment.addToPlaylist uses the count as an index into its
 * surah list.
 */
package com.devlomi.quransound.events;

/**
 * Carries the position of the surah row whose add-to-playlist button was pressed.
 */
public class CountHolder {
    private final int count;

    public CountHolder(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }
}
