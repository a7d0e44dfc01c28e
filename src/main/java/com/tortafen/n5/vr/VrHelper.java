package com.tortafen.n5.vr;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Helps start the VR viewer, a separate app of this package name.
 */
public class VrHelper {

    static final String PACKAGE = "com.tortafen.n5.vr";

    public static boolean isInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the VR app's store page.
     */
    public static void promptInstall(Context context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PACKAGE)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * The intent that launches the VR app in the given mode. Starting it throws
     * ActivityNotFoundException where the app is missing.
     */
    public static Intent createIntent(Context context, int mode) {
        return new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(PACKAGE)
                .putExtra("mode", mode);
    }
}
