/*
 * Robolectric tests of a reciter's surah list, working through the Realm rows for "Saad Al-Ghamdi"
 * that stored() returns in list order. They cover downloads through DownloadManager, completion
 * broadcasts, deletion after confirmation, liking, adding to a named playlist and the download-all
 * action. click lowers the SDK level only for the button press so the download request accepts a
 * public folder. complete sends the completion broadcast for a given download id and runs the
 * looper so the app's receiver handles it.
 */
package com.devlomi.quransound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.devlomi.quransound.Services.DownloadService;
import com.devlomi.quransound.Utils.PlayerUtils;
import com.devlomi.quransound.model.PlaylistEntry;
import com.devlomi.quransound.model.Surah;
import com.devlomi.quransound.player.PlaylistsFragment;

import io.realm.Realm;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class SurahsTest extends AppTest {

    /** Presses the latest dialog's positive button; the dialog hands the press on through the looper. */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static List<Surah> stored() {
        // Rows come back in the list's order, so index n is the surah on row n.
        return Realm.getDefaultInstance().where(Surah.class).equalTo("reciterName", "Saad Al-Ghamdi").findAll();
    }

    @Test
    public void reciterOpensItsSurahsWithUrlAndFileName() {
        RecyclerView surahs = open(3);
        assertEquals(5, surahs.getAdapter().getItemCount());
        assertEquals("Al-Kahf", ((TextView) surahs.getChildAt(1).findViewById(R.id.surah_name)).getText().toString());
        assertEquals("18", ((TextView) surahs.getChildAt(1).findViewById(R.id.surah_num_text)).getText().toString());
        // The stored row carries a three-digit, zero-padded file name, 018, both in the URL and in
        // fileName.
        Surah kahf = stored().get(1);
        assertEquals("https://audio.example.org/ghamdi/018.mp3", kahf.getUrl());
        assertEquals("018.mp3", kahf.getFileName());
        // The toolbar is hidden while the surah list is open; the liking test shows the back press
        // brings it back.
        assertEquals(View.GONE, main.toolbar.getVisibility());
    }

    @Test
    public void downloadIsMarkedOnCompletionThenDeletedAfterConfirmation() throws Exception {
        View button = open(3).getChildAt(0).findViewById(R.id.download_btn);
        button.performClick();
        // Without WRITE_EXTERNAL_STORAGE nothing is started, so the button stays enabled.
        assertTrue(button.isEnabled()); // permission denied
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(button);
        DownloadManager downloads = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        File file = PlayerUtils.getSurahFile("Saad Al-Ghamdi Hafs an Asim", "001.mp3");
        // The download goes into the same reciter-and-rewaya folder that PlayerUtils.getSurahFile
        // names.
        assertEquals(Uri.fromFile(file), shadowOf(shadowOf(downloads).getRequest(0)).getDestination());
        // The button stays disabled while its download is running.
        assertFalse(button.isEnabled());
        // Id 0 completes with no file on disk, so the download counts as failed: the button is
        // enabled again and the row is not marked.
        complete(0L);
        assertTrue(button.isEnabled()); // failed: no file
        assertFalse(stored().get(0).isDownloaded());

        // This second request is the one that gets id 1.
        click(button);
        assertTrue(file.createNewFile());
        complete(1L);
        assertTrue(stored().get(0).isDownloaded());
        // A downloaded row's button background switches to the clear icon, which offers deletion.
        assertEquals(R.drawable.ic_clear, shadowOf(button.getBackground()).getCreatedFromResId());
        // No receiver is left for the completion broadcast once the last download has finished.
        assertTrue(shadowOf(main.getApplication()).getReceiversForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).isEmpty());

        // On a downloaded row the button asks for confirmation; confirming deletes the file and
        // clears the flag.
        button.performClick();
        confirm();
        assertFalse(file.exists());
        assertFalse(stored().get(0).isDownloaded());
    }

    static void click(View downloadButton) {
        // a targetSdk 25 app keeps legacy storage, where any public folder may take a download;
        // Robolectric's request allows only the standard folders from SDK 29 on
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        downloadButton.performClick();
        // Sets the level to 35 again, so code after the click sees the newer level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    void complete(long downloadId) {
        main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId));
        // The broadcast reaches the app's receiver through the main looper, so the looper must run
        // before the result is checked.
        idle();
    }

    @Test
    public void deletingAMissingFileTellsSo() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RecyclerView surahs = open(3);
        Realm realm = Realm.getDefaultInstance();
        // Realm writes must sit inside a transaction; this marks row 2 as downloaded while no file
        // for it exists.
        realm.beginTransaction();
        stored().get(2).setDownloaded(true);
        realm.commitTransaction();
        // Rebinds the rows so row 2's button shows the delete state and asks for confirmation.
        surahs.getAdapter().notifyDataSetChanged();
        list().getChildAt(2).findViewById(R.id.download_btn).performClick();
        confirm();
        // Deleting a file that is not there shows the delete_error toast, yet the flag is still
        // cleared.
        assertEquals(main.getString(R.string.delete_error), ShadowToast.getTextOfLatestToast());
        assertFalse(stored().get(2).isDownloaded());
    }

    @Test
    public void likedFlagIsKeptWhenTheListIsOpenedAgain() {
        // Row 4's star is a LikeButton; clicking it toggles the box and calls its listener, which
        // stores the like.
        open(3).getChildAt(4).findViewById(R.id.star_button_surah).performClick();
        main.onBackPressed();
        idle();
        assertEquals(View.VISIBLE, main.toolbar.getVisibility()); // MarkerModel gave the toolbar back
        RecyclerView again = open(3);
        assertTrue(stored().get(4).isLiked());
        assertTrue(((CheckBox) again.getChildAt(4).findViewById(R.id.star_button_surah)).isChecked());
        // Opening the list again does not add a second set of rows.
        assertEquals(5, stored().size());
    }

    @Test
    public void surahGoesIntoANamedPlaylistThatPlaylistsLists() {
        // Row 3 is Al-Mulk.
        open(3).getChildAt(3).findViewById(R.id.add_to_playlist_btn_holder).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((AutoCompleteTextView) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0)).setText("Night");
        confirm();
        PlaylistEntry entry = Realm.getDefaultInstance().where(PlaylistEntry.class).equalTo("playListName", "Night").findAll().get(0);
        assertEquals("Al-Mulk", entry.getSurahName());

        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.playlists_item));
        idle();
        ListView playlists = ((PlaylistsFragment) main.getFragmentManager().findFragmentById(R.id.fragment_container)).getListView();
        // The Playlists screen lists playlists by name, so "Night" is its first item.
        assertEquals("Night", playlists.getAdapter().getItem(0));
    }

    @Test
    public void toolbarActionStartsTheDownloadOfAll() {
        open(3);
        shadowOf(main).clickMenuItem(R.id.download_all);
        // The action starts DownloadService for the whole reciter and passes its name and rewaya
        // as extras.
        Intent started = shadowOf(main).getNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        assertEquals("Saad Al-Ghamdi", started.getStringExtra("reciterName"));
        assertEquals("Hafs an Asim", started.getStringExtra("rewaya"));
    }
}
