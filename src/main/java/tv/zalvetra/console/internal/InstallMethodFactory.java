package tv.zalvetra.console.internal;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import tv.zalvetra.console.internal.util.StreamUtils;

/**
 * Creates the install method: the framework APK that the game ships in its assets.
 */
public class InstallMethodFactory {
    /** Name of the framework APK in the game's assets. */
    public static final String FRAMEWORK_ASSET = "zalvetra-framework.apk";

    public static IInstallMethod create(Context context) {
        // A new method is made for each call, so each check gets its own cached copy of the APK.
        return new BundledApkInstallMethod(context);
    }

    private static class BundledApkInstallMethod implements IInstallMethod {
        private final Context context;
        /** The copy made for this check; the service makes a new method for each check. */
        private File apk;

        BundledApkInstallMethod(Context context) {
            this.context = context;
        }

        @Override
        public boolean isAvailable() {
            try {
                // Opening the asset and closing it at once only tests that it exists. An
                // IOException means it is missing.
                context.getAssets().open(FRAMEWORK_ASSET).close();
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        public int getAvailableVersion() {
            try {
                // Parses the copied file, not the asset. If the copy fails, or
                // getPackageArchiveInfo cannot parse it and returns null, the result is -1.
                PackageInfo info = context.getPackageManager()
                        .getPackageArchiveInfo(copyApk().getPath(), 0);
                return info != null ? info.versionCode : -1;
            } catch (IOException e) {
                return -1;
            }
        }

        /**
         * Hands the APK to the system installer. The outcome reaches the service when the user
         * comes back and the check restarts, so the result here is always "not installed yet".
         */
        @Override
        public void install(IInstallResultListener listener) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(copyApk()), "application/vnd.android.package-archive");
                // Starting an activity from a non-Activity context requires
                // FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                listener.onResult(false);
            } catch (IOException | ActivityNotFoundException e) {
                // A failed copy and a missing installer activity both report -1 with the exception
                // text.
                listener.onError(-1, e.toString());
            }
        }

        /**
         * Copies the asset into this app's files, readable by the system installer, once: the
         * version check and the install share the copy.
         */
        private File copyApk() throws IOException {
            // Only a successful copy is cached. After a failure, apk stays null and the next call
            // copies again.
            if (apk != null) {
                return apk;
            }
            InputStream in = null;
            OutputStream out = null;
            try {
                in = context.getAssets().open(FRAMEWORK_ASSET);
                // The file is written private and then made world-readable, so the system
                // installer's process can open it.
                out = context.openFileOutput(FRAMEWORK_ASSET, Context.MODE_PRIVATE);
                // The whole APK is read into memory before it is written out.
                out.write(StreamUtils.readBytes(in));
            } finally {
                StreamUtils.closeQuietly(in);
                StreamUtils.closeQuietly(out);
            }
            File copy = context.getFileStreamPath(FRAMEWORK_ASSET);
            // ownerOnly false grants read permission to every user, not just this app.
            copy.setReadable(true, false);
            apk = copy;
            return apk;
        }
    }
}
