/*
 * Defines the remote control surface for memory scanning and cleaning: a Stub unpacks incoming
 * transactions and a Proxy packs outgoing ones. A client gets an IMemoryService through
 * asInterface and starts a scan or a clean, passing an IAppMemoryProcessListener whose binder
 * travels in the same parcel. It can later stop either operation, or hand over a binder to be
 * watched. The Stub turns the listener binder back into a callable object with
 * IAppMemoryProcessListener.Stub.asInterface, so progress reaches the client through the
 * listener's own transactions. The argument order in each Proxy method must mirror the matching
 * Stub case.
 */
package com.tormerio.device.clean.memory;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.tormerio.device.common.HSAppFilter;

import java.util.List;

public interface IMemoryService extends IInterface {
    void watchBinder(IBinder binder) throws RemoteException;
    void startScan(boolean isNeedAppIcon, boolean isSystem, HSAppFilter filter, IAppMemoryProcessListener listener) throws RemoteException;
    void cleanMemory(List<HSAppMemory> list, boolean isAccessbility, IAppMemoryProcessListener listener) throws RemoteException;
    void stopScan() throws RemoteException;
    void stopClean() throws RemoteException;

    public static abstract class Stub extends Binder implements IMemoryService{
        private static final String DESCRIPTOR = "com.tormerio.device.clean.memory.IMemoryService";

        /**
         * These codes are numbered in a different order from the interface's method declarations.
         * Only the constant values matter, and Stub and Proxy both refer to them by name.
         */
        static final int TRANSACTION_startScan = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_stopScan = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_cleanMemory = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_stopClean = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_watchBinder = IBinder.FIRST_CALL_TRANSACTION + 4;

        public Stub(){
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IMemoryService asInterface(IBinder binder){
            if (binder == null){
                return null;
            }
            IInterface iin = (IInterface) binder.queryLocalInterface(DESCRIPTOR);
            // Same-process callers receive this object directly, so their calls skip marshalling
            // and run on the caller's thread.
            if (iin != null && iin instanceof IMemoryService){
                return ((IMemoryService) iin);
            }

            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code){
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_startScan:
                    data.enforceInterface(DESCRIPTOR);
                    HSAppFilter filter = null;
                    boolean isNeedAppIcon, isSystem;
                    // Booleans travel as ints: the Proxy writes 1 or 0, and any non-zero value
                    // reads as true.
                    isNeedAppIcon = data.readInt() != 0;
                    isSystem = data.readInt() != 0;
                    // Presence flag for the optional filter. When it is 0 no filter bytes follow
                    // and filter stays null.
                    if (data.readInt() != 0){
                        filter = HSAppFilter.CREATOR.createFromParcel(data);
                    }
                    // The listener comes last. A null binder gives a null callback because
                    // asInterface returns null for it, so startScan can receive a null listener.
                    IAppMemoryProcessListener callback = IAppMemoryProcessListener.Stub.asInterface(data.readStrongBinder());
                    this.startScan(isNeedAppIcon, isSystem, filter, callback);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_cleanMemory:
                    data.enforceInterface(DESCRIPTOR);
                    // The list is read first, matching cleanMemory's write order of list, then
                    // flag, then callback binder.
                    List<HSAppMemory> list = data.createTypedArrayList(HSAppMemory.CREATOR);
                    boolean isAccessbility;
                    isAccessbility = data.readInt() != 0;
                    IAppMemoryProcessListener cleanCallback = IAppMemoryProcessListener.Stub.asInterface(data.readStrongBinder());
                    this.cleanMemory(list, isAccessbility, cleanCallback);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_stopScan:
                    data.enforceInterface(DESCRIPTOR);
                    this.stopScan();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_stopClean:
                    data.enforceInterface(DESCRIPTOR);
                    this.stopClean();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_watchBinder:
                    data.enforceInterface(DESCRIPTOR);
                    // The raw binder is passed on as it is, unlike the listener arguments, which
                    // are wrapped with asInterface.
                    IBinder iBinder = data.readStrongBinder();
                    this.watchBinder(iBinder);
                    reply.writeNoException();
                    return true;
            }
            // Lets Binder handle any code not matched above.
            return super.onTransact(code, data, reply, flags);
        }
        private static class Proxy implements IMemoryService{
            private IBinder remote;
            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            public void startScan(boolean isNeedAppIcon, boolean isSystem, HSAppFilter filter, IAppMemoryProcessListener listener) throws RemoteException{
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try{
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(isNeedAppIcon ? 1 : 0);
                    data.writeInt(isSystem ? 1 : 0);
                    if (filter != null){
                        data.writeInt(1);
                        filter.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Sends the listener's binder rather than the object, and a null listener as a
                    // null binder. Because it is a binder, the receiving process can call back
                    // into this one.
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    // Blocks until the service's startScan returns. The reply carries only an
                    // exception status; per-item results come back through the listener's
                    // transactions.
                    remote.transact(Stub.TRANSACTION_startScan, data, reply, 0);
                    reply.readException();
                } finally {
                    // The Parcels are recycled in finally so that a thrown RemoteException does
                    // not keep them from returning to the pool.
                    reply.recycle();
                    data.recycle();
                }
            }
            public void stopScan() throws RemoteException{
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try{
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_stopScan, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            public void cleanMemory(List<HSAppMemory> list, boolean isAccessbility, IAppMemoryProcessListener callback) throws RemoteException{
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try{
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Writes the typed list first, then the accessibility flag as an int, then the
                    // callback binder; the Stub reads them in exactly this order.
                    data.writeTypedList(list);
                    data.writeInt(isAccessbility ? 1 : 0);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(Stub.TRANSACTION_cleanMemory, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            public void stopClean() throws RemoteException{
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try{
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_stopClean, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            public void watchBinder(IBinder binder) throws RemoteException{
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try{
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Written as a strong binder so the receiving side gets a live reference it
                    // can link a death recipient to.
                    data.writeStrongBinder(binder);
                    remote.transact(Stub.TRANSACTION_watchBinder, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

        }
    }
}
