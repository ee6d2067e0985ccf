/*
 * Binder interface of the business service, whose one call returns another binder: Stub serves
 * that call and Proxy requests it.
 */
package service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the terminal's business service ("cn.weipass.service.IWeiposService"); it hands
 * out the binder of the print service.
 */
public interface WeiposService extends IInterface {

	IBinder getBinder() throws RemoteException;

	public static abstract class Stub extends Binder implements WeiposService {
		public static final String DESCRIPTOR = "cn.weipass.service.IWeiposService";
		public static final int TRANSACTION_getBinder = IBinder.FIRST_CALL_TRANSACTION;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case TRANSACTION_getBinder:
				data.enforceInterface(DESCRIPTOR);
				// The reply holds the exception header first and the binder after it, the order
				// Proxy.getBinder reads them in; a null binder is written and read back as null.
				IBinder b = getBinder();
				reply.writeNoException();
				reply.writeStrongBinder(b);
				return true;
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		public static class Proxy implements WeiposService {
			public final IBinder remote;

			public Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public IBinder getBinder() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// Sends only the interface token, since getBinder takes no arguments; a remote
					// error surfaces from readException before any binder is read.
					remote.transact(TRANSACTION_getBinder, data, reply, 0);
					reply.readException();
					return reply.readStrongBinder();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
