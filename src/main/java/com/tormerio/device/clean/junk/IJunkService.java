/*
 * Binder contract between a client and the junk service. A caller in another process gets a Proxy
 * from asInterface, which writes DESCRIPTOR and the arguments into a Parcel and sends it under a
 * transaction code. In the service process, Stub.onTransact checks the token, reads the arguments
 * back in the same order and calls the subclass. Listeners travel as binders, so the service can
 * call back across processes. Each call waits for a reply that carries only an exception marker.
 */
package com.tormerio.device.clean.junk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.tormerio.device.clean.junk.cache.nonapp.commonrule.HSCommonFileCache;
import com.tormerio.device.clean.junk.cache.nonapp.commonrule.ICommonFileCacheCleanListener;
import com.tormerio.device.clean.junk.cache.nonapp.commonrule.ICommonFileCacheScanListener;

import java.util.List;

/**
 * Binder interface of the junk service: scan the common-rule file caches of the given groups
 * (all groups for a null or empty list), clean a list of them, cancel a running scan.
 */
public interface IJunkService extends IInterface {
    void scanCommonFileCaches(boolean isQuickScan, List<String> requestGroups, long scanPeriod,
                              ICommonFileCacheScanListener listener) throws RemoteException;

    void cleanCommonFileCaches(List<HSCommonFileCache> fileCaches, ICommonFileCacheCleanListener listener) throws RemoteException;

    void cancelCommonFileCacheScan() throws RemoteException;

    public static abstract class Stub extends Binder implements IJunkService {
        /**
         * Proxy writes this as the interface token and enforceInterface checks it in onTransact,
         * so both ends must use the same string.
         */
        private static final String DESCRIPTOR = "com.tormerio.device.clean.junk.IJunkService";

        /**
         * Each method gets its own code, counted up from FIRST_CALL_TRANSACTION; the switch in
         * onTransact and the calls in Proxy both use these constants.
         */
        static final int TRANSACTION_scanCommonFileCaches = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_cleanCommonFileCaches = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_cancelCommonFileCacheScan = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface find this object in its own
            // process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IJunkService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // In the same process this returns the Stub itself, so calls go straight to it with no
            // parceling; otherwise a Proxy wraps the remote binder.
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IJunkService) {
                return (IJunkService) iin;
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
                    // A descriptor query is answered without enforceInterface, because the caller
                    // is asking which interface this is.
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_scanCommonFileCaches: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads must follow Proxy's write order exactly: the flag as an int (nonzero
                    // means true), then the string list, the long and the binder.
                    boolean isQuickScan = data.readInt() != 0;
                    // Gives null when the client wrote a null list.
                    List<String> groups = data.createStringArrayList();
                    long scanPeriod = data.readLong();
                    // A null binder gives a null listener here.
                    ICommonFileCacheScanListener listener = ICommonFileCacheScanListener.Stub.asInterface(data.readStrongBinder());
                    this.scanCommonFileCaches(isQuickScan, groups, scanPeriod, listener);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_cleanCommonFileCaches: {
                    data.enforceInterface(DESCRIPTOR);
                    List<HSCommonFileCache> caches = data.createTypedArrayList(HSCommonFileCache.CREATOR);
                    ICommonFileCacheCleanListener listener = ICommonFileCacheCleanListener.Stub.asInterface(data.readStrongBinder());
                    this.cleanCommonFileCaches(caches, listener);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_cancelCommonFileCacheScan:
                    data.enforceInterface(DESCRIPTOR);
                    this.cancelCommonFileCacheScan();
                    reply.writeNoException();
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IJunkService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Flags 0 make the call synchronous. readException rethrows an exception that the
             * service side wrote. Both parcels are recycled in finally, even on failure, so a
             * caller must not use data after passing it in.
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

            @Override
            public void scanCommonFileCaches(boolean isQuickScan, List<String> requestGroups, long scanPeriod,
                                             ICommonFileCacheScanListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeInt(isQuickScan ? 1 : 0);
                data.writeStringList(requestGroups);
                data.writeLong(scanPeriod);
                // The listener is sent as its binder so the service can call it back; a null
                // listener goes as a null binder.
                data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                call(Stub.TRANSACTION_scanCommonFileCaches, data);
            }

            @Override
            public void cleanCommonFileCaches(List<HSCommonFileCache> fileCaches, ICommonFileCacheCleanListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                // Each cache is written by its own writeToParcel, which matches
                // createTypedArrayList(CREATOR) on the Stub side.
                data.writeTypedList(fileCaches);
                data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                call(Stub.TRANSACTION_cleanCommonFileCaches, data);
            }

            @Override
            public void cancelCommonFileCacheScan() throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                call(Stub.TRANSACTION_cancelCommonFileCacheScan, data);
            }
        }
    }
}
