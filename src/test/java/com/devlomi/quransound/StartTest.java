/*
 * Runs the app's start: the splash screen starts MainActivity and finishes itself. MainActivity,
 * built from that intent, shows MainFragment, a RecyclerView with four items, and a drawer with
 * eight items where Home is checked.
 */
package com.devlomi.quransound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

import com.devlomi.quransound.Activities.MainActivity;
import com.devlomi.quransound.Activities.SplashScreen;
import com.devlomi.quransound.player.MainFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashLeadsToMainActivityWithHomeAndDrawer() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // The intent the splash screen sent is passed on, so MainActivity starts as it would after
        // the splash.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        MainActivity main = controller.get();
        // The home fragment is only in the container after the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        MainFragment home = (MainFragment) main.getFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals(4, ((RecyclerView) home.getView()).getAdapter().getItemCount());

        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        assertEquals(8, drawer.size());
        assertTrue(drawer.findItem(R.id.home).isChecked());
        controller.pause().stop().destroy();
    }
}
