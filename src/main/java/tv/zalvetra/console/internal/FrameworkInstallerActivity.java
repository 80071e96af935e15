/*
 * Shows the framework installer's dialogs for a state passed in intent extras, and sends the
 * user's choices to the installer service over a binding. onResume binds the service and picks a
 * screen from display_state: 1 is the install prompt, 4 the failure prompt, 3 the progress dialog,
 * and 5 or any other value closes the activity. onPause unbinds and sets restartPending, so the
 * next resume drops its dialogs and asks the service to run its check again instead of redrawing.
 * Button handlers reach the service through runWhenBound. The activity closes when the service
 * sends its package-scoped "finish" broadcast.
 */
package tv.zalvetra.console.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import java.util.Locale;
import java.util.MissingResourceException;

import tv.zalvetra.console.internal.resources.ButtonNames;

public class FrameworkInstallerActivity extends Activity implements ServiceConnection {
    private Context activityContext;
    private AlertDialog alertDialog;
    private ButtonNames resourceBundle;
    private ProgressDialog progressDialog;

    /**
     * Set from bindService until unbindInstallerService, so onResume and runWhenBound do not bind
     * twice while a connection is pending.
     */
    private boolean serviceBound = false;

    /**
     * Read from the display_state extra. A missing extra gives 0, which onResume treats as unknown
     * and answers by finishing.
     */
    private int displayState = 0;
    private boolean isRequired = true;
    private boolean isUpdate = false;
    /**
     * Set by every onPause and cleared only by the runnable that asks the service to restart its
     * check.
     */
    private boolean restartPending = false;

    /**
     * Null until onServiceConnected, and again after a disconnect or unbindInstallerService, so
     * every use checks it first.
     */
    private IInstallerService installerService;
    private BroadcastReceiver finishReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent starter = getIntent();
        if (starter != null) {
            applyIntentExtras(starter);
        }

        activityContext = this;

        Log.v("FrameworkInstallActivit", "onCreate");

        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        setContentView(ll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));

        // The transparent window background leaves the dialogs as the only visible content.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        /* Initialize our other resources */
        Log.v("FrameworkInstallActivit", "Initializing resource bundle");
        ButtonNames.init();

        // Strings are loaded for the default locale and fall back to Locale.ROOT. A
        // MissingResourceException from that second load is not caught here.
        if (this.resourceBundle == null) {
            try {
                this.resourceBundle = ButtonNames.load("strings", Locale.getDefault());
            } catch (MissingResourceException e) {
                Log.i("FrameworkInstallActivit", "Unable to find string resources for locale: " + Locale.getDefault());
                this.resourceBundle = ButtonNames.load("strings", Locale.ROOT);
            }
        }

        // The service sends the package-scoped "finish" broadcast after it notifies its listeners.
        // The receiver unregisters itself on the first one, so one broadcast closes this instance;
        // onDestroy unregisters it when this instance ends without one.
        finishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                context.unregisterReceiver(this);
                finishReceiver = null;
                finish();
            }
        };
        getApplicationContext().registerReceiver(finishReceiver, new IntentFilter("finish"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (finishReceiver != null) {
            getApplicationContext().unregisterReceiver(finishReceiver);
            finishReceiver = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new extras replace the old ones. onResume uses them only when restartPending is
        // clear, and otherwise runs the restart branch.
        applyIntentExtras(intent);
    }

    private void applyIntentExtras(Intent intent) {
        displayState = intent.getIntExtra("display_state", 0);
        isRequired = intent.getBooleanExtra("is_required", true);
        isUpdate = intent.getBooleanExtra("is_update", false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        bindInstallerService();
        Log.d("FrameworkInstallActivit", "Resuming");

        // After a pause the old dialogs are discarded and the service repeats its whole check. If
        // a prompt is still needed, the service starts this activity again with fresh extras,
        // which arrive through onNewIntent.
        if (restartPending) {
            dismissProgressDialog();
            if (null != alertDialog) {
                if (alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                alertDialog = null;
            }
            runWhenBound(new Runnable() {
                @Override
                public void run() {
                    restartPending = false;
                    // restartCheck runs the service's full check before it returns, so it is
                    // called from a background task and not from the main thread.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                if (installerService != null) {
                                    installerService.restartCheck();
                                } else {
                                    Log.e("FrameworkInstallActivit", "Something went wrong with our service binding.");
                                    FrameworkInstallerActivity.this.finish();
                                }
                            } catch (RemoteException e) {
                                Log.e("FrameworkInstallActivit", "Exception while attempting to restart the check", e);
                                FrameworkInstallerActivity.this.finish();
                            }
                            return null;
                        }
                    }.execute();
                }
            });
        } else {
            // Example: the service's update prompt sends display_state 1, which shows the install
            // prompt. Its required-update path sends 4, which shows the failure prompt. Value 2 is
            // not handled and finishes like 0.
            if (displayState == 1) {
                showInstallPrompt();
            } else if (displayState == 4) {
                showFailurePrompt();
            } else if (displayState == 5) {
                finish();
            } else if (displayState == 3) {
                showProgressDialog();
            } else {
                Log.w("FrameworkInstallActivit", "Unknown state when resuming activity: " + displayState);
                finish();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unbinding drops the service handle, and restartPending makes the next onResume repeat
        // the check rather than reuse a dialog built for the old binding.
        unbindInstallerService();
        restartPending = true;
    }

    private void bindInstallerService() {
        if (!serviceBound) {
            bindService(new Intent(this, FrameworkInstallerService.class), this,
                    Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT);
            serviceBound = true;
        }
    }

    private void unbindInstallerService() {
        // The fields are reset even when no unbind happens, so the next bindInstallerService
        // starts a new binding.
        if (serviceBound || installerService != null) {
            unbindService(this);
        }
        serviceBound = false;
        installerService = null;
    }

    /**
     * When no handle is set, r is posted once after 100 ms and then runs whether or not the
     * connection has arrived. Each runnable given here checks installerService itself and finishes
     * the activity if it is still null.
     */
    private void runWhenBound(Runnable r) {
        bindInstallerService();

        if (installerService != null) {
            r.run();
        } else {
            // The service binding isn't ready yet, but try again in a moment
            new Handler(Looper.getMainLooper()).postDelayed(r, 100);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        installerService = IInstallerService.InstallerServiceStub.asInterface(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // The binding itself stays until unbindService; the system reconnects it when the service
        // runs again, so serviceBound stays set.
        installerService = null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and the A key are consumed on both press and release, so the default Back handling
        // that would close the activity does not run.
        return isExitKey(event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return isExitKey(event) || super.onKeyUp(keyCode, event);
    }

    private boolean isExitKey(KeyEvent event) {
        return event.getKeyCode() == KeyEvent.KEYCODE_BACK
                || event.getKeyCode() == KeyEvent.KEYCODE_A;
    }

    /**
     * Built and shown on the UI thread. Each call replaces alertDialog, so onResume can dismiss
     * only the dialog shown most recently.
     */
    private void showDialog(final AlertDialog.Builder builder) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alertDialog = builder.create();
                alertDialog.show();
            }
        });
    }

    /**
     * Shows the progress dialog and then asks the service to install. On success the progress
     * dialog stays up until the service's "finish" broadcast closes the activity. A
     * RemoteException hides it and finishes at once.
     */
    class InstallClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            runWhenBound(new Runnable() {
                @Override
                public void run() {
                    if (installerService == null) {
                        Log.e("FrameworkInstallActivit", "Something went wrong with our service binding.");
                        finish();
                        return;
                    }
                    showProgressDialog();
                    try {
                        installerService.install();
                    } catch (RemoteException e) {
                        Log.e("FrameworkInstallActivit", "Exception while installing", e);
                        dismissProgressDialog();
                        finish();
                    }
                }
            });
        }
    }

    /**
     * The service's cancel ends the check with its current state, and the "finish" broadcast that
     * follows closes this activity.
     */
    class CancelClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            runWhenBound(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (installerService != null) {
                            installerService.cancel();
                        } else {
                            Log.e("FrameworkInstallActivit", "Something went wrong with our service binding.");
                            finish();
                        }
                    } catch (RemoteException e) {
                        Log.e("FrameworkInstallActivit", "Exception while cancelling", e);
                        finish();
                    }
                }
            });
        }
    }

    /**
     * isUpdate selects the update wording over the first-install wording. setCancelable(false)
     * leaves the two buttons as the only way to close the dialog.
     */
    void showInstallPrompt() {
        String message = resourceBundle.getString(
                isUpdate
                        ? "framework_update_required_message"
                        : "framework_install_required_message");

        final AlertDialog.Builder builder =
                new AlertDialog.Builder(this)
                        .setTitle(resourceBundle.getString(
                                "framework_install_prompt_title"))
                        .setCancelable(false)
                        .setMessage(message)
                        .setPositiveButton(resourceBundle.getString("install"),
                                new InstallClickListener())
                        .setNegativeButton(resourceBundle.getString("cancel"),
                                new CancelClickListener());

        Log.d("FrameworkInstallActivit", "Showing dialog");
        showDialog(builder);
    }

    void showFailurePrompt() {
        // The only button on this screen closes the activity and makes no service call, so the
        // binding is released first.
        unbindInstallerService();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(resourceBundle.getString(
                "framework_install_failed_prompt_title"));
        String message = resourceBundle.getString(
                isUpdate
                        ? "update_required_cannot_continue_message"
                        : "install_required_cannot_continue_message");
        builder.setMessage(message);
        builder.setCancelable(false);

        builder.setPositiveButton(resourceBundle.getString("ok"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The activity finishes 200 ms after OK is pressed, on the main looper.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                FrameworkInstallerActivity.this.finish();
                            }
                        }, 200);
                    }
                });
        showDialog(builder);
    }

    void showProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The last two arguments make the dialog indeterminate and not cancelable, so it
                // stays until dismissProgressDialog or the activity ends.
                progressDialog = ProgressDialog.show(activityContext,
                        resourceBundle.getString(
                                "framework_installing_progress_title"),
                        resourceBundle.getString(
                                "framework_installing_progress_message"),
                        true, false);
            }
        });
    }

    void dismissProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The null check makes a dismiss without a shown dialog, or a second dismiss, do
                // nothing.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });
    }
}
