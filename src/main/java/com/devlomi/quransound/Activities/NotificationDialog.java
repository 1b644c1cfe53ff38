/*
 * Shows a confirmation dialog asking whether to stop the running download, without a content view
 * of its own. Yes clears DownloadService.isDownloading and stops the service before finishing; No
 * just finishes. Both buttons close the activity, so it lasts only as long as the dialog.
 */
package com.devlomi.quransound.Activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.devlomi.quransound.R;
import com.devlomi.quransound.Services.DownloadService;

public class NotificationDialog extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new AlertDialog.Builder(NotificationDialog.this)
                .setTitle(R.string.confirmation_dialog_title)
                .setMessage(R.string.stop_download_dialog)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cleared before stopService, so the static flag already reads false when
                        // the service is stopped.
                        DownloadService.isDownloading = false;
                       Intent i= new Intent(NotificationDialog.this, DownloadService.class);
                        stopService(i);
                        finish();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();




    }
}
