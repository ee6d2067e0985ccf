/*
 * Wraps a Binder with an interface token for calls to a remote interface. Callers get a request
 * parcel from zaa(), which already carries the token, fill it, and pass it to zab when no reply is
 * needed or to zaa(int, Parcel) when one is. Both methods recycle the request parcel, so it must
 * not be reused after the call.
 */
package com.google.android.gms.internal.base;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class zaa implements IInterface {
    private final IBinder zaa;
    private final String zab;

    public zaa(IBinder iBinder, String str) {
        this.zaa = iBinder;
        this.zab = str;
    }

    public final Parcel zaa() {
        Parcel obtain = Parcel.obtain();
        obtain.writeInterfaceToken(this.zab);
        return obtain;
    }

    public final void zab(int i, Parcel parcel) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        try {
            this.zaa.transact(i, parcel, obtain, 0);
            // Rethrows any exception the remote side wrote into the reply before the call is
            // treated as successful.
            obtain.readException();
        } finally {
            parcel.recycle();
            obtain.recycle();
        }
    }

    @Override
    public IBinder asBinder() {
        return this.zaa;
    }

    /**
     * On success the reply parcel is returned unrecycled and the caller must recycle it; on a
     * RuntimeException it is recycled here before rethrowing.
     */
    public final Parcel zaa(int i, Parcel parcel) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        try {
            this.zaa.transact(i, parcel, obtain, 0);
            obtain.readException();
        } catch (RuntimeException e) {
            obtain.recycle();
            throw e;
        } finally {
            parcel.recycle();
        }
        return obtain;
    }
}
