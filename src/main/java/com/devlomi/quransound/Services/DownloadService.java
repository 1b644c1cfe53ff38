package com.devlomi.quransound.Services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.b.aj;

import com.d.a.b.f;
import com.d.b.h;
import com.d.b.r;
import com.devlomi.quransound.Activities.NotificationDialog;
import com.devlomi.quransound.R;
import com.devlomi.quransound.Utils.PlayerUtils;
import com.devlomi.quransound.model.Surah;

import io.realm.k;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * Downloads each surah of one reciter and rewaya that has no local file, one at a time. Each
 * finished download starts a new pass over the list.
 */
public class DownloadService extends Service {
    /**
     * Static, so other components can read it. It is set when a pass starts and cleared when the
     * list's last surah finishes.
     */
    public static boolean isDownloading = false;

    File downloadFile;

    List<Surah> reciters;


    aj.d notificationBuilder;
    NotificationManager notificationManager;
    k realm;
    /**
     * Milliseconds since the progress notification was last refreshed. It is measured on each
     * progress callback and set back to 0 after a refresh.
     */
    long progressDelay = 0;
    long lastProgressTime;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Id 2 is the download progress notification. MusicService uses id 1.
        notificationManager.cancel(2);


    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String reciterName = intent.getStringExtra("reciterName");
        String rewaya = intent.getStringExtra("rewaya");
        realm = k.l();
        reciters = realm.b(Surah.class).a("reciterName", reciterName).a("rewaya", rewaya).a();
        downloadSongs();
        // Redelivery lets a restarted service read reciterName and rewaya again from the same
        // intent.
        return Service.START_REDELIVER_INTENT;
    }


    public void downloadSongs() {

        Intent notifyIntent = new Intent(this, NotificationDialog.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notifyIntent, 0);
        isDownloading = true;

        for (int i = 0; i < reciters.size(); i++) {
            Surah surah = reciters.get(i);
            String dataSource = surah.getReciterName() + " " + surah.getRewaya();
            downloadFile = PlayerUtils.getSurahFile(dataSource, surah.getFileName());
            final File fileDir = PlayerUtils.getReciterFolder(dataSource);
            String remoteURL = surah.getUrl();

            if (!fileDir.exists()) {
                fileDir.mkdirs();
            }


            // Existing files are skipped, so each pass resumes at the first surah whose file is
            // missing.
            if (!downloadFile.exists()) {

                notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationBuilder = new aj.d(this);
                notificationBuilder.a(R.drawable.ic_stat_noti)
                        .b(true)
                        .a(contentIntent)
                        .a(surah.getSurahName());


                h
                        .a(this)
                        .b(remoteURL)
                        .b(new r() {
                            @Override
                            public void a(final long done, final long total) {


                                // refresh the notification at most about every 500 ms
                                if (progressDelay > 500) {


                                    new Handler(Looper.getMainLooper())
                                            .post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    notificationBuilder.a((int) total, (int) done, false);
                                                    notificationManager.notify(2, notificationBuilder.a());
                                                    notificationBuilder.b(done + " / " + total);
                                                    lastProgressTime = System.currentTimeMillis();

                                                    progressDelay = 0;
                                                }
                                            });


                                } else {
                                    progressDelay = new Date().getTime() - lastProgressTime;
                                }


                            }
                        })
                        .b(downloadFile)
                        .a(new f<File>() {
                            @Override
                            public void a(Exception e, File file) {

                                realm.c();
                                surah.setDownloaded(true);
                                realm.b(surah);
                                realm.d();
                                notificationManager.cancel(2);

                                // Starts the next pass from the top. Surahs already on disk fall
                                // through the loop until the next missing file.
                                downloadSongs();

                                // Only the list's last entry stops the service, matched by file
                                // name. For example, with 114 surahs, finishing the 114th clears
                                // isDownloading and calls stopSelf.
                                if (surah.getFileName().equals(reciters.get(reciters.size() - 1).getFileName())) {
                                    isDownloading = false;
                                    stopSelf();

                                }


                            }
                        });
            }
            // only one download runs at a time; the next one starts when it completes
            if (!downloadFile.exists()) {
                break;
            }
        }


    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Deletes the file of the current pass. File existence is the only "downloaded" check, so
        // a kept file would be skipped later.
        downloadFile.delete();

    }

}
