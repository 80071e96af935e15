package tv.zalvetra.console.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Reads the application's manifest meta-data.
 */
public class ManifestMetaData {
    /** The value as a String (numbers too), or null when the key is absent. */
    public static String get(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data at all.
            Object value = info.metaData != null ? info.metaData.get(key) : null;
            // Non-String values are converted with toString; an integer 7, for example, comes back
            // as "7".
            return value != null ? value.toString() : null;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package is treated the same as an absent key.
            return null;
        }
    }
}
