/*
 * Runs one framework install check at a time and reports its outcome to listeners registered
 * through the binder. checkInstall adds a listener and, when no check is running, starts
 * checkInstallState on a new thread. That method compares the installed package version with the
 * required version from manifest metadata and the install method's available version, then either
 * ends at once through finishInstall or starts the installer activity's prompt. From that prompt
 * the activity calls install, cancel or restartCheck, and every path that ends a check goes
 * through finishInstall, which notifies listeners, broadcasts "finish", resets the state and stops
 * the service.
 */
package tv.zalvetra.console.internal;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.text.format.DateUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FrameworkInstallerService extends Service {
    /**
     * Set by checkInstall and cleared by finishInstall and resetState. While it is true, further
     * checkInstall calls only add listeners.
     */
    private boolean installing = false;
    private final List<IInstallListener> listeners = new ArrayList<>();
    private IInstallMethod installMethod;
    /**
     * Pid of a checkInstall caller from another process. It stays null for a caller in this
     * process and is cleared by finishInstall.
     */
    private Integer callerPid = null;
    private InstallState.InstallStatus installState = InstallState.InstallStatus.UNKNOWN;
    /**
     * The three versions use -1 for unknown. getInstalledVersion also returns -1 when the package
     * is not installed.
     */
    private int installedVersion = -1;
    private int requiredVersion = -1;
    private int availableVersion = -1;

    private InstallerBinder binder;

    public FrameworkInstallerService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        binder = new InstallerBinder();
    }

    @Override
    public void onDestroy() {
        Log.d("FrameworkInstallService", "onDestroy");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it was started and is then
        // killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private void addListener(IInstallListener typedListener) {
        synchronized (listeners) {
            listeners.add(typedListener);
        }
    }

    /**
     * When the recorded caller process is gone, the listeners are skipped and an ACTION_MAIN
     * broadcast goes to this package instead. A RemoteException from one listener does not stop
     * the rest. In both cases the list is emptied and "finish" is broadcast.
     */
    private void notifySuccess(String status) {
        Log.d("FrameworkInstallService", "Notifying success");
        synchronized (listeners) {
            if (!isCallerRunning()) {
                sendMainBroadcast();
            } else {
                for (IInstallListener listener : listeners) {
                    try {
                        Log.d("FrameworkInstallService", "Calling listener success");
                        listener.onSuccess(status);
                    } catch (RemoteException e) {
                        // Ignored
                    }
                }
            }
            listeners.clear();
            sendFinishBroadcast();
        }
    }

    /**
     * Listeners receive code -1 with the state name only while the caller process runs. Unlike
     * success, nothing is broadcast in its place when the caller is gone.
     */
    private void notifyFailure() {
        Log.d("FrameworkInstallService", "Notifying failure");
        synchronized (listeners) {
            if (isCallerRunning()) {
                for (IInstallListener listener : listeners) {
                    try {
                        Log.d("FrameworkInstallService", "Calling listener failure");
                        listener.onFailure(-1, installState.toString(), null);
                    } catch (RemoteException e) {
                        // Ignored
                    }
                }
            }
            listeners.clear();
            sendFinishBroadcast();
        }
    }

    private void sendFinishBroadcast() {
        // setPackage limits the broadcast to receivers in this package, such as the installer
        // activity's finish receiver.
        Intent finish = new Intent("finish");
        finish.setPackage(getPackageName());
        sendBroadcast(finish);
    }

    /**
     * Single exit point of every check. UPDATE_REQUIRED reports failure and then starts the
     * failure screen. Any other state broadcasts INSTALL_SUCCESS and reports success with the
     * state name. Afterwards the state is reset and the service stops, so a new checkInstall can
     * start. It holds the service's monitor throughout, so a checkInstall waits until the check has
     * ended and then starts a new one for its listener.
     */
    public synchronized void finishInstall() {
        Log.d("FrameworkInstallService", "finishInstall(" + installState + ")");

        // Example: cancelling a suggested update leaves state UPDATE_SUGGESTED, which is reported
        // as success with that name. Cancelling a required update reports failure and opens the
        // failure screen.
        if (installState == InstallState.InstallStatus.UPDATE_REQUIRED) {
            notifyFailure();
            showRequiredDialog();
        } else {
            Intent intent = new Intent("tv.zalvetra.action.INSTALL_SUCCESS");
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
            notifySuccess(installState.toString());
        }

        // resetState sets the state to NO_UPDATE_REQUIRED and clears the install method, so the
        // next check creates a new one.
        resetState();
        callerPid = null;
        installing = false;
        Log.d("FrameworkInstallService", "Stopping");
        // stopSelf ends only a started service. A service that clients still bind keeps running
        // until they unbind.
        stopSelf();
    }

    private void checkInstallState() {
        Log.d("FrameworkInstallService", String.format("Bound from pid: %d", Binder.getCallingPid()));
        // Created lazily, once per check, because resetState sets it back to null.
        if (null == installMethod) {
            installMethod = InstallMethodFactory.create(this);
        }

        installedVersion = FrameworkInstallerService.getInstalledVersion(this);
        requiredVersion = getRequiredVersion();
        Log.d("FrameworkInstallService", "Currently installed: " + installedVersion + ", required: " + requiredVersion);

        // Example: required 3 and installed 5 with no nag due ends as NO_UPDATE_REQUIRED without
        // querying the install method. With a nag due and available 7, 5 < 7 gives
        // UPDATE_SUGGESTED and a prompt. Installed -1 with required 1 gives UPDATE_REQUIRED.
        if (requiredVersion <= installedVersion && !isUpdateNagDue()) {
            installState = InstallState.InstallStatus.NO_UPDATE_REQUIRED;
            finishInstall();
        } else if (installMethod.isAvailable()) {
            availableVersion = installMethod.getAvailableVersion();
            Log.d("FrameworkInstallService", "Available: " + availableVersion);
            if (installedVersion < requiredVersion) {
                installState = InstallState.InstallStatus.UPDATE_REQUIRED;
                showUpdatePrompt();
            } else if (installedVersion < availableVersion) {
                installState = InstallState.InstallStatus.UPDATE_SUGGESTED;
                showUpdatePrompt();
            } else {
                Log.d("FrameworkInstallService", String.format("Up to date!  Installed: %d, Available: %d", installedVersion, availableVersion));
                installState = InstallState.InstallStatus.NO_UPDATE_REQUIRED;
                finishInstall();
            }
        } else {
            Log.d("FrameworkInstallService", "Installation method unavailable.");
            // When nothing can be installed, only the version comparison decides: met means
            // success, not met means the failure path.
            if (requiredVersion <= installedVersion) {
                installState = InstallState.InstallStatus.NO_UPDATE_REQUIRED;
            } else {
                installState = InstallState.InstallStatus.UPDATE_REQUIRED;
            }
            finishInstall();
        }
    }

    private void requestInstall() {
        // Requires installMethod, which checkInstallState creates. After resetState it is null
        // until the next check runs.
        installMethod.install(new InstallResultHandler());
    }

    /**
     * The nag interval comes from metadata in days. It defaults to 1 when the value is absent,
     * empty or unparsable, and negatives become 0. The check is due once now reaches the last
     * update time plus that interval. Example: 0 days is always due, and a missing "updated" value
     * (0) with 1 day is due at any current time past one day after the epoch.
     */
    boolean isUpdateNagDue() {
        String nagUserDaysString = ManifestMetaData.get(this, "tv.zalvetra.installer.nagUserDays");
        int nagUserDays = 1;
        try {
            if (null != nagUserDaysString && 0 != nagUserDaysString.length()) {
                nagUserDays = Integer.parseInt(nagUserDaysString);
            }

            if (nagUserDays < 0) {
                nagUserDays = 0;
            }
        } catch (NumberFormatException e) {
            Log.w("FrameworkInstallService", "Unable to parse tv.zalvetra.installer.nagUserDays", e);
        }
        // DAY_IN_MILLIS is a long, so the product is a long. For example, 30 days is 2,592,000,000
        // ms, which exceeds the int range.
        long nagForMillis = nagUserDays * DateUtils.DAY_IN_MILLIS;

        long now = System.currentTimeMillis();
        long lastUpdateTime = 0;

        try {
            // The last update time is read from the shared preferences of the "tv.zalvetra"
            // package. If that package is missing, it stays 0.
            SharedPreferences installedPrefs = createPackageContext("tv.zalvetra", 0)
                    .getSharedPreferences("oe_installed", Context.MODE_WORLD_READABLE);
            if (installedPrefs != null) {
                lastUpdateTime = installedPrefs.getLong("updated", 0);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Ignored
        }

        return now >= lastUpdateTime + nagForMillis;
    }

    private static PackageInfo getInstalledPackageInfo(Context context) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = pm.getPackageInfo("tv.zalvetra", PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            // Ignored
        }
        return info;
    }

    /**
     * Returns the versionCode, or -1 when the package is absent, so any required version of 0 or
     * more counts as unmet for a missing package.
     */
    static int getInstalledVersion(Context context) {
        int versionCode;

        PackageInfo info = getInstalledPackageInfo(context);
        if (info != null) {
            versionCode = info.versionCode;
        } else {
            versionCode = -1;
        }
        return versionCode;
    }

    /**
     * Defaults to 1 when the metadata is absent, empty or unparsable.
     */
    int getRequiredVersion() {
        String requiredVersionString = ManifestMetaData.get(this, "tv.zalvetra.installer.requiredVersion");
        int requiredVersion = 1;
        if (null != requiredVersionString && requiredVersionString.length() > 0) {
            try {
                requiredVersion = Integer.parseInt(requiredVersionString);
            } catch (NumberFormatException e) {
                Log.w("FrameworkInstallService", "Unable to parse required version", e);
            }
        }

        return requiredVersion;
    }

    public void cancelInstall() {
        finishInstall();
    }

    /**
     * Listeners and callerPid are left untouched, so waiting listeners still get the next outcome.
     */
    public void resetState() {
        Log.d("FrameworkInstallService", "doReset");

        installing = false;
        installState = InstallState.InstallStatus.NO_UPDATE_REQUIRED;
        installMethod = null;
        installedVersion = requiredVersion = availableVersion = -1;
    }

    /**
     * Runs the check on the calling thread and, unlike checkInstall, does not set installing.
     */
    public void restartCheck() {
        resetState();
        checkInstallState();
    }

    private void showRequiredDialog() {
        Log.d("FrameworkInstallService", "displayRequiredDialog(" + installState + ")");

        // CLEAR_TASK with NEW_TASK replaces any task already holding the activity, and
        // TASK_ON_HOME places the new task above the home screen.
        Intent intent = new Intent(this, FrameworkInstallerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_NO_USER_ACTION
                | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_TASK_ON_HOME);

        // State 4 selects the activity's failure prompt. is_update is true when the package is
        // installed at all.
        intent.putExtra("display_state", 4);
        intent.putExtra("is_required", true);
        intent.putExtra("is_update", getInstalledVersion(this) != -1);

        startActivity(intent);
    }

    private void showUpdatePrompt() {
        Log.d("FrameworkInstallService", "promptUserForInstall(" + installState + ")");

        Intent intent = new Intent(this, FrameworkInstallerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_NO_USER_ACTION);

        intent.putExtra("display_state", 1);
        // Example: required 3 and available 5 give true. Required 5 and available 5 give false.
        intent.putExtra("is_required", (requiredVersion < availableVersion));
        intent.putExtra("is_update", getInstalledVersion(this) != -1);

        startActivity(intent);
    }

    /**
     * True when a running app process has the pid recorded by checkInstall, or this process's
     * pid when none was recorded (a caller in this process).
     */
    private boolean isCallerRunning() {
        ActivityManager activityManager =
                (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos =
                activityManager.getRunningAppProcesses();
        // Compares each running process pid with the recorded caller pid, or with this process's
        // pid when none was recorded.
        for (ActivityManager.RunningAppProcessInfo info : procInfos) {
            if (info.pid == (callerPid != null ? callerPid : Process.myPid())) {
                return true;
            }
        }

        return false;
    }

    private void sendMainBroadcast() {
        Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        mainIntent.setPackage(getPackageName());
        sendBroadcast(mainIntent);
    }

    /**
     * Only a true result or an error ends the check. A false result leaves the state and listeners
     * waiting.
     */
    private class InstallResultHandler implements IInstallResultListener {

        @Override
        public void onResult(boolean didInstall) {
            if (didInstall) {
                finishInstall();
            }
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            finishInstall();
        }
    }

    /**
     * Only checkInstall takes the service monitor. install, reset, restartCheck and cancel forward
     * directly to the service methods.
     */
    private class InstallerBinder extends IInstallerService.InstallerServiceStub {
        @Override
        public void checkInstall(IInstallListener listener) {
            // The listener is registered before the in-progress test, so a caller that joins a
            // running check still receives that check's result. The monitor is the service's, the
            // one finishInstall holds while it notifies and resets.
            synchronized (FrameworkInstallerService.this) {
                addListener(listener);
                if (installing) {
                    Log.d("FrameworkInstallService", "Check already in progress");
                    return;
                }
                // A caller in this process leaves callerPid null, so isCallerRunning tests this
                // process instead.
                if (Binder.getCallingPid() != Process.myPid()) {
                    callerPid = Binder.getCallingPid();
                }
                installing = true;
                // The check runs off the binder thread. installing stays true until
                // finishInstall, so later calls only add listeners.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        checkInstallState();
                    }
                }).start();
            }
        }

        @Override
        public void install() {
            requestInstall();
        }

        @Override
        public void reset() {
            resetState();
        }

        @Override
        public void restartCheck() {
            FrameworkInstallerService.this.restartCheck();
        }

        @Override
        public void cancel() {
            cancelInstall();
        }
    }
}
