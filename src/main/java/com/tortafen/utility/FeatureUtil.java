/*
 * Reads boolean switches from the default shared preferences on every call, so a change applies
 * from the next call.
 */
package com.tortafen.utility;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Feature switches, read from the app's default shared preferences.
 */
public class FeatureUtil {

    public static boolean isVrGestureEnabled(Context context) {
        // An unset key counts as on.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("vr_gesture", true);
    }

    public static class FeatureGate {

        public static boolean isEnabled(Context context) {
            // An unset key counts as off.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("feature_gate", false);
        }
    }
}
