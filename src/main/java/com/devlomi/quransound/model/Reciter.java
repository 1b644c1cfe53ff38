/*
 * Realm model filled by Gson from reciters.json in MainFragment.loadReciters, so its field names
 * must match the JSON keys. Only liked has a setter.
 */
package com.devlomi.quransound.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A reciter as the reciters data file in assets gives it; suras lists the numbers of the surahs
 * it recites, separated by commas.
 */
public class Reciter extends RealmObject {
    /**
     * As primary key, the id makes copyToRealmOrUpdate replace a reciter with the same id instead
     * of adding a second row.
     */
    @PrimaryKey
    private String id;
    private String name;
    private String server;
    private String rewaya;
    private String count;
    /**
     * SurahListFragment splits this on commas, trims each part and parses it as a surah number
     * counted from 1.
     */
    private String suras;
    private String reciterImg;
    private boolean liked;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getServer() {
        return server;
    }

    public String getRewaya() {
        return rewaya;
    }

    public String getCount() {
        return count;
    }

    public String getSuras() {
        return suras;
    }

    public String getReciterImg() {
        return reciterImg;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }
}
