/*
 * Defines the installer service's five calls as a binder interface: the stub unmarshals incoming
 * transactions onto the implementation, and the proxy marshals calls for a binder in another
 * process. asInterface picks between them, handing back the in-process object directly and
 * wrapping any other binder in a Proxy. Every call starts with the descriptor token, which the
 * stub enforces before dispatching. Only checkInstall carries data, its listener's binder; the
 * other calls send nothing beyond the token.
 */
package tv.zalvetra.console.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of FrameworkInstallerService, written in the shape aidl generates. Its stub is
 * named InstallerServiceStub, which aidl cannot produce.
 */
public interface IInstallerService extends IInterface {
    void checkInstall(IInstallListener listener) throws RemoteException;

    void install() throws RemoteException;

    void reset() throws RemoteException;

    void restartCheck() throws RemoteException;

    void cancel() throws RemoteException;

    abstract class InstallerServiceStub extends Binder implements IInstallerService {
        private static final String DESCRIPTOR = "tv.zalvetra.console.internal.IInstallerService";
        /**
         * Codes run consecutively from FIRST_CALL_TRANSACTION, with checkInstall lowest and cancel
         * highest; the range check in onTransact and its default branch rely on that, so a new
         * call needs both updated.
         */
        static final int TRANSACTION_checkInstall = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_install = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_reset = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_restartCheck = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_cancel = IBinder.FIRST_CALL_TRANSACTION + 4;

        public InstallerServiceStub() {
            // Registering the descriptor lets queryLocalInterface return this object to callers in
            // the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IInstallerService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A non-null result means the binder lives in this process, so calls go straight to
            // the object without parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IInstallerService) {
                return (IInstallerService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside the five calls go to Binder's own handling before the interface token
            // is enforced.
            if (code < TRANSACTION_checkInstall || code > TRANSACTION_cancel) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_checkInstall:
                    checkInstall(IInstallListener.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_install:
                    install();
                    break;
                case TRANSACTION_reset:
                    reset();
                    break;
                case TRANSACTION_restartCheck:
                    restartCheck();
                    break;
                // Reached only by TRANSACTION_cancel (FIRST_CALL_TRANSACTION + 4), because the
                // range check above has already sent every other code away.
                default:
                    cancel();
                    break;
            }
            // Every successful dispatch writes an empty exception header, which the proxy's
            // readException expects to find.
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IInstallerService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void checkInstall(IInstallListener listener) throws RemoteException {
                call(TRANSACTION_checkInstall, listener);
            }

            @Override
            public void install() throws RemoteException {
                call(TRANSACTION_install, null);
            }

            @Override
            public void reset() throws RemoteException {
                call(TRANSACTION_reset, null);
            }

            @Override
            public void restartCheck() throws RemoteException {
                call(TRANSACTION_restartCheck, null);
            }

            @Override
            public void cancel() throws RemoteException {
                call(TRANSACTION_cancel, null);
            }

            /** Marshals one call; only checkInstall carries an argument, its listener's binder. */
            private void call(int code, IInstallListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (code == TRANSACTION_checkInstall) {
                        // A null listener is sent as a null binder, so the parcel layout stays the
                        // same.
                        data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    }
                    // Flags 0 make this a two-way call that waits for the reply before
                    // readException checks it.
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    // Both parcels go back to the pool even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
