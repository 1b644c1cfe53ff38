// Stand-in for the Gota permission helper (net.alhazmy13.gota), which no registry here serves.
// It asks for the permissions that are not granted yet where the context is an Activity, and
// reports to the listener the grant state that the context has now.
package net.alhazmy13.gota;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class Gota {

    public interface OnRequestPermissionsBack {
        void onRequestBack(GotaResponse result);
    }

    private final Context context;

    public Gota(Context context) {
        this.context = context;
    }

    public void check(String[] permissions, OnRequestPermissionsBack listener) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        if (!denied.isEmpty() && context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context, denied.toArray(new String[0]), 1);
        }
        listener.onRequestBack(new GotaResponse(denied.isEmpty()));
    }
}
