/*
 * Shows a reciter's surahs in a RecyclerView. Each row can be played, liked, downloaded or
 * deleted, and added to a playlist. A download first asks for storage permission through Gota,
 * then enqueues a DownloadManager request into a folder named from the reciter and rewaya. A
 * BroadcastReceiver registered on that click matches the completion id against the holder's
 * downloadId and marks the surah downloaded in Realm. Deleting asks for confirmation, clears the
 * flag in Realm and deletes the file once permission is granted. Tapping a row swaps in a
 * SurahPlayerFragment, stores the index, reciter and rewaya in PlayerUtils, and posts events for
 * the player panel.
 */
package com.devlomi.quransound.adapter;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.devlomi.quransound.R;
import com.devlomi.quransound.Utils.PlayerUtils;
import com.devlomi.quransound.events.CountHolder;
import com.devlomi.quransound.events.NoopModel;
import com.devlomi.quransound.events.ShowPanelEvent;
import com.devlomi.quransound.events.SlidingBarEvent;
import com.devlomi.quransound.model.Surah;
import com.devlomi.quransound.player.SurahPlayerFragment;
import com.like.LikeButton;
import com.like.OnLikeListener;

import io.realm.Realm;

import net.alhazmy13.gota.Gota;
import net.alhazmy13.gota.GotaResponse;

import java.io.File;
import java.util.List;

public class SurahAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Indexed by adapter position. The row tap and playlist callbacks pass that position on as the
     * surah's index.
     */
    List<Surah> surahs;
    /**
     * Must be an Activity for the player fragment transaction. It also registers and unregisters
     * the download receivers.
     */
    Context context;
    /**
     * One Realm instance for every like, unlike and download flag write. It is used from UI
     * callbacks on the thread that built the adapter.
     */
    Realm realm;


    public SurahAdapter(List<Surah> surahs, Context context) {
        this.surahs = surahs;
        this.context = context;
        realm = Realm.getDefaultInstance();



    }

    @Override
    public int getItemCount() {
        return surahs.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // This cast holds because onCreateViewHolder only ever creates SurahViewHolder.
        final SurahViewHolder view = (SurahViewHolder) holder;
        final Surah surah = surahs.get(position);

        //setting up the data
        view.surahName.setText(surah.getSurahName());
        view.surahNumber.setText(surah.getSurahNumber());

        //setting up download and like button states
        view.downloadButton.setBackgroundResource(R.drawable.ic_file_download);
        // The download icon and like state are reset first so a recycled holder keeps nothing from
        // its previous surah. The lines after apply this surah's values.
        view.likeButton.setLiked(false);

        // A downloaded surah shows the clear icon. The click handler reads the same flag to choose
        // delete over download.
        if (surah.isDownloaded()) {
            view.downloadButton.setBackgroundResource(R.drawable.ic_clear);

        }
        view.likeButton.setLiked(surah.isLiked());



        view.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The folder name joins reciter and rewaya with one space, so reciter "R" and
                // rewaya "W" give "R W". The same name is used for the delete path and the
                // download destination.
                final String folderName = surah.getReciterName() + " " + surah.getRewaya();
                // Resolved at click time and captured by both the delete callback and the
                // receiver, which checks that it exists.
                final File file = PlayerUtils.getSurahFile(folderName, surah.getFileName());

                if (surah.isDownloaded()) {

                    //show alert dialog to confirm if user wants to delete the surah
                    AlertDialog.Builder deleteSurahDialog = new AlertDialog.Builder(context);
                    deleteSurahDialog.setTitle(R.string.confirmation_dialog_title);
                    deleteSurahDialog.setMessage(R.string.delete_surah_alert_dialog);
                    deleteSurahDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    deleteSurahDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The flag is cleared before the permission request, so it does not
                            // depend on whether the file is later deleted.
                            realm.beginTransaction();
                            surah.setDownloaded(false);
                            realm.commitTransaction();

                            //request storage permissions first then after it granted, delete the file
                            //using Gota library
                            new Gota(context)
                                    .check(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new Gota.OnRequestPermissionsBack() {
                                        @Override
                                        public void onRequestBack(GotaResponse result) {
                                            // The file is deleted only when every permission is
                                            // granted and the file is present. A missing file
                                            // shows the delete_error toast instead.
                                            if (result.isAllGranted()) {
                                                if (file.exists()) {
                                                    file.delete();
                                                } else {
                                                    Toast.makeText(context, R.string.delete_error, Toast.LENGTH_SHORT).show();
                                                }
                                            }

                                            // Checked separately from isAllGranted, so a denial
                                            // only shows the permission toast and deletes nothing.
                                            if (result.isAnyDenied()) {
                                                Toast.makeText(context, R.string.no_permissions_toast, Toast.LENGTH_SHORT).show();
                                            }


                                        }
                                    });

                            //when updating realm, we need to update the adapter again
                            notifyDataSetChanged();
                        }
                    });
                    deleteSurahDialog.show();

                } else {

                    // The button stays disabled until the receiver below sees the completion for
                    // this holder's download id, or the permission is denied.
                    view.downloadButton.setEnabled(false);
                    // The permission request is asynchronous, so the holder's downloadId is set
                    // only later, inside the grant callback.
                    view.startDownload(surah.getUrl(), folderName, surah.getFileName());

                    // Notification clicks are also caught, so the receiver can open the system
                    // downloads screen.
                    IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                    filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
                    // A new receiver is registered on each download click, and unregisters
                    // itself on its download's completion. It tells downloads apart only by the
                    // holder's downloadId, which stays 0 until the enqueue in startDownload runs.
                    BroadcastReceiver receiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            // -1 is the fallback when the broadcast carries no id. The holder's
                            // downloadId holds whatever enqueue returned.
                            long reference = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                            // The surah is marked downloaded only if the finished id is this
                            // holder's and the file now exists at the path from
                            // PlayerUtils.getSurahFile.
                            if (view.downloadId == reference && file.exists()) {

                                view.downloadButton.setBackgroundResource(R.drawable.ic_clear);
                                view.downloadButton.setEnabled(true);

                                //update in realm
                                realm.beginTransaction();
                                surah.setDownloaded(true);
                                realm.copyToRealmOrUpdate(surah);
                                realm.commitTransaction();

                            }
                            // A completion with no file is a failed download: the button works
                            // again either way.
                            if (view.downloadId == reference) {
                                view.downloadButton.setEnabled(true);
                                // After its own completion the receiver unregisters, so each
                                // receiver handles one download.
                                SurahAdapter.this.context.unregisterReceiver(this);
                            }
                            // A notification click on any download opens the system downloads
                            // list. FLAG_ACTIVITY_NEW_TASK is set because the receiver's context
                            // parameter need not be an Activity.
                            if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(intent.getAction())) {

                                Intent i = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(i);

                            }

                        }
                    };

                    context.registerReceiver(receiver, filter);


                }


            }
        });

        view.rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String reciterName = surah.getReciterName();
                String rewaya = surah.getRewaya();


                SurahPlayerFragment surahPlayerFragment = new SurahPlayerFragment();
                Bundle args = new Bundle();
                args.putInt("count", position);
                Log.d("appdev", "pos is " + position);
                args.putString("reciterName", reciterName);
                args.putString("rewaya", rewaya);
                args.putString("reciterImg", surah.getReciterImg());
                args.putBoolean("isFromFragment", true);
                FragmentManager fragmentManager = ((Activity) context).getFragmentManager();
                surahPlayerFragment.setArguments(args);
                // Replaces surah_player_container with no back stack entry, unlike the reciter
                // list's fragment change.
                fragmentManager.beginTransaction().replace(R.id.surah_player_container, surahPlayerFragment).commit();
                // The index, reciter name and rewaya are stored in PlayerUtils before any of the
                // events below are posted.
                PlayerUtils.saveCurrentIndex(position);
                PlayerUtils.setReciterName(reciterName);
                PlayerUtils.setRewaya(rewaya);

                // Events go out in this order: ShowPanelEvent, then SlidingBarEvent with the
                // position, then NoopModel 100 ms later on the main thread.
                org.greenrobot.eventbus.EventBus.getDefault().post(new ShowPanelEvent());

                // Carries the surah name, reciter name, reciter image and the list position.
                org.greenrobot.eventbus.EventBus.getDefault().post(new SlidingBarEvent(surah.getSurahName(), surah.getReciterName(), surah.getReciterImg(), position));

                //post the event after a short delay
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main thread through the Handler 100 ms after the first two
                        // events.
                        org.greenrobot.eventbus.EventBus.getDefault().post(new NoopModel());

                    }
                }, 100);


            }
        });


        // when user clicks on the star button
        view.likeButton.setOnLikeListener(new OnLikeListener() {
            @Override
            public void liked(LikeButton likeButton) {
                realm.beginTransaction();
                surah.setLiked(true);
                // Inserts or updates the stored surah by its primary key, so the like survives a
                // reload.
                realm.copyToRealmOrUpdate(surah);
                realm.commitTransaction();


            }

            @Override
            public void unLiked(LikeButton likeButton) {
                realm.beginTransaction();
                surah.setLiked(false);
                realm.copyToRealmOrUpdate(surah);
                realm.commitTransaction();
                // Only unliking redraws the whole list. Liking leaves the other rows as they are.
                notifyDataSetChanged();
            }
        });


        //user clicks on add song to playlist button
        view.addToPlaylistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the adapter position is sent. The subscriber decides which surah it means.
                org.greenrobot.eventbus.EventBus.getDefault().post(new CountHolder(position));

            }
        });








    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent without attaching, so surah_row's layout parameters apply.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.surah_row, parent, false);
        return new SurahViewHolder(view);
    }

    /**
     * Besides caching the row views, each holder owns its download id and manager, so the receiver
     * can tell its download apart.
     */
    class SurahViewHolder extends RecyclerView.ViewHolder {
        TextView surahName;
        TextView surahNumber;
        Button downloadButton;
        LinearLayout rowLayout;
        LikeButton likeButton;

        ImageButton addToPlaylistButton;

        //used by the broadcast receiver to check which download has finished
        long downloadId;

        /**
         * Obtained only inside the permission-grant callback in startDownload. It stays null until
         * then.
         */
        DownloadManager downloadManager;


        public SurahViewHolder(View itemView) {
            super(itemView);
            surahName = (TextView) itemView.findViewById(R.id.surah_name);
            surahNumber = (TextView) itemView.findViewById(R.id.surah_num_text);
            downloadButton = (Button) itemView.findViewById(R.id.download_btn);
            rowLayout = (LinearLayout) itemView.findViewById(R.id.surah_row_linear_layout);
            likeButton = (LikeButton) itemView.findViewById(R.id.star_button_surah);
            addToPlaylistButton = (ImageButton) itemView.findViewById(R.id.add_to_playlist_btn_holder);


        }


        //creating a download manager to download the file
        public void startDownload(final String url, final String folderName, final String fileName) {
            //request storage permissions first then after it granted, download the file
            //using Gota library
            new Gota(context)
                    .check(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new Gota.OnRequestPermissionsBack() {
                        @Override
                        public void onRequestBack(GotaResponse result) {
                            // On grant, the reciter folder is created if needed and the request is
                            // enqueued.
                            if (result.isAllGranted()) {
                                File folder = PlayerUtils.getReciterFolder(folderName);
                                if (!folder.exists()) {
                                    folder.mkdirs();
                                }

                                downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                                //downloading file from URL
                                Uri audioUri = Uri.parse(url);
                                DownloadManager.Request downloadRequest = new DownloadManager.Request(audioUri);


                                // Both mobile and Wi-Fi are allowed. The destination is the
                                // download path plus the folder name, with the file name as the
                                // notification title.
                                downloadRequest.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI)
                                        .setTitle(fileName) // Title of the Download Notification
                                        .setDestinationInExternalPublicDir(PlayerUtils.getDownloadPath()+folderName, fileName);
                                // The id returned by enqueue is kept on the holder, and the
                                // receiver compares it with each completion's id.
                                downloadId = downloadManager.enqueue(downloadRequest);
                            }
                            // A denial re-enables the button, because no completion broadcast will
                            // come to do it.
                            if (result.isAnyDenied()) {
                                downloadButton.setEnabled(true);
                                Toast.makeText(context, R.string.no_permissions_toast, Toast.LENGTH_SHORT).show();
                            }


                        }
                    });
        }


    }


}
