/*
 * Checks the reciter screens against the data the app loads on first start. It covers the home
 * rows, filtering by search, saved recent queries, and liking through the star button as shown on
 * the favourites screen. The last test checks that a new activity reading the stored Realm data
 * adds nothing twice and keeps likes.
 */
package com.devlomi.quransound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.devlomi.quransound.Activities.MainActivity;
import com.devlomi.quransound.model.Reciter;
import com.devlomi.quransound.player.FavoriteRecitersFragment;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class RecitersTest extends AppTest {

    /**
     * Returns the text of the TextView with that id inside a row.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void homeListsEachReciterWithItsImagePlaceholder() {
        View row = list().getChildAt(1);
        // Four reciters in all. Row 1 is checked field by field, and a non-null drawable shows its
        // image view holds a placeholder.
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("Abdul Basit Abdul Samad", text(row, R.id.reciter_name));
        assertEquals("Warsh an Nafi", text(row, R.id.rewaya));
        assertEquals("37", text(row, R.id.count));
        assertNotNull(((ImageView) row.findViewById(R.id.reciter_ic)).getDrawable());
    }

    @Test
    public void searchFiltersAsOneTypesAndSubmittedQueryShowsAsRecent() {
        SearchView search = (SearchView) main.toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // Filtering runs as the query changes, with no submit, and ignores case: "HUS" matches one
        // reciter.
        search.setQuery("HUS", false);
        assertEquals(1, list().getAdapter().getItemCount());
        search.setQuery("nobody", false);
        assertEquals(0, list().getAdapter().getItemCount());

        // what SearchView hands the searchable activity on submit
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "husary"));
        assertEquals("husary", main.toolbar.getTitle().toString());
        CursorAdapter adapter = search.getSuggestionsAdapter();
        // Re-typing the query refreshes the suggestions, waiting up to 50 x 100 ms, about five
        // seconds, for the saved query to appear.
        for (int tries = 0; tries < 50 && adapter.getCount() < 2; tries++) { // the query is saved on its own thread
            SystemClock.sleep(100);
            search.setQuery("", false);
            search.setQuery("hus", false);
        }
        // Two suggestions: the recent query first, marked by a left drawable, then the matching
        // reciter name, which has none.
        assertEquals(2, adapter.getCount());
        TextView recent = (TextView) adapter.getView(0, null, new FrameLayout(main));
        TextView name = (TextView) adapter.getView(1, null, new FrameLayout(main));
        assertEquals("husary", recent.getText().toString());
        assertNotNull(recent.getCompoundDrawables()[0]);
        assertEquals("Mahmoud Khalil Al-Husary", name.getText().toString());
        assertNull(name.getCompoundDrawables()[0]);
    }

    @Test
    public void starLikesAReciterAndFavouritesListsItUntilUnliked() {
        // Starring row 2 likes the reciter that the favourites list then shows as its only row.
        list().getChildAt(2).findViewById(R.id.star_button).performClick();
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.favorite));
        idle();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof FavoriteRecitersFragment);
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals("Mahmoud Khalil Al-Husary", text(list().getChildAt(0), R.id.reciter_name));

        list().getChildAt(0).findViewById(R.id.star_button).performClick();
        // Unliking from favourites removes the row at once, and the stored reciter at index 2 is
        // no longer liked.
        assertEquals(0, list().getAdapter().getItemCount());
        assertFalse(Realm.getDefaultInstance().where(Reciter.class).findAll().get(2).isLiked());
    }

    @Test
    public void firstStartLoadingRunsOnceAndLikesLastAcrossRestarts() {
        list().getChildAt(0).findViewById(R.id.star_button).performClick();
        // a new process reads the stored file again, and its home screen loads nothing twice
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder(RuntimeEnvironment.getApplication()).build());
        // A full activity lifecycle runs the first-start check again; a count still at 4 shows
        // nothing was loaded twice.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        assertEquals(4, Realm.getDefaultInstance().where(Reciter.class).findAll().size());
        assertTrue(Realm.getDefaultInstance().where(Reciter.class).findAll().get(0).isLiked());
    }
}
