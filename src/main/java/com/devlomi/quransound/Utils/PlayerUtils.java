/*
 * Static helpers over one SharedPreferences instance that init must set before any other call.
 * Every other method would fail on a null field until then. Download paths are built from the
 * stored folder name under the public external storage root. Player state sits under fixed keys,
 * and saveCurrentIndex and savePosition both write "position".
 */
package com.devlomi.quransound.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

/**
 * The player's saved state and the download folders, kept in the default shared preferences,
 * where SettingsFragment keeps the download folder too.
 */
public class PlayerUtils {

    public static final String DOWNLOAD_PATH_KEY = "download_path";
    public static final String DEFAULT_DOWNLOAD_PATH = "Recitations";

    /**
     * Shared by every method; set by init and replaced if init runs again.
     */
    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The download folder, relative to the external storage root, ending with a separator.
     */
    public static String getDownloadPath() {
        return preferences.getString(DOWNLOAD_PATH_KEY, DEFAULT_DOWNLOAD_PATH) + "/";
    }

    public static File getReciterFolder(String folderName) {
        // Example: with the default folder and folderName "X", the path is "Recitations/X" under
        // the external storage root. Nothing is created on disk.
        return Environment.getExternalStoragePublicDirectory(getDownloadPath() + folderName);
    }

    public static File getSurahFile(String folderName, String fileName) {
        // Joins the file name to the reciter folder; the file is not checked for existence.
        return new File(getReciterFolder(folderName), fileName);
    }

    /**
     * A new index starts its track at 0, so the saved position goes back to 0.
     */
    public static void saveCurrentIndex(int index) {
        preferences.edit().putInt("currentIndex", index).putInt("position", 0).apply();
    }

    public static int getCurrentIndex() {
        return preferences.getInt("currentIndex", 0);
    }

    public static void setReciterName(String reciterName) {
        preferences.edit().putString("reciterName", reciterName).apply();
    }

    public static String getReciterName() {
        // Null until setReciterName has run once.
        return preferences.getString("reciterName", null);
    }

    public static void setRewaya(String rewaya) {
        preferences.edit().putString("rewaya", rewaya).apply();
    }

    public static String getRewaya() {
        // Null until setRewaya has run once.
        return preferences.getString("rewaya", null);
    }

    public static void setPlaylistMode(boolean playlistMode) {
        preferences.edit().putBoolean("playlistMode", playlistMode).apply();
    }

    public static boolean isPlaylistMode() {
        return preferences.getBoolean("playlistMode", false);
    }

    public static void saveDuration(int duration) {
        // Stored as given; this class does not fix the unit.
        preferences.edit().putInt("duration", duration).apply();
    }

    public static int getSavedDuration() {
        return preferences.getInt("duration", 0);
    }

    public static void savePosition(int position) {
        // Shares the key that saveCurrentIndex resets to 0, so a later index change discards this
        // position.
        preferences.edit().putInt("position", position).apply();
    }

    public static int getSavedPosition() {
        return preferences.getInt("position", 0);
    }

    public static void setPlayerActive(boolean active) {
        // Kept in preferences, so the flag outlives the process until it is set again.
        preferences.edit().putBoolean("playerActive", active).apply();
    }

    public static boolean isPlayerActive() {
        return preferences.getBoolean("playerActive", false);
    }
}
