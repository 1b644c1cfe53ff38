/*
 * Base class for the screen tests. Each test instance builds MainActivity through setup(), so
 * every test method starts from a new activity. The helpers drive the main looper by hand so that
 * posted work, delayed clicks and slide animations run. destroy runs after each test and skips an
 * activity the test already destroyed.
 */
package com.devlomi.quransound;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.devlomi.quransound.Activities.MainActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * MainActivity started as the app starts it, and destroyed after each test, so that no screen
 * of an earlier test stays registered on the EventBus.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Field initialisers run once per test instance, so each test gets its own activity, created,
     * started and resumed.
     */
    protected final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    protected final MainActivity main = controller.get();

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list of the screen in fragment_container: home, favourites or a reciter's surahs. */
    protected RecyclerView list() {
        idle();
        View view = main.getFragmentManager().findFragmentById(R.id.fragment_container).getView();
        // For some screens the container's view is the RecyclerView itself; for others the
        // RecyclerView is a child with the id surah_list.
        return view instanceof RecyclerView ? (RecyclerView) view : (RecyclerView) view.findViewById(R.id.surah_list);
    }

    /** Opens the reciter at position on the home screen, as its row click does after its delay. */
    protected RecyclerView open(int position) {
        list().getChildAt(position).performClick();
        // 300 ms covers the row click's delayed open, so the new screen is in place before list()
        // reads it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return list();
    }

    /** Lets view's slide run to its end, as the frames drawn meanwhile would. */
    protected static void settle(View view) {
        // 30 frames of 16 ms give about half a second; each frame calls computeScroll to advance
        // the scroller, as drawing would.
        for (int frame = 0; frame < 30; frame++) {
            view.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    @After
    public void destroy() {
        if (!main.isDestroyed()) controller.pause().stop().destroy();
    }
}
