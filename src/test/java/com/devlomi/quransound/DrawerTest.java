/*
 * Drives the navigation drawer by calling onNavigationItemSelected with each menu item, then
 * checks what the item leaves behind: a fragment in fragment_container, a started intent, a toast,
 * or the task moved to the back. The last test stacks up drawer, panel and screen changes. It then
 * checks that each back press undoes exactly one of them, newest first.
 */
package com.devlomi.quransound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.TextView;

import com.devlomi.quransound.Utils.PlayerUtils;
import com.devlomi.quransound.player.AboutFragment;
import com.devlomi.quransound.player.FavoriteRecitersFragment;
import com.devlomi.quransound.player.MainFragment;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class DrawerTest extends AppTest {

    /** Picks a drawer item, as a tap on it does. */
    Fragment select(int id) {
        // The activity's handler is called directly rather than through a tap, then the looper is
        // idled so the fragment transaction has run before the container is read.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(id));
        idle();
        return main.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void settingsChangesTheFolderThatDownloadsGoTo() {
        // The default folder, before the preference changes.
        assertEquals("Recitations/", PlayerUtils.getDownloadPath());
        PreferenceFragment settings = (PreferenceFragment) select(R.id.settings_item);
        ((EditTextPreference) settings.findPreference(PlayerUtils.DOWNLOAD_PATH_KEY)).setText("Elsewhere");
        // The change takes effect at once: a reciter folder "A B" with file 001.mp3 now resolves
        // under Elsewhere.
        assertTrue(PlayerUtils.getSurahFile("A B", "001.mp3").getPath().endsWith("/Elsewhere/A B/001.mp3"));
    }

    @Test
    public void aboutShowsTheAppNameAndVersion() {
        TextView about = (TextView) ((AboutFragment) select(R.id.about)).getView();
        // The about screen's root view is a single TextView, and only the start of its text is
        // checked.
        assertTrue(about.getText().toString().startsWith("Recitations 1.0"));
    }

    @Test
    public void shareOffersTheShareText() {
        select(R.id.share);
        // Sharing goes through a chooser, whose EXTRA_INTENT carries the actual share text.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(main.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void feedbackOpensAMailChooserOrTellsThereIsNoMailApp() {
        // With checkActivities on, starting an intent that no activity resolves throws, and the
        // first feedback attempt ends in the no-mail toast.
        shadowOf(main.getApplication()).checkActivities(true);
        select(R.id.feedback);
        assertEquals(main.getString(R.string.no_email_apps_available), ShadowToast.getTextOfLatestToast());

        // Registering a chooser activity for ACTION_CHOOSER in the default category lets the
        // second attempt resolve.
        ComponentName chooser = new ComponentName("android", "ChooserActivity");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(chooser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_CHOOSER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(chooser, filter);
        select(R.id.feedback);
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals(main.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The toast count is still one, because the second attempt showed none.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void exitMovesTheTaskToTheBack() {
        select(R.id.exit);
        assertTrue(shadowOf(main).isTaskMovedToBack());
    }

    @Test
    public void drawerItemsSwapScreensAndBackUndoesOneThingAtATime() {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        SlidingUpPanelLayout panel = (SlidingUpPanelLayout) main.findViewById(R.id.sliding_layout);
        // Opened without animation, so the drawer is open at once.
        drawer.openDrawer(Gravity.START, false);
        assertTrue(select(R.id.favorite) instanceof FavoriteRecitersFragment);
        // Selecting an item closes the drawer with a slide, which settle runs to its end.
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        // Three layers are built to undo: about replaces favourites, the panel is expanded, and
        // the drawer is open again.
        select(R.id.about);
        panel.setPanelState(PanelState.COLLAPSED);
        settle(panel);
        panel.setPanelState(PanelState.EXPANDED);
        settle(panel);
        drawer.openDrawer(Gravity.START, false);

        // The first back press closes only the drawer and leaves the panel expanded.
        main.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertEquals(PanelState.EXPANDED, panel.getPanelState());
        // The second back press collapses the panel.
        main.onBackPressed();
        settle(panel);
        assertEquals(PanelState.COLLAPSED, panel.getPanelState());
        // The third pops about back to favourites; the fourth pops back to home.
        main.onBackPressed();
        idle();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof FavoriteRecitersFragment);
        main.onBackPressed();
        idle();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof MainFragment);
        assertFalse(shadowOf(main).isTaskMovedToBack());
        // With nothing left to undo, back moves the task to the back instead of staying.
        main.onBackPressed();
        assertTrue(shadowOf(main).isTaskMovedToBack());
    }
}
