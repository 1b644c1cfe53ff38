/*
 * Immutable event payload holding one int, read back through getIndex.
 */
package com.devlomi.quransound.events;

/**
 * Carries the drawable of the sliding bar's play/pause button.
 */
public class IndexHolder {
    private final int index;

    public IndexHolder(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
