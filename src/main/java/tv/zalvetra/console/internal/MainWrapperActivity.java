/*
 * Reads the real activity's class name from its own manifest metadata and runs the framework
 * install check before starting it. On an accepted result, bindIapThenLaunch binds the IAP service
 * once, unbinds it, starts the wrapped activity with a copy of this activity's launch intent and
 * then finishes. wrapInProgress stops repeated onResume calls from starting another check while
 * one is running.
 */
package tv.zalvetra.console.internal;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import tv.zalvetra.console.api.CancelIgnoringOuyaResponseListener;

public class MainWrapperActivity extends Activity {
    /**
     * Set when a wrap starts and cleared by either check callback, so a resume during a check does
     * nothing.
     */
    private boolean wrapInProgress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!wrapInProgress) {
            wrapInProgress = true;
            Log.d("MainWrapperActivity", "Wrapping class...");

            String className = null;
            PackageManager packageManager = getPackageManager();
            ActivityInfo info;
            try {
                info = packageManager.getActivityInfo(getComponentName(),
                        PackageManager.GET_META_DATA);
                if (info.metaData == null) {
                    Log.w("MainWrapperActivity", "metaData is null. Unable to get meta data for wrapped activity");
                } else {
                    className = info.metaData.getString("ouya-wrapped-class");
                }

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (null == className) {
                Log.e("MainWrapperActivity", "Unable to determine wrapped class.");
                finish();
                return;
            } else {
                // Example with package com.example.game: ".Main" and "Main" both become
                // "com.example.game.Main", and "com.example.game.Main" stays as it is. A name from
                // another package gets the prefix added as well.
                if (className.startsWith(".")) {
                    className = getPackageName() + className;
                } else if (!className.startsWith(getPackageName())) {
                    className = String.format("%s.%s", getPackageName(), className);
                }
            }

            // Data, type, flags, extras and action are copied. The component is replaced by the
            // wrapped class, and categories are not carried over.
            Intent origIntent = getIntent();
            final Intent wrappedIntent = new Intent();
            wrappedIntent.setDataAndType(origIntent.getData(), origIntent.getType());
            wrappedIntent.setFlags(origIntent.getFlags());
            if (origIntent.getExtras() != null) {
                wrappedIntent.putExtras(origIntent.getExtras());
            }
            wrappedIntent.setAction(origIntent.getAction());
            wrappedIntent.setClassName(this, className);
            wrappedIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK);

            // With FORWARD_RESULT, a caller waiting for a result gets it from the wrapped activity
            // instead of this one. A new task would cancel that result at once, so the wrapped
            // activity then starts without NEW_TASK.
            if (getCallingActivity() != null) {
                wrappedIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                wrappedIntent.setFlags(wrappedIntent.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            InstallState.check(this, new CancelIgnoringOuyaResponseListener<String>() {
                @Override
                public void onSuccess(String installerResult) {
                    wrapInProgress = false;
                    Log.d("MainWrapperActivity", "Installer result: " + installerResult);
                    // Only these two state names launch the game. Any other string finishes. A
                    // required update that was not met arrives through onFailure instead.
                    if (installerResult.equals(InstallState.InstallStatus.NO_UPDATE_REQUIRED.name()) ||
                            installerResult.equals(InstallState.InstallStatus.UPDATE_SUGGESTED.name())) {
                        bindIapThenLaunch(wrappedIntent);
                    } else {
                        finish();
                    }
                }

                @Override
                public void onFailure(int errorCode, String errorMessage, Bundle optionalData) {
                    wrapInProgress = false;
                    finish();
                }
            });
        }
    }

    /**
     * The binding is used only to learn that the IAP service can be reached, and it is released in
     * the first callback. When bindService returns false the activity finishes without launching.
     */
    void bindIapThenLaunch(final Intent wrappedIntent) {

        // Bind the IAP service, then launch the wrapped class and die.
        Intent intent = new Intent();
        intent.setClassName("tv.zalvetra", "tv.zalvetra.console.service.iap.IapService");
        if (bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                unbindService(this);
                // The wrapped activity starts after 400 ms, and this one finishes 400 ms later, so
                // the launch is posted before the finish.
                launchActivityDelayed(wrappedIntent, 400);
                finishDelayed(800);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                unbindService(this);
            }
        }, Context.BIND_AUTO_CREATE)) {
            // Nothing more to do
        } else {
            Log.e("MainWrapperActivity", "Framework service does not exist - unable to continue.");
            finish();
        }
    }

    void launchActivityDelayed(final Intent wrappedIntent, int delay) {
        // Both delayed methods post to the main looper, with the delay in milliseconds.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(wrappedIntent);
            }
        }, delay);
    }

    void finishDelayed(int delay) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, delay);
    }
}
