package app.vpn.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ShadowsocksServiceCallback extends IInterface {
    void onStateChanged(int i, String str, String cmd);

    abstract class ShadowsocksServiceCallbackStub extends Binder implements ShadowsocksServiceCallback {
        private static final String DESCRIPTOR = "com.calvator.dawnvpn.aidl.IShadowsocksServiceCallback";

        /**
         * A null binder yields null. A same-process binder yields the local object, and any other
         * binder a proxy.
         */
        public static ShadowsocksServiceCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface == null || !(queryLocalInterface instanceof ShadowsocksServiceCallback)) {
                return new ShadowsocksServiceCallbackProxy(iBinder);
            }
            return (ShadowsocksServiceCallback) queryLocalInterface;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            // The token is checked only for user call codes. System transactions carry none.
            if (i >= 1 && i <= 16777215) {
                parcel.enforceInterface(DESCRIPTOR);
            }
            // INTERFACE_TRANSACTION: answer with the descriptor.
            if (i == 1598968902) {
                parcel2.writeString(DESCRIPTOR);
                return true;
            } else if (i != 1) {
                return super.onTransact(i, parcel, parcel2, i2);
            } else {
                // Reads must follow the proxy's write order: int, then two strings. The call is
                // one-way, so no reply is written.
                onStateChanged(parcel.readInt(), parcel.readString(), parcel.readString());
                return true;
            }
        }

        public static class ShadowsocksServiceCallbackProxy implements ShadowsocksServiceCallback {
            public IBinder remote;

            public ShadowsocksServiceCallbackProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onStateChanged(int i, String str, String url) {
                try {
                    Parcel obtain = Parcel.obtain();
                    try {
                        obtain.writeInterfaceToken(ShadowsocksServiceCallbackStub.DESCRIPTOR);
                        obtain.writeInt(i);
                        obtain.writeString(str);
                        obtain.writeString(url);
                        // One-way (flag 1), so a slow or failing callback does not block the
                        // service and gets no reply parcel.
                        this.remote.transact(1, obtain, (Parcel) null, 1);
                    } finally {
                        obtain.recycle();
                    }
                } catch (Throwable thrown) {
                    // onStateChanged declares no RemoteException, so transact failures are
                    // rethrown unchecked.
                    throw sneakyThrow(thrown);
                }
            }

            // Rethrows checked exceptions from methods that do not declare them.
            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        }

        public ShadowsocksServiceCallbackStub() {
            attachInterface(this, DESCRIPTOR);
        }
    }
}
