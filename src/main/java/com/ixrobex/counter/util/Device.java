/*
 * Static device helpers: one reads the size of the default display through the hosting Activity,
 * and one fires a vibration pulse only when the vibrate preference allows it.
 */
package com.ixrobex.counter.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.Display;

import com.ixrobex.counter.R;

public class Device {

    public static Point getScreenDimensions(final Context context) {
        // The context is cast to Activity, so passing any other kind of Context throws
        // ClassCastException.
        final Display display = ((Activity) context).getWindowManager().getDefaultDisplay();

        final Point size = new Point();
        display.getSize(size);

        return size;
    }

    public static void vibrate(final Context context, int duration) {
        // The vibrate preference defaults to true, so the device vibrates until the user turns it
        // off.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getResources().getString(R.string.pref_key_vibrate), true)) {
            // A duration of 0 means "use the saved duration", which is stored as a string,
            // defaults to "30" and is parsed here; a non-numeric value throws
            // NumberFormatException.
            if(duration == 0) duration = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString(context.getResources().getString(R.string.pref_key_vibrate_duration), "30"));

            final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator.hasVibrator()) {
                vibrator.vibrate(duration);
            }
        }
    }
}
