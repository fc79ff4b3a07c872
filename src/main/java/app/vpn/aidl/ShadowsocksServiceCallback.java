/*
 * Defines the Binder interface through which a service pushes state changes back to a client. The
 * client implements the stub and the service reaches it through a proxy. The single call, code 1,
 * is one-way and carries an int followed by two strings, which the stub reads back in that order.
 */
package app.vpn.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ShadowsocksServiceCallback extends IInterface {
    void onStateChanged(int state, String profileName, String msg);

    abstract class ShadowsocksServiceCallbackStub extends Binder implements ShadowsocksServiceCallback {
        /**
         * Must equal the token the proxy writes; onTransact rejects calls whose token differs.
         */
        private static final String DESCRIPTOR = "com.calvator.dawnvpn.aidl.IShadowsocksServiceCallback";

        /**
         * Null gives null; an in-process callback is returned as it is, and any other binder gets
         * a new proxy.
         */
        public static ShadowsocksServiceCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local == null || !(local instanceof ShadowsocksServiceCallback)) {
                return new ShadowsocksServiceCallbackProxy(binder);
            }
            return (ShadowsocksServiceCallback) local;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only ordinary call codes carry a token, so the interface query below is not checked.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            } else if (code != 1) {
                return super.onTransact(code, data, reply, flags);
            } else {
                // Java evaluates arguments left to right, so the int and both strings are read in
                // the order the proxy wrote them; either string may be null.
                onStateChanged(data.readInt(), data.readString(), data.readString());
                return true;
            }
        }

        public static class ShadowsocksServiceCallbackProxy implements ShadowsocksServiceCallback {
            /**
             * Target of each one-way transaction; asBinder returns it unchanged.
             */
            public IBinder remote;

            public ShadowsocksServiceCallbackProxy(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onStateChanged(int state, String profileName, String msg) {
                try {
                    Parcel data = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(ShadowsocksServiceCallbackStub.DESCRIPTOR);
                        data.writeInt(state);
                        data.writeString(profileName);
                        data.writeString(msg);
                        // One-way, so a slow or failing callback does not block the
                        // service and gets no reply parcel.
                        this.remote.transact(1, data, null, IBinder.FLAG_ONEWAY);
                    } finally {
                        data.recycle();
                    }
                } catch (Throwable thrown) {
                    // Errors from transact come out unchecked because onStateChanged declares no
                    // exception.
                    throw sneakyThrow(thrown);
                }
            }

            // Rethrows checked exceptions from methods that do not declare them.
            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        }

        /**
         * Attaches this object under the descriptor so asInterface returns it directly within the
         * same process.
         */
        public ShadowsocksServiceCallbackStub() {
            attachInterface(this, DESCRIPTOR);
        }
    }
}
