/*
 * Immutable value with what the player needs to find and label a track. It holds the display name,
 * the remote url, the local file name, and the reciter and rewaya that pick the download folder.
 */
package com.devlomi.quransound.model;

/**
 * The item MusicService loads, made from a Surah or a PlaylistEntry.
 */
public class PlayerItem {
    private final String surahName;
    private final String url;
    private final String fileName;
    private final String reciterName;
    private final String rewaya;

    public PlayerItem(String surahName, String surahNumber, String id, String url, String fileName,
                      String reciterName, String rewaya, String server, long duration, boolean downloaded) {
        this.surahName = surahName;
        this.url = url;
        this.fileName = fileName;
        this.reciterName = reciterName;
        this.rewaya = rewaya;
    }

    public String getSurahName() {
        return surahName;
    }

    /**
     * Remote address of the recording; getFileName gives the name of the local copy inside the
     * reciter folder from PlayerUtils.
     */
    public String getUrl() {
        return url;
    }

    public String getFileName() {
        return fileName;
    }

    public String getReciterName() {
        return reciterName;
    }

    public String getRewaya() {
        return rewaya;
    }
}
