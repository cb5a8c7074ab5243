/*
 * Callback binder that the junk service holds during a clean. The client implements Stub and
 * passes it with cleanCommonFileCaches; in another process the service gets a Proxy through
 * asInterface. Each Proxy method writes the interface token and its arguments into a Parcel and
 * transacts synchronously; Stub.onTransact reads them back in the same order and calls the
 * client's method. Because no call is one-way, the service's worker thread waits for each callback
 * to return before it goes on.
 */
package com.tormerio.device.clean.junk.cache.nonapp.commonrule;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface through which the junk service reports a common-rule file-cache clean:
 * onStarted, then onProgressUpdated for each cache, then onSucceeded or onFailed.
 */
public interface ICommonFileCacheCleanListener extends IInterface {
    void onStarted() throws RemoteException;

    void onProgressUpdated(int progress, int count, HSCommonFileCache cache) throws RemoteException;

    void onSucceeded(long timeConsumption) throws RemoteException;

    void onFailed(int code, String message) throws RemoteException;

    public static abstract class Stub extends Binder implements ICommonFileCacheCleanListener {
        /**
         * obtain() writes this token and enforceInterface checks it, so both ends must agree on
         * it.
         */
        private static final String DESCRIPTOR = "com.tormerio.device.clean.junk.cache.nonapp.commonrule.ICommonFileCacheCleanListener";

        /**
         * The switch in onTransact and the calls in Proxy share these method codes.
         */
        static final int TRANSACTION_onStarted = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onProgressUpdated = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onSucceeded = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onFailed = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ICommonFileCacheCleanListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // A caller in the same process gets the Stub back and calls it directly, with no
            // parceling.
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ICommonFileCacheCleanListener) {
                return (ICommonFileCacheCleanListener) iin;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onStarted:
                    data.enforceInterface(DESCRIPTOR);
                    this.onStarted();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onProgressUpdated: {
                    data.enforceInterface(DESCRIPTOR);
                    int progress = data.readInt();
                    int count = data.readInt();
                    // A leading int says whether a cache follows: 0 gives a null cache, and any
                    // other value reads path, group and size through CREATOR. This mirrors the 1/0
                    // marker that Proxy writes.
                    HSCommonFileCache cache = data.readInt() != 0 ? HSCommonFileCache.CREATOR.createFromParcel(data) : null;
                    this.onProgressUpdated(progress, count, cache);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onSucceeded:
                    data.enforceInterface(DESCRIPTOR);
                    this.onSucceeded(data.readLong());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onFailed: {
                    data.enforceInterface(DESCRIPTOR);
                    // The int is read before the string, the order in which Proxy writes them.
                    int failCode = data.readInt();
                    this.onFailed(failCode, data.readString());
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes other than these four methods go to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ICommonFileCacheCleanListener {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Flags 0 block the caller until the client's method has returned, and readException
             * rethrows an exception reported by the Stub side. Both parcels are recycled in
             * finally, so data must not be reused after this call.
             */
            private void call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Every Proxy call starts its Parcel here, so the token check in onTransact passes.
             */
            private Parcel obtain() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            @Override
            public void onStarted() throws RemoteException {
                call(Stub.TRANSACTION_onStarted, obtain());
            }

            @Override
            public void onProgressUpdated(int progress, int count, HSCommonFileCache cache) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(progress);
                data.writeInt(count);
                // The marker int lets a null cache cross the binder; after a 1, the cache's own
                // writeToParcel adds path, group and size.
                if (cache != null) {
                    data.writeInt(1);
                    cache.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                call(Stub.TRANSACTION_onProgressUpdated, data);
            }

            @Override
            public void onSucceeded(long timeConsumption) throws RemoteException {
                Parcel data = obtain();
                // Success carries only the elapsed milliseconds; the cleaned caches reach the
                // client only through the earlier onProgressUpdated calls.
                data.writeLong(timeConsumption);
                call(Stub.TRANSACTION_onSucceeded, data);
            }

            @Override
            public void onFailed(int code, String message) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(code);
                data.writeString(message);
                call(Stub.TRANSACTION_onFailed, data);
            }
        }
    }
}
