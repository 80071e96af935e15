package tv.zalvetra.console;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Test helper: a binder that forwards every transaction to another one but has no local
 * interface, so asInterface hands out the interface's Proxy, as it does for another process.
 */
public class RemoteBinder extends Binder {
    private final IBinder target;

    /**
     * attachInterface is never called, so queryLocalInterface gives null and asInterface has to
     * build a Proxy.
     */
    public RemoteBinder(IBinder target) {
        this.target = target;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        return target.transact(code, data, reply, flags);
    }
}
