/*
 * Shows the surahs for the reciterName and rewaya given in the arguments, creating Surah rows from
 * the reciter's suras list on the first visit. While its view exists it replaces MainActivity's
 * toolbar with its own. It also listens for CountHolder, which opens the add-to-playlist dialog.
 * onDestroyView unregisters and posts MarkerModel. The download-all menu item starts
 * DownloadService.
 */
package com.devlomi.quransound.player;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.devlomi.quransound.Activities.MainActivity;
import com.devlomi.quransound.R;
import com.devlomi.quransound.Services.DownloadService;
import com.devlomi.quransound.adapter.SurahAdapter;
import com.devlomi.quransound.events.CountHolder;
import com.devlomi.quransound.events.MarkerModel;
import com.devlomi.quransound.model.PlaylistEntry;
import com.devlomi.quransound.model.Surah;

import io.realm.Realm;

import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * One reciter's surahs under its own toolbar, made and stored the first time the reciter is
 * opened; MainActivity gets its toolbar back (MarkerModel) when this screen goes.
 */
public class SurahListFragment extends Fragment {

    Realm realm;
    /**
     * addToPlaylist indexes this by the row position carried in CountHolder, so the adapter must
     * show it in the same order.
     */
    List<Surah> surahs;
    String reciterName;
    String rewaya;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments must hold reciterName and rewaya, and on the first visit also server,
        // suras, id and reciterImg.
        Bundle args = getArguments();
        reciterName = args.getString("reciterName");
        rewaya = args.getString("rewaya");
        realm = Realm.getDefaultInstance();
        // Rows are matched by reciter name and rewaya, not by reciter id.
        surahs = realm.where(Surah.class).equalTo("reciterName", reciterName).equalTo("rewaya", rewaya).findAll();
        // Empty only on the first visit for this reciter and rewaya; after that the stored rows
        // are reused and suras is not read again.
        if (surahs.isEmpty()) {
            String[] names = getResources().getStringArray(R.array.surah_names);
            String server = args.getString("server");
            realm.beginTransaction();
            for (String number : args.getString("suras").split(",")) {
                // trim lets spaces follow the commas; a part that is not a number throws
                // NumberFormatException.
                int n = Integer.parseInt(number.trim());
                // Padded to three digits: surah 7 gives "007.mp3" and surah 114 gives "114.mp3".
                String fileName = String.format(Locale.US, "%03d", n) + ".mp3";
                // names is indexed from 0, so surah n takes names[n - 1]. The id joins the reciter
                // id and n, for example "12-7", so a repeat updates the same row.
                realm.copyToRealmOrUpdate(new Surah(args.getString("id") + "-" + n, names[n - 1], String.valueOf(n),
                        server + "/" + fileName, fileName, reciterName, rewaya, server, args.getString("reciterImg")));
            }
            realm.commitTransaction();
        }

        View view = inflater.inflate(R.layout.fragment_surah_list, container, false);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.surah_list_toolbar);
        toolbar.setTitle(reciterName);
        toolbar.setSubtitle(rewaya);
        MainActivity activity = (MainActivity) getActivity();
        // Hides the activity's toolbar and makes this one the action bar; MarkerModel in
        // onDestroyView is the signal to undo it.
        activity.toolbar.setVisibility(View.GONE);
        activity.setSupportActionBar(toolbar);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.surah_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(new SurahAdapter(surahs, activity));
        // Registered here and unregistered in onDestroyView, so CountHolder events arrive only
        // while this view exists.
        EventBus.getDefault().register(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().post(new MarkerModel());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_surah_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any other item goes to the default handling.
        if (item.getItemId() != R.id.download_all) return super.onOptionsItemSelected(item);
        Intent intent = new Intent(getActivity(), DownloadService.class);
        intent.putExtra("reciterName", reciterName);
        intent.putExtra("rewaya", rewaya);
        // DownloadService receives only reciterName and rewaya as extras.
        getActivity().startService(intent);
        return true;
    }

    /**
     * Asks for a playlist name, typed or one of the existing ones, and stores the surah under it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void addToPlaylist(CountHolder countHolder) {
        final Surah surah = surahs.get(countHolder.getCount());
        final AutoCompleteTextView nameField = new AutoCompleteTextView(getActivity());
        nameField.setHint(R.string.playlist_name);
        // Suggestions appear from the first typed character.
        nameField.setThreshold(1);
        nameField.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line,
                PlaylistsFragment.playlistNames(realm)));
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.add_to_playlist)
                .setView(nameField)
                .setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = nameField.getText().toString().trim();
                        // A blank or whitespace-only name saves nothing, and the dialog still
                        // closes.
                        if (name.isEmpty()) return;
                        realm.beginTransaction();
                        // copyToRealm inserts a new row every time, because PlaylistEntry has no
                        // primary key to match against.
                        realm.copyToRealm(new PlaylistEntry(name, surah));
                        realm.commitTransaction();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
