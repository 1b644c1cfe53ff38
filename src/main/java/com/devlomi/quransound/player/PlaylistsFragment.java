/*
 * Lists the distinct playlist names found in PlaylistEntry rows. A click saves the first entry's
 * reciter, its rewaya and index 0 in PlayerUtils, then puts a SurahPlayerFragment for that
 * playlist in the player container. It then posts ShowPanelEvent and SlidingBarEvent so the panel
 * opens and is filled.
 */
package com.devlomi.quransound.player;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.devlomi.quransound.R;
import com.devlomi.quransound.Utils.PlayerUtils;
import com.devlomi.quransound.events.ShowPanelEvent;
import com.devlomi.quransound.events.SlidingBarEvent;
import com.devlomi.quransound.model.PlaylistEntry;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

/**
 * The playlists by name; a click plays that playlist from its first entry.
 */
public class PlaylistsFragment extends ListFragment {

    Realm realm;
    List<String> names;

    /**
     * The LinkedHashSet drops repeats but keeps the order of first appearance; entries A, B, A
     * give [A, B]. SurahListFragment also uses this for its name suggestions.
     */
    static List<String> playlistNames(Realm realm) {
        Set<String> names = new LinkedHashSet<>();
        for (PlaylistEntry entry : realm.where(PlaylistEntry.class).findAll()) names.add(entry.getPlayListName());
        return new ArrayList<>(names);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        realm = Realm.getDefaultInstance();
        // Read once per view, so playlists added later show only when the view is created again.
        names = playlistNames(realm);
        setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        String name = names.get(position);
        PlaylistEntry first = realm.where(PlaylistEntry.class).equalTo("playListName", name).findAll().get(0);
        // saveCurrentIndex also sets the saved position back to 0.
        PlayerUtils.saveCurrentIndex(0);
        PlayerUtils.setReciterName(first.getReciterName());
        PlayerUtils.setRewaya(first.getRewaya());

        Bundle args = new Bundle();
        // A count of 0 matches the index saved above, so playback starts at the first entry.
        args.putInt("count", 0);
        args.putString("playlist", name);
        args.putBoolean("isFromFragment", true);
        SurahPlayerFragment surahPlayerFragment = new SurahPlayerFragment();
        surahPlayerFragment.setArguments(args);
        getFragmentManager().beginTransaction().replace(R.id.surah_player_container, surahPlayerFragment).commit();

        EventBus.getDefault().post(new ShowPanelEvent());
        EventBus.getDefault().post(new SlidingBarEvent(first.getSurahName(), first.getReciterName(), null, 0));
    }
}
