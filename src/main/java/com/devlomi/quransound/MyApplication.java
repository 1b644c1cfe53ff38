/*
 * Runs once per process, before any activity. It sets the default Realm configuration that
 * MainActivity's getDefaultInstance uses, initialises PlayerUtils with the application context and
 * replaces the SERIF default font. Because of deleteRealmIfMigrationNeeded, the stored database is
 * dropped whenever the schema changes, instead of being migrated.
 */
package com.devlomi.quransound;

import android.app.Application;

import com.devlomi.quransound.Utils.FontUtils;
import com.devlomi.quransound.Utils.PlayerUtils;

import io.realm.Realm;
import io.realm.RealmConfiguration;

public class MyApplication extends Application
{


    @Override
    public void onCreate() {
        super.onCreate();

        //configure realm
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder(getApplicationContext())
                .deleteRealmIfMigrationNeeded()
                .encryptionKey(null)
                .build());

        //init PlayerUtils
        PlayerUtils.init(getApplicationContext());

        //Change the App Font
        FontUtils.setDefaultFont(getApplicationContext(), "SERIF");

    }



}
