/*
 * Runs one install check: it binds FrameworkInstallerService, calls checkInstall with a binder
 * listener once connected, and forwards that listener's answer to the caller's listener. Success,
 * failure and a RemoteException each unbind before the caller hears the result. If the bind itself
 * fails, the caller gets a failure at once and no connection is ever made.
 */
package tv.zalvetra.console.internal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import tv.zalvetra.console.api.CancelIgnoringOuyaResponseListener;

/**
 * Runs the framework install check through FrameworkInstallerService.
 */
public class InstallState {
    public enum InstallStatus {
        UNKNOWN,
        NO_UPDATE_REQUIRED,
        UPDATE_REQUIRED,
        UPDATE_SUGGESTED
    }

    /**
     * Binds FrameworkInstallerService and asks it to check. The listener hears the status name on
     * success; the binding is dropped once the service has answered.
     */
    public static void check(final Context context,
                             final CancelIgnoringOuyaResponseListener<String> listener) {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // Captured here because inside the listener's anonymous class, this refers to the
                // listener, not to the connection that must be unbound.
                final ServiceConnection connection = this;
                try {
                    IInstallerService.InstallerServiceStub.asInterface(binder).checkInstall(
                            new IInstallListener.Stub() {
                                @Override
                                public void onSuccess(String status) {
                                    // Unbinding before forwarding means the caller's listener runs
                                    // after the binding has been dropped.
                                    context.unbindService(connection);
                                    listener.onSuccess(status);
                                }

                                @Override
                                public void onFailure(int errorCode, String errorMessage, Bundle optionalData) {
                                    context.unbindService(connection);
                                    listener.onFailure(errorCode, errorMessage, optionalData);
                                }
                            });
                } catch (RemoteException e) {
                    // The checkInstall call did not go through, so no listener callback will come
                    // to unbind; this branch does it instead.
                    context.unbindService(connection);
                    listener.onFailure(-1, e.toString(), null);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Nothing to drop: the answer comes through the listener, which unbinds.
            }
        };
        // When bindService returns false, onServiceConnected is never called, so the caller's
        // listener is only reached through the failure below.
        if (!context.bindService(new Intent(context, FrameworkInstallerService.class), connection,
                Context.BIND_AUTO_CREATE)) {
            listener.onFailure(-1, "Unable to bind FrameworkInstallerService", null);
        }
    }
}
