package app.vpn.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ShadowsocksService extends IInterface {
    int getState();

    String getStatusMessage();

    void registerCallback(ShadowsocksServiceCallback callback) throws RemoteException;

    void unregisterCallback(ShadowsocksServiceCallback callback) throws RemoteException;

    abstract class ShadowsocksServiceStub extends Binder implements ShadowsocksService {
        private static final String DESCRIPTOR = "com.calvator.dawnvpn.aidl.IShadowsocksService";

        /**
         * Returns the local object directly when the binder is in this process, and otherwise a
         * proxy that marshals calls. A null binder gives null.
         */
        public static ShadowsocksService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface == null || !(queryLocalInterface instanceof ShadowsocksService)) {
                return new ShadowsocksServiceProxy(iBinder);
            }
            return (ShadowsocksService) queryLocalInterface;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            // Only user call codes (1 through 0x00FFFFFF) carry an interface token. System codes
            // such as INTERFACE_TRANSACTION do not and must skip this check.
            if (i >= 1 && i <= 16777215) {
                parcel.enforceInterface(DESCRIPTOR);
            }
            // This is IBinder.INTERFACE_TRANSACTION. The reply is the descriptor, so callers can
            // check which interface they are bound to.
            if (i == 1598968902) {
                parcel2.writeString(DESCRIPTOR);
                return true;
            }
            // Call codes must match the numbers the proxy sends. Renumbering one side alone breaks
            // every existing caller.
            switch (i) {
                case 1:
                    int state = getState();
                    parcel2.writeNoException();
                    parcel2.writeInt(state);
                    return true;
                case 2:
                    String statusMessage = getStatusMessage();
                    parcel2.writeNoException();
                    parcel2.writeString(statusMessage);
                    return true;
                case 3:
                    unregisterCallback(ShadowsocksServiceCallback.ShadowsocksServiceCallbackStub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    return true;
                // Register is sent one-way, with no reply parcel, so nothing may be written to
                // parcel2 here.
                case 4:
                    registerCallback(ShadowsocksServiceCallback.ShadowsocksServiceCallbackStub.asInterface(parcel.readStrongBinder()));
                    return true;
                default:
                    return super.onTransact(i, parcel, parcel2, i2);
            }
        }

        public static class ShadowsocksServiceProxy implements ShadowsocksService {
            public IBinder remote;

            public ShadowsocksServiceProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public int getState() {
                // getState declares no RemoteException. sneakyThrow lets a binder failure
                // propagate unchecked instead of being wrapped.
                try {
                    Parcel obtain = Parcel.obtain();
                    Parcel obtain2 = Parcel.obtain();
                    try {
                        obtain.writeInterfaceToken(ShadowsocksServiceStub.DESCRIPTOR);
                        this.remote.transact(1, obtain, obtain2, 0);
                        // Rethrows any exception the remote side wrote before its result. It must
                        // come before readInt.
                        obtain2.readException();
                        return obtain2.readInt();
                    } finally {
                        // Parcels come from a shared pool. They are recycled even on failure, and
                        // are never used after this.
                        obtain2.recycle();
                        obtain.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            @Override
            public String getStatusMessage() {
                try {
                    Parcel obtain = Parcel.obtain();
                    Parcel obtain2 = Parcel.obtain();
                    try {
                        obtain.writeInterfaceToken(ShadowsocksServiceStub.DESCRIPTOR);
                        this.remote.transact(2, obtain, obtain2, 0);
                        obtain2.readException();
                        return obtain2.readString();
                    } finally {
                        obtain2.recycle();
                        obtain.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            @Override
            public void unregisterCallback(ShadowsocksServiceCallback callback) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(ShadowsocksServiceStub.DESCRIPTOR);
                    obtain.writeStrongInterface(callback);
                    this.remote.transact(3, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public void registerCallback(ShadowsocksServiceCallback callback) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(ShadowsocksServiceStub.DESCRIPTOR);
                    obtain.writeStrongInterface(callback);
                    // Flag 1 is FLAG_ONEWAY. The call returns without waiting, so remote
                    // exceptions are never seen and the reply parcel is null.
                    this.remote.transact(4, obtain, (Parcel) null, 1);
                } finally {
                    obtain.recycle();
                }
            }

            // Rethrows checked exceptions from methods that do not declare them.
            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        }

        public ShadowsocksServiceStub() {
            attachInterface(this, DESCRIPTOR);
        }
    }
}
