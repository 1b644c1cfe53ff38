/*
 * Starts MainActivity and finishes itself at once, so it never stays in the back stack; the
 * no-title request only affects this short-lived window.
 */
package com.devlomi.quransound.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

public class SplashScreen extends Activity
{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        startActivity(new Intent(SplashScreen.this,MainActivity.class));
        finish();
    }
}
