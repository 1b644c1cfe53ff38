/*
 * Immutable EventBus payload with the strings kept as given. PlaylistsFragment.onListItemClick
 * posts it with a null image url, so subscribers must accept a null getImageUrl.
 */
package com.devlomi.quransound.events;

/**
 * Fills the sliding bar with the chosen surah, its reciter and the reciter's image.
 */
public class SlidingBarEvent {
    private final String surahName;
    private final String reciterName;
    private final String imageUrl;

    public SlidingBarEvent(String surahName, String reciterName, String imageUrl, int position) {
        this.surahName = surahName;
        this.reciterName = reciterName;
        this.imageUrl = imageUrl;
    }

    public String getSurahName() {
        return surahName;
    }

    public String getReciterName() {
        return reciterName;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
