/*
 * Defines a binder interface with one method, invoke, together with its Stub and Proxy. Stub runs
 * on the receiving side and decodes incoming transactions. Proxy runs on the calling side and
 * encodes calls into parcels. asInterface chooses between them. The wire order for a call is the
 * interface token, a 1/0 flag for a non-null Invocation, then the Invocation itself. The reply is
 * the exception header, a flag, then the result. Both sides must keep exactly this order.
 */
package ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the scanner service and of the listeners registered with it: one call that
 * takes an Invocation and answers with one.
 */
public interface IInvocationHandler extends IInterface {

    Invocation invoke(Invocation invocation) throws RemoteException;

    abstract class Stub extends Binder implements IInvocationHandler {
        /**
         * Both sides must use the same descriptor, because enforceInterface checks the caller's
         * token against it.
         */
        public static final String DESCRIPTOR = "ipc.IInvocationHandler";
        public static final int TRANSACTION_invoke = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // attachInterface lets queryLocalInterface find this object, so a caller in the same
            // process skips parceling.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder of this process is used directly; a remote one is wrapped in a Proxy. Null
         * stays null.
         */
        public static IInvocationHandler asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInvocationHandler) {
                return (IInvocationHandler) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION is answered with the descriptor.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code == TRANSACTION_invoke) {
                data.enforceInterface(DESCRIPTOR);
                // A flag of 0 means the caller passed null.
                Invocation invocation = data.readInt() != 0 ? Invocation.CREATOR.createFromParcel(data) : null;
                Invocation result = invoke(invocation);
                // The no-exception header is written first, so Proxy's readException finds it
                // before the result.
                reply.writeNoException();
                if (result != null) {
                    reply.writeInt(1);
                    result.writeToParcel(reply, 0);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        static final class Proxy implements IInvocationHandler {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public Invocation invoke(Invocation invocation) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (invocation != null) {
                        data.writeInt(1);
                        invocation.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flags 0 make the call synchronous, so it waits for the reply.
                    remote.transact(TRANSACTION_invoke, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? Invocation.CREATOR.createFromParcel(reply) : null;
                } finally {
                    // Both parcels are recycled even when the transaction throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
