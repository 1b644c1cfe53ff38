/*
 * Runs DownloadService against a local HttpServer and checks what reaches disk, Realm and the
 * request log. Each test stores three surahs for one reciter, marks the service as running in the
 * ActivityManager shadow, then starts it. runUntil polls on the test thread and drains the main
 * looper so that callbacks from the downloads run. The /slow and /broken paths let tests cancel a
 * download mid-flight and watch one fail.
 */
package com.devlomi.quransound.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.devlomi.quransound.Activities.NotificationDialog;
import com.devlomi.quransound.Utils.PlayerUtils;
import com.devlomi.quransound.model.Surah;
import com.sun.net.httpserver.HttpServer;

import io.realm.Realm;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Paths in the order their handler reached this point, which for /slow is after the wait. The
     * server's threads add to it under its own monitor.
     */
    final List<String> requested = new ArrayList<>();
    HttpServer server;

    /**
     * Has a single count: the first countDown frees every held /slow request, and later calls do
     * nothing.
     */
    final CountDownLatch release = new CountDownLatch(1);

    /** A local server that answers each path with the path's own text; under /slow only once released, under /broken only in part. */
    @Before
    public void startServer() throws Exception {
        // Port 0 picks a free port, read back through getAddress when URLs are built; a backlog of
        // 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().getBytes(StandardCharsets.UTF_8);
            // A /slow request is logged only after release, so a download cancelled while held
            // adds no entry until then.
            if (exchange.getRequestURI().getPath().startsWith("/slow")) {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    // When interrupted while held, the handler returns without answering.
                    return;
                }
            }
            synchronized (requested) {
                requested.add(exchange.getRequestURI().getPath());
            }
            if (exchange.getRequestURI().getPath().startsWith("/broken")) {
                // Announces 1000 bytes but sends only the path, e.g. 15 bytes for /broken/001.mp3,
                // then closes, so the client receives a cut-off body.
                exchange.sendResponseHeaders(200, 1000);
                exchange.getResponseBody().write(body);
                exchange.getResponseBody().flush();
                exchange.close();
                return;
            }
            // The body is the path itself, so a saved file's contents show which URL it came from.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Frees any handler still waiting on the latch before the server stops.
        release.countDown();
        server.stop(0);
    }

    /** Stores the surahs 001 to 003 of a reciter served here under path, and starts the download of all of them. */
    ServiceController<DownloadService> startDownload(String path) {
        String url = "http://localhost:" + server.getAddress().getPort() + path;
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        for (String number : new String[]{"001", "002", "003"}) {
            // Each surah's URL is the base URL plus its number and .mp3, e.g. /husary/002.mp3,
            // which is the path the server logs.
            realm.copyToRealmOrUpdate(new Surah("h" + number, "S" + number, number, url + "/" + number + ".mp3",
                    number + ".mp3", "Husary", "Hafs", url, null));
        }
        realm.commitTransaction();
        // the system lists the service as running; Ion delivers its results only to a live context
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, DownloadService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        // reciterName Husary and rewaya Hafs select these surahs, and files land in the folder
        // "Husary Hafs". startCommand runs onStartCommand with flags 0 and start id 1.
        return Robolectric.buildService(DownloadService.class,
                new Intent(app, DownloadService.class).putExtra("reciterName", "Husary").putExtra("rewaya", "Hafs"))
                .create().startCommand(0, 1);
    }

    /** Lets the service's downloads and callbacks run until done holds, for at most seconds. */
    static void runUntil(java.util.function.BooleanSupplier done, int seconds) throws InterruptedException {
        // Polls every 50 ms and drains the main looper each time. On timeout it returns quietly
        // and leaves the verdict to the caller's assertions.
        for (long end = System.nanoTime() + seconds * 1_000_000_000L; !done.getAsBoolean() && System.nanoTime() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void downloadAllFetchesEachMissingSurahInTurnAndMarksIt() throws Exception {
        // 001 is already on disk with other content, so the service skips it and leaves its bytes
        // untouched.
        File first = PlayerUtils.getSurahFile("Husary Hafs", "001.mp3");
        first.getParentFile().mkdirs();
        Files.write(first.toPath(), "kept".getBytes(StandardCharsets.UTF_8));
        ServiceController<DownloadService> controller = startDownload("/husary");
        assertTrue(DownloadService.isDownloading);
        // Allows up to 20 seconds for both remaining downloads.
        runUntil(() -> !DownloadService.isDownloading, 20);
        assertFalse(DownloadService.isDownloading);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertEquals(Arrays.asList("/husary/002.mp3", "/husary/003.mp3"), requested); // one at a time, 001 kept
        assertEquals("kept", read(first));
        assertEquals("/husary/003.mp3", read(PlayerUtils.getSurahFile("Husary Hafs", "003.mp3")));
        List<Surah> surahs = Realm.getDefaultInstance().where(Surah.class).equalTo("reciterName", "Husary").findAll();
        // 001 was skipped rather than downloaded, so its flag stays unset; 002 and 003 are marked.
        assertFalse(surahs.get(0).isDownloaded());
        assertTrue(surahs.get(1).isDownloaded() && surahs.get(2).isDownloaded());
        Notification progress = controller.get().notificationBuilder.build();
        // A tap on the progress notification opens NotificationDialog.
        assertEquals(NotificationDialog.class.getName(), shadowOf(progress.contentIntent).getSavedIntent().getComponent().getClassName());

        controller.get().onTaskRemoved(null);
        assertTrue(PlayerUtils.getSurahFile("Husary Hafs", "003.mp3").exists()); // complete files stay
        // with every file on disk, a new start ends at once
        ServiceController<DownloadService> again = startDownload("/husary");
        assertFalse(DownloadService.isDownloading);
        assertTrue(shadowOf(again.get()).isStoppedBySelf());
        again.destroy();
    }

    @Test
    public void failedDownloadIsNotMarkedAndEndsTheService() throws Exception {
        // /broken cuts the body short, so the first download fails.
        ServiceController<DownloadService> controller = startDownload("/broken");
        runUntil(() -> !DownloadService.isDownloading, 20);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // Only 001 was requested: the failure ends the whole run instead of moving on to 002.
        assertEquals(Collections.singletonList("/broken/001.mp3"), requested);
        // No partial file is left on disk.
        assertFalse(PlayerUtils.getSurahFile("Husary Hafs", "001.mp3").exists());
        assertFalse(Realm.getDefaultInstance().where(Surah.class).equalTo("reciterName", "Husary").findAll().get(0).isDownloaded());
    }

    @Test
    public void stopDialogYesStopsTheDownloadAndItsNotificationNoKeepsIt() throws Exception {
        ServiceController<DownloadService> controller = startDownload("/slow");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posted under id 2, the id the check after destroy reads.
        notifications.notify(2, controller.get().notificationBuilder.build());

        // The dialog shows as soon as the activity is set up. The negative button only closes it,
        // and the download held by /slow goes on.
        NotificationDialog no = Robolectric.buildActivity(NotificationDialog.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(no.isFinishing());
        assertTrue(DownloadService.isDownloading);
        assertNull(shadowOf(app).getNextStoppedService());

        // The positive button stops the service and clears the downloading flag.
        NotificationDialog yes = Robolectric.buildActivity(NotificationDialog.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(yes.isFinishing());
        assertFalse(DownloadService.isDownloading);
        assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        controller.destroy();
        // Destroying the service removed notification 2.
        assertNull(shadowOf(notifications).getNotification(2));
        // the running download was cancelled: nothing goes on when the server answers
        release.countDown();
        // Gives a cancelled download two seconds to issue any further request; the log must still
        // hold only the first.
        runUntil(() -> requested.size() > 1, 2);
        assertFalse(DownloadService.isDownloading);
        assertEquals(Collections.singletonList("/slow/001.mp3"), requested);
    }
}
