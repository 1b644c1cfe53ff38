/*
 * Realm model for one reciter's recording of one surah. SurahListFragment creates these in bulk
 * the first time a reciter is opened, and they are later copied into PlaylistEntry rows. The id
 * joins the reciter id and the surah number, for example "7-2". The constructor leaves duration at
 * 0 and downloaded and liked at false.
 */
package com.devlomi.quransound.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * One surah of one reciter and rewaya; its file is fileName in PlayerUtils' folder for
 * "reciterName rewaya".
 */
public class Surah extends RealmObject {
    @PrimaryKey
    private String id;
    private String surahName;
    /**
     * The plain number as text, without the zero padding used in fileName.
     */
    private String surahNumber;
    /**
     * Built by SurahListFragment as the server, a slash and fileName.
     */
    private String url;
    private String fileName;
    private String reciterName;
    private String rewaya;
    private String server;
    private String reciterImg;
    private long duration;
    private boolean downloaded;
    private boolean liked;

    /**
     * Realm needs a no-argument constructor to create instances.
     */
    public Surah() {
    }

    public Surah(String id, String surahName, String surahNumber, String url, String fileName,
                 String reciterName, String rewaya, String server, String reciterImg) {
        this.id = id;
        this.surahName = surahName;
        this.surahNumber = surahNumber;
        this.url = url;
        this.fileName = fileName;
        this.reciterName = reciterName;
        this.rewaya = rewaya;
        this.server = server;
        this.reciterImg = reciterImg;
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

    public String getReciterImg() {
        return reciterImg;
    }

    public long getDuration() {
        return duration;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }
}
