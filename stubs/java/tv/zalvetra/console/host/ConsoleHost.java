// Stand-in for the console itself under Robolectric: the system side that a game runs on. It
// installs or removes the stand-in framework package, registers services for bindService the way
// the system would find them, declares a game's launcher meta-data and application meta-data, and
// runs the main looper while the library's worker threads finish. It is no part of the library.
package tv.zalvetra.console.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import tv.zalvetra.console.internal.MainWrapperActivity;

public class ConsoleHost {
    public static final String FRAMEWORK_PACKAGE = "tv.zalvetra";

    public final Application app = RuntimeEnvironment.getApplication();

    public ConsoleHost() {
        // As on a device: unbindService does not call the connection's onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /** Installs the stand-in framework package with this versionCode, last updated at updatedAt. */
    public void installFramework(int versionCode, long updatedAt) throws PackageManager.NameNotFoundException {
        PackageInfo info = new PackageInfo();
        info.packageName = FRAMEWORK_PACKAGE;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = FRAMEWORK_PACKAGE;
        info.applicationInfo.dataDir = new File(app.getDataDir().getParentFile(), FRAMEWORK_PACKAGE).getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
        app.createPackageContext(FRAMEWORK_PACKAGE, 0)
                .getSharedPreferences("oe_installed", Context.MODE_PRIVATE)
                .edit().putLong("updated", updatedAt).commit();
    }

    /** Creates the service and has bindService hand out its binder for packageName/service. */
    public <T extends Service> T registerService(String packageName, Class<T> service) {
        T instance = Robolectric.setupService(service);
        Intent intent = new Intent().setClassName(packageName, service.getName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(packageName, service.getName()), instance.onBind(intent));
        return instance;
    }

    /** Makes bindService answer false for packageName/className, as for a missing service. */
    public void removeService(String packageName, String className) {
        shadowOf(app).declareComponentUnbindable(new ComponentName(packageName, className));
    }

    /** Declares MainWrapperActivity as the game's launcher wrapping this activity class name. */
    public void declareLauncher(String wrappedClass) {
        ActivityInfo info = new ActivityInfo();
        info.name = MainWrapperActivity.class.getName();
        info.packageName = app.getPackageName();
        info.metaData = new Bundle();
        info.metaData.putString("ouya-wrapped-class", wrappedClass);
        shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
    }

    /** Sets the game's application meta-data, as its manifest would. */
    public void putMetaData(String key, String value) {
        ApplicationInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        info.metaData.putString(key, value);
    }

    /** Runs the main looper until done holds, for at most five seconds; false on time-out. */
    public boolean runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }
}
