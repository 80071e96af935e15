/*
 * Checks for the framework package by asking the package manager for its info: a successful lookup
 * means installed, and NameNotFoundException means not installed.
 */
package tv.zalvetra.console.api;

import android.content.Context;
import android.content.pm.PackageManager;

public class OuyaFacade {
    /** True when the framework package tv.zalvetra is installed. */
    public static boolean isOuyaFrameworkInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo("tv.zalvetra", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
