/*
 * Realm model that copies a Surah's fields into a row tagged with a playlist name. A playlist is
 * the group of rows sharing playListName, not a table of its own. Rows keep no link back to the
 * Surah, so later changes to the Surah's downloaded or liked flags are not seen here.
 */
package com.devlomi.quransound.model;

import io.realm.RealmObject;

/**
 * A surah copied into the playlist named playListName; one surah may stand in several playlists.
 */
public class PlaylistEntry extends RealmObject {
    private String playListName;
    private String id;
    private String surahName;
    private String surahNumber;
    private String url;
    private String fileName;
    private String reciterName;
    private String rewaya;
    private String server;
    private long duration;

    /**
     * Realm needs a no-argument constructor to create instances.
     */
    public PlaylistEntry() {
    }

    /**
     * Copies every Surah field except the image url and the downloaded and liked flags. With no
     * primary key, adding the same surah to one playlist twice gives two rows.
     */
    public PlaylistEntry(String playListName, Surah surah) {
        this.playListName = playListName;
        this.id = surah.getId();
        this.surahName = surah.getSurahName();
        this.surahNumber = surah.getSurahNumber();
        this.url = surah.getUrl();
        this.fileName = surah.getFileName();
        this.reciterName = surah.getReciterName();
        this.rewaya = surah.getRewaya();
        this.server = surah.getServer();
        this.duration = surah.getDuration();
    }

    public String getPlayListName() {
        return playListName;
    }

    public String getId() {
        return id;
    }

    public String getSurahName() {
        return surahName;
    }

    public String getSurahNumber() {
        return surahNumber;
    }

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

    public String getServer() {
        return server;
    }

    public long getDuration() {
        return duration;
    }
}
