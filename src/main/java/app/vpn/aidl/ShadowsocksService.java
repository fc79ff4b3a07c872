/*
 * Defines a Binder interface for reading a service's state and status message and for adding or
 * removing state-change callbacks, with a stub for the service side and a proxy for the caller
 * side. A caller turns an IBinder into this interface through asInterface, which returns the stub
 * itself in the same process and a proxy otherwise. Each proxy method writes the interface token
 * and its arguments into a Parcel and sends them under a transaction code. The stub's onTransact
 * checks the token, dispatches on that code to the abstract methods and writes any result into the
 * reply, so codes 1 to 4 must agree on both sides.
 */
package app.vpn.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ShadowsocksService extends IInterface {
    /**
     * getState and getStatusMessage declare no RemoteException, so the proxy rethrows transport
     * failures from them unchecked.
     */
    int getState();

    String getStatusMessage();

    void registerCallback(ShadowsocksServiceCallback callback) throws RemoteException;

    void unregisterCallback(ShadowsocksServiceCallback callback) throws RemoteException;

    abstract class ShadowsocksServiceStub extends Binder implements ShadowsocksService {
        /**
         * Each proxy call writes this as the interface token and onTransact checks it, so both
         * sides must use the same string or the call is rejected.
         */
        private static final String DESCRIPTOR = "com.calvator.dawnvpn.aidl.IShadowsocksService";

        /**
         * A null binder gives null. queryLocalInterface finds the object attached in the
         * constructor only when the binder lives in this process, so a local call skips
         * marshalling; a remote binder is wrapped in a new proxy on each call.
         */
        public static ShadowsocksService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local == null || !(local instanceof ShadowsocksService)) {
                return new ShadowsocksServiceProxy(binder);
            }
            return (ShadowsocksService) local;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // enforceInterface reads the token the proxy wrote first and throws if it differs,
            // which also moves the read position to the arguments; system codes outside this range
            // carry no token.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            // The reply is the descriptor, so callers can check which interface they are bound to.
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                // writeNoException must come before the result, because the proxy calls
                // readException first and only then reads the int.
                case 1:
                    int state = getState();
                    reply.writeNoException();
                    reply.writeInt(state);
                    return true;
                case 2:
                    String statusMessage = getStatusMessage();
                    reply.writeNoException();
                    reply.writeString(statusMessage);
                    return true;
                case 3:
                    // If the parcel holds a null binder, asInterface returns null and
                    // unregisterCallback receives null.
                    unregisterCallback(ShadowsocksServiceCallback.ShadowsocksServiceCallbackStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                // Register is sent one-way, with no reply parcel, so nothing may be written to
                // reply here.
                case 4:
                    registerCallback(ShadowsocksServiceCallback.ShadowsocksServiceCallbackStub.asInterface(data.readStrongBinder()));
                    return true;
                default:
                    // Codes not handled here go to Binder, which answers its own system codes and
                    // returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public static class ShadowsocksServiceProxy implements ShadowsocksService {
            /**
             * Set once in the constructor and used as the target of each transaction; asBinder
             * returns it unchanged.
             */
            public IBinder remote;

            public ShadowsocksServiceProxy(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public int getState() {
                try {
                    // Both parcels come from a shared pool and are recycled in finally even when
                    // the call throws.
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(ShadowsocksServiceStub.DESCRIPTOR);
                        this.remote.transact(1, data, reply, 0);
                        // Rethrows any exception the stub wrote into the reply before the int is
                        // read, matching the order written in the stub's case 1.
                        reply.readException();
                        return reply.readInt();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                } catch (Throwable thrown) {
                    // Runtime exceptions pass through as well, so the caller sees the original
                    // exception type and never a wrapper.
                    throw sneakyThrow(thrown);
                }
            }

            @Override
            public String getStatusMessage() {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(ShadowsocksServiceStub.DESCRIPTOR);
                        // Code 2 must match the stub's getStatusMessage case; a null message
                        // written by the stub reads back as null.
                        this.remote.transact(2, data, reply, 0);
                        reply.readException();
                        return reply.readString();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            @Override
            public void unregisterCallback(ShadowsocksServiceCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ShadowsocksServiceStub.DESCRIPTOR);
                    // A null callback is written as a null binder, which the stub turns back into
                    // null.
                    data.writeStrongInterface(callback);
                    // Unlike register, this call blocks until the service has run
                    // unregisterCallback, and readException rethrows any exception it reported.
                    this.remote.transact(3, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerCallback(ShadowsocksServiceCallback callback) throws RemoteException {
                // Only a data parcel is obtained, since a one-way call has no reply.
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ShadowsocksServiceStub.DESCRIPTOR);
                    data.writeStrongInterface(callback);
                    // The call returns without waiting, so remote exceptions are never seen and the
                    // reply parcel is null.
                    this.remote.transact(4, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            // Rethrows checked exceptions from methods that do not declare them.
            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                // The cast to T is unchecked and erased, so the throwable leaves as it is; the
                // RuntimeException return type only lets callers write throw sneakyThrow(...) so
                // the compiler sees the method end.
                throw (T) thrown;
            }
        }

        public ShadowsocksServiceStub() {
            // Attaches this object under the descriptor so that queryLocalInterface in asInterface
            // can return it directly to in-process callers.
            attachInterface(this, DESCRIPTOR);
        }
    }
}
