/*
 * Loads the asset font whose path is the font_name string and writes it into the Typeface static
 * field named by the caller.
 */
package com.devlomi.quransound.Utils;

import android.content.Context;
import android.graphics.Typeface;

import com.devlomi.quransound.R;

import java.lang.reflect.Field;

/**
 * Puts the app's asset font (font_name) in place of one of Typeface's static typefaces, which the
 * theme's typeface then uses across the app.
 */
public class FontUtils {

    public static void setDefaultFont(Context context, String staticTypefaceFieldName) {
        Typeface font = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font_name));
        try {
            // The field is found by name at run time. An unknown name or a refused write is only
            // logged, and the old typeface stays in place.
            Field field = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            field.setAccessible(true);
            // A null target writes the static field.
            field.set(null, font);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
