/*
 * Builds the about screen from the about_text format string, filled with the app name and the
 * installed versionName read from the package manager.
 */
package com.devlomi.quransound.player;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.devlomi.quransound.R;

/**
 * The app's name, version and a short text.
 */
public class AboutFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String version;
        try {
            version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Looking up the app's own package is not expected to fail, so the checked exception
            // becomes an unchecked one.
            throw new IllegalStateException(e);
        }
        // The layout's root is cast straight to TextView, so it must be one.
        TextView about = (TextView) inflater.inflate(R.layout.fragment_about, container, false);
        about.setText(getString(R.string.about_text, getString(R.string.app_name), version));
        return about;
    }
}
