/*
 * Carries the single logMetric call across a binder. The proxy writes the descriptor token, the
 * message, the category and an optional Bundle, and the stub reads them back in that same order
 * before calling the implementation. asInterface returns the in-process object itself when the
 * binder belongs to this process, so local callers skip parceling altogether.
 */
package tv.zalvetra.console.internal;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the framework's metrics service, written in the shape aidl generates. Its
 * stub is named MetricsServiceStub, which aidl cannot produce.
 */
public interface IMetricsService extends IInterface {
    void logMetric(String message, String category, Bundle meta) throws RemoteException;

    abstract class MetricsServiceStub extends Binder implements IMetricsService {
        private static final String DESCRIPTOR = "tv.zalvetra.console.internal.IMetricsService";
        /**
         * The only call code; onTransact passes any other code to Binder.
         */
        static final int TRANSACTION_logMetric = IBinder.FIRST_CALL_TRANSACTION;

        public MetricsServiceStub() {
            // Lets queryLocalInterface find this object, so asInterface can return it to callers
            // in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IMetricsService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IMetricsService) {
                return (IMetricsService) iin;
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
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_logMetric:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads must match the proxy's write order, message before category, or the
                    // two strings come back swapped.
                    String message = data.readString();
                    String category = data.readString();
                    // An int flag comes before the Bundle: for example, a null meta is written as
                    // 0 and arrives as null, while 1 means a parceled Bundle follows.
                    Bundle meta = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    logMetric(message, category, meta);
                    reply.writeNoException();
                    return true;
                default:
                    // Codes other than the interface query and logMetric are left to Binder's
                    // default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IMetricsService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void logMetric(String message, String category, Bundle meta) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(message);
                    data.writeString(category);
                    if (meta != null) {
                        data.writeInt(1);
                        // Writes the Bundle right after its presence flag, where the stub's
                        // Bundle.CREATOR expects it.
                        meta.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_logMetric, data, reply, 0);
                    // Rethrows any exception the stub reported in the reply; after
                    // writeNoException, it returns normally.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
