/*
 * Runs the app's start path as a plain program. main runs the single test through JUnitCore,
 * prints any failure traces and exits with 0 or 1. The test follows the launcher intent into
 * SplashScreen, then follows the activity SplashScreen asked for into MainActivity. It then walks
 * the resulting view tree for text and renders it to an image.
 */
package com.devlomi.quransound;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.devlomi.quransound.Activities.MainActivity;
import com.devlomi.quransound.Activities.SplashScreen;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, outside the test suite: the launcher intent opens SplashScreen, its intent opens
 * MainActivity, and what that screen shows is printed and drawn to target/screen.png.
 * Run with: mvn -q test-compile exec:java
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    public static void main(String[] args) {
        // Going through JUnitCore makes the Robolectric runner and native graphics mode apply,
        // which a bare main would not set up.
        Result result = JUnitCore.runClasses(AppLauncher.class);
        for (org.junit.runner.notification.Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit code tells a calling script whether the start succeeded.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
        // Robolectric records started activities instead of launching them, so the splash screen's
        // next intent is taken from the shadow and built by hand.
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println(launch.getComponent().getShortClassName() + " -> " + next.getComponent().getShortClassName());
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Drains tasks posted during setup, so the tree read below reflects them.
        shadowOf(Looper.getMainLooper()).idle();
        View root = main.getWindow().getDecorView();
        print(root, "");

        // The bitmap is sized to the laid-out decor view; with native graphics mode, draw produces
        // real pixels.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The path is relative to the working directory, and FileOutputStream fails if target does
        // not exist there.
        try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("screen: target/screen.png");
    }

    /** Prints each shown text, indented by its depth, and the items of the closed drawer. */
    static void print(View view, String indent) {
        // Checked before visibility, so the menu titles are printed even for a closed drawer; the
        // NavigationView's own child views are never walked.
        if (view instanceof NavigationView) {
            Menu menu = ((NavigationView) view).getMenu();
            for (int i = 0; i < menu.size(); i++) System.out.println("[drawer] " + menu.getItem(i).getTitle());
        } else if (view.getVisibility() != View.VISIBLE) {
            return;
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Each level of nesting adds two spaces to the indent.
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}
