/*
 * Binder interface for the terminal's print service. Stub unpacks incoming transactions onto
 * register, unregister and print, and Proxy packs the same calls into parcels for a remote binder.
 * Both sides must agree on the descriptor, the transaction codes and the order of the arguments in
 * the parcel, so a change to any of them has to be made on both sides.
 */
package printservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the terminal's print service ("cn.weipass.service.print.IPrintService").
 */
public interface PrintService extends IInterface {

	void register(String packageName) throws RemoteException;

	void unregister(String packageName) throws RemoteException;

	void print(String text, int font, int align, int mode, int feed) throws RemoteException;

	public static abstract class Stub extends Binder implements PrintService {
		public static final String DESCRIPTOR = "cn.weipass.service.print.IPrintService";
		/**
		 * Codes run on from FIRST_CALL_TRANSACTION in declaration order, and both Stub and Proxy
		 * pick the method by these numbers, so renumbering one sends calls to the wrong method.
		 */
		public static final int TRANSACTION_register = IBinder.FIRST_CALL_TRANSACTION;
		public static final int TRANSACTION_unregister = IBinder.FIRST_CALL_TRANSACTION + 1;
		public static final int TRANSACTION_print = IBinder.FIRST_CALL_TRANSACTION + 2;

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
			case TRANSACTION_register:
				data.enforceInterface(DESCRIPTOR);
				register(data.readString());
				reply.writeNoException();
				return true;
			case TRANSACTION_unregister:
				data.enforceInterface(DESCRIPTOR);
				unregister(data.readString());
				reply.writeNoException();
				return true;
			// Reads the text, then font, align, mode and feed, which is the order Proxy.print
			// writes them in.
			case TRANSACTION_print:
				data.enforceInterface(DESCRIPTOR);
				print(data.readString(), data.readInt(), data.readInt(), data.readInt(), data.readInt());
				reply.writeNoException();
				return true;
			// Answers a descriptor query with DESCRIPTOR alone, with no exception header.
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		public static class Proxy implements PrintService {
			public final IBinder remote;

			public Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public void register(String packageName) throws RemoteException {
				call(TRANSACTION_register, packageName, null);
			}

			@Override
			public void unregister(String packageName) throws RemoteException {
				call(TRANSACTION_unregister, packageName, null);
			}

			@Override
			public void print(String text, int font, int align, int mode, int feed) throws RemoteException {
				call(TRANSACTION_print, text, new int[] { font, align, mode, feed });
			}

			/**
			 * Writes the interface token, the string and then any ints in array order; a null
			 * args, as register and unregister pass, sends the string alone. A transact flag of 0
			 * waits for the reply, and readException rethrows an error that the service reported.
			 * Both parcels go back to the pool even when that throws.
			 */
			public final void call(int code, String text, int[] args) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(text);
					if (args != null) {
						for (int arg : args)
							data.writeInt(arg);
					}
					remote.transact(code, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
