/*
 * Home screen. On first view it seeds Realm with reciters from the JSON asset, then lists all of
 * them. Each text change in the toolbar's SearchView runs search, which rebuilds both the list
 * adapter and the suggestion cursor. Suggestions merge recent searches from MySuggestionProvider
 * with matching reciter names, and clicking one submits its text as the query. search relies on
 * onCreateView and onCreateOptionsMenu having set realm, recyclerView and suggestionsAdapter.
 */
package com.devlomi.quransound.player;

import android.app.Fragment;
import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.devlomi.quransound.R;
import com.devlomi.quransound.Utils.MySuggestionProvider;
import com.devlomi.quransound.adapter.RecentCursorAdapter;
import com.devlomi.quransound.adapter.ReciterAdapter;
import com.devlomi.quransound.model.Reciter;
import com.google.gson.Gson;

import io.realm.Realm;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Home: every reciter, filtered by the toolbar's search field, whose suggestions are the recent
 * searches and the matching names.
 */
public class MainFragment extends Fragment {

    /**
     * True while home is the screen in front; MainActivity's back key reads it.
     */
    public static boolean isForeground = false;

    /**
     * Opened in onCreateView, then queried again by every search.
     */
    Realm realm;
    RecyclerView recyclerView;
    /**
     * Created in onCreateOptionsMenu with no cursor; each search hands it a new one.
     */
    RecentCursorAdapter suggestionsAdapter;

    /**
     * Fills the database from the reciters data file in assets when it holds no reciter yet.
     */
    static void loadReciters(Context context, Realm realm) {
        // If any reciter exists the import is skipped, so the asset is read only into an empty
        // database.
        if (!realm.where(Reciter.class).findAll().isEmpty()) return;
        // try-with-resources closes the reader even when parsing fails, and a missing asset
        // becomes an IllegalStateException.
        try (Reader reader = new InputStreamReader(context.getAssets().open("reciters.json"), "UTF-8")) {
            Reciter[] reciters = new Gson().fromJson(reader, Reciter[].class);
            realm.beginTransaction();
            // Keyed on Reciter's primary id, so ids repeated in the file collapse into the last
            // one read.
            for (Reciter reciter : reciters) realm.copyToRealmOrUpdate(reciter);
            realm.commitTransaction();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        realm = Realm.getDefaultInstance();
        loadReciters(getActivity(), realm);
        recyclerView = new RecyclerView(getActivity());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(new ReciterAdapter(realm.where(Reciter.class).findAll(), getActivity()));
        return recyclerView;
    }

    @Override
    public void onResume() {
        super.onResume();
        isForeground = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        isForeground = false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main, menu);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        // The adapter starts with no cursor, and its "surah" column is bound to the item_layout
        // view.
        suggestionsAdapter = new RecentCursorAdapter(getActivity(), R.layout.item_layout, null,
                new String[]{"surah"}, new int[]{R.id.item_layout}, 0);
        searchView.setSuggestionsAdapter(suggestionsAdapter);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves the submit to the SearchView, which sends the search
                // intent to the activity's searchable component.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                search(newText);
                return true;
            }
        });
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                return false;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                Cursor cursor = suggestionsAdapter.getCursor();
                cursor.moveToPosition(position);
                // Passing true submits the chosen text as if it had been typed and submitted.
                searchView.setQuery(cursor.getString(cursor.getColumnIndex("surah")), true);
                return true;
            }
        });
    }

    /**
     * Shows the reciters whose name holds the query, and as suggestions the recent searches that
     * hold it, then those names.
     */
    void search(String query) {
        // The query and each name are lower-cased with the same default locale, so the match
        // ignores case.
        String lowerQuery = query.toLowerCase(Locale.getDefault());
        List<Reciter> matches = new ArrayList<>();
        MatrixCursor suggestions = new MatrixCursor(new String[]{"_id", "surah", "from"});
        // The raw query is the selection argument of the provider's standard suggestion path.
        Cursor recent = getActivity().getContentResolver().query(
                Uri.parse("content://" + MySuggestionProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY),
                null, null, new String[]{query}, null);
        while (recent.moveToNext()) {
            // Each row id is the row count so far, so ids stay unique across both sources: 0 to
            // n-1 for recent searches, then n upward for names.
            suggestions.addRow(new Object[]{suggestions.getCount(),
                    recent.getString(recent.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)), "recent"});
        }
        recent.close();
        for (Reciter reciter : realm.where(Reciter.class).findAll()) {
            if (reciter.getName().toLowerCase(Locale.getDefault()).contains(lowerQuery)) {
                matches.add(reciter);
                // Example: an empty query matches every reciter for the list but adds no name
                // rows, so only recent searches are suggested.
                if (!query.isEmpty()) suggestions.addRow(new Object[]{suggestions.getCount(), reciter.getName(), "name"});
            }
        }
        // A plain list adapter replaces the live result, so the list no longer updates on its own
        // after a search.
        recyclerView.setAdapter(new ReciterAdapter(matches, getActivity()));
        // changeCursor closes the previous suggestion cursor.
        suggestionsAdapter.changeCursor(suggestions);
    }
}
