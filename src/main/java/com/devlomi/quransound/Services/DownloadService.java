package com.devlomi.quransound.Services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.devlomi.quransound.Activities.NotificationDialog;
import com.devlomi.quransound.R;
import com.devlomi.quransound.Utils.PlayerUtils;
import com.devlomi.quransound.model.Surah;

import io.realm.Realm;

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
     * list's last surah is on disk or a download fails.
     */
    public static boolean isDownloading = false;

    File downloadFile;

    List<Surah> reciters;


    NotificationCompat.Builder notificationBuilder;
    NotificationManager notificationManager;
    Realm realm;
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
        // A download still running is cancelled, so its callback starts no further download.
        Ion.getDefault(this).cancelAll(this);

        // Id 2 is the download progress notification. MusicService uses id 1. It is posted only
        // once a download starts.
        if (notificationManager != null) notificationManager.cancel(2);
        realm.close();


    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String reciterName = intent.getStringExtra("reciterName");
        String rewaya = intent.getStringExtra("rewaya");
        if (realm == null) realm = Realm.getDefaultInstance();
        reciters = realm.where(Surah.class).equalTo("reciterName", reciterName).equalTo("rewaya", rewaya).findAll();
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
                notificationBuilder = new NotificationCompat.Builder(this);
                notificationBuilder.setSmallIcon(R.drawable.ic_stat_noti)
                        .setOngoing(true)
                        .setContentIntent(contentIntent)
                        .setContentTitle(surah.getSurahName());


                Ion
                        .with(this)
                        .load(remoteURL)
                        .progress(new ProgressCallback() {
                            @Override
                            public void onProgress(final long done, final long total) {


                                // refresh the notification at most about every 500 ms
                                if (progressDelay > 500) {


                                    new Handler(Looper.getMainLooper())
                                            .post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    notificationBuilder.setProgress((int) total, (int) done, false);
                                                    notificationManager.notify(2, notificationBuilder.build());
                                                    notificationBuilder.setContentText(done + " / " + total);
                                                    lastProgressTime = System.currentTimeMillis();

                                                    progressDelay = 0;
                                                }
                                            });


                                } else {
                                    progressDelay = new Date().getTime() - lastProgressTime;
                                }


                            }
                        })
                        .write(downloadFile)
                        .setCallback(new FutureCallback<File>() {
                            @Override
                            public void onCompleted(Exception e, File file) {
                                // A failed download is not marked, and ends the service. Its partial
                                // file goes, or a later pass would take it as downloaded.
                                if (e != null) {
                                    downloadFile.delete();
                                    notificationManager.cancel(2);
                                    isDownloading = false;
                                    stopSelf();
                                    return;
                                }

                                realm.beginTransaction();
                                surah.setDownloaded(true);
                                realm.copyToRealmOrUpdate(surah);
                                realm.commitTransaction();
                                notificationManager.cancel(2);

                                // Starts the next pass from the top. Surahs already on disk fall
                                // through the loop until the next missing file.
                                downloadSongs();

                                // Finishing the list's last entry also stops the service, matched
                                // by file name. For example, with 114 surahs, finishing the 114th
                                // clears isDownloading and calls stopSelf.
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
            // every file is on disk, so nothing is left to download
            if (i == reciters.size() - 1) {
                isDownloading = false;
                stopSelf();
            }
        }


    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Deletes the file of the running download. File existence is the only "downloaded" check,
        // so a partial file would be skipped later.
        if (isDownloading) downloadFile.delete();

    }

}
