/*
 * Defines the callback contract that reports scan and clean progress back across a Binder
 * boundary, along with the marshalling that carries each call. On the receiving side, Stub checks
 * the interface token of an incoming transaction, unpacks the arguments in a fixed order and
 * dispatches to the abstract methods. On the sending side, Proxy packs the same arguments in the
 * same order, sends them synchronously and rethrows any exception the receiver wrote. asInterface
 * picks between the two: a caller in the same process gets the local object and a remote caller
 * gets a Proxy. Each transaction code and field order must match on both sides.
 */
package com.tormerio.device.clean.memory;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IAppMemoryProcessListener extends IInterface {
    void onFinished() throws RemoteException;
    void onItemProcessed(int what, int total, HSAppMemory memory) throws RemoteException;
    void onCleaned(List<HSAppMemory> memories, long freedSize) throws RemoteException;
    void onError(int errorCode, String errorMessage) throws RemoteException;

    public static abstract class Stub extends Binder implements IAppMemoryProcessListener{
        /**
         * Every Proxy call writes this token and onTransact checks it with enforceInterface. Both
         * ends must use the same string or the transaction is rejected.
         */
        private static final String DESCRIPTOR = "com.tormerio.device.clean.memory.IAppMemoryProcessListener";
        /**
         * Codes start at FIRST_CALL_TRANSACTION and rise by one per method. The Stub switch and
         * the Proxy calls share these constants, so renumbering only one side breaks dispatch.
         */
        static final int TRANSACTION_onFinished = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onItemProcessed = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onCleaned = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onError = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            // Registers this object as the local implementation for DESCRIPTOR, which is what lets
            // queryLocalInterface in asInterface find it without wrapping it in a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IAppMemoryProcessListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // A non-null result means the binder lives in this process, so calls go straight to
            // the object instead of through Parcels.
            IInterface iin = (IInterface) binder.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IAppMemoryProcessListener) {
                return ((IAppMemoryProcessListener) iin);
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flag) throws RemoteException{
            switch (code){
                // Answers the framework's descriptor query so a caller can tell which interface
                // this binder implements.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onFinished:
                    data.enforceInterface(DESCRIPTOR);
                    this.onFinished();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onItemProcessed:
                    data.enforceInterface(DESCRIPTOR);
                    int what, total;
                    HSAppMemory memory = null;
                    what = data.readInt();
                    total = data.readInt();
                    // The leading int is a presence flag written by the Proxy. A 0 means the
                    // memory is null; any other value means HSAppMemory fields follow.
                    if (data.readInt() == 0){
                        memory = null;
                    } else {
                        memory = HSAppMemory.CREATOR.createFromParcel(data);
                    }
                    this.onItemProcessed(what, total, memory);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onCleaned:
                    data.enforceInterface(DESCRIPTOR);
                    // The list and the size are read in the order Proxy.onCleaned writes them;
                    // swapping the two reads would misread the parcel.
                    List<HSAppMemory> list = data.createTypedArrayList(HSAppMemory.CREATOR);
                    long size = data.readLong();
                    this.onCleaned(list, size);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onError:
                    data.enforceInterface(DESCRIPTOR);
                    int errorCode;
                    String errorMessage;
                    errorCode = data.readInt();
                    errorMessage = data.readString();
                    this.onError(errorCode, errorMessage);
                    reply.writeNoException();
                    return true;
            }
            // Lets Binder handle any code not matched above.
            return super.onTransact(code, data, reply, flag);
        }

        private static class Proxy implements IAppMemoryProcessListener{
            private IBinder remote;

            Proxy(IBinder remote){
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onFinished() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try{
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes this a blocking two-way call, so the thread waits until the
                    // receiver's onFinished returns.
                    remote.transact(Stub.TRANSACTION_onFinished, data, reply, 0);
                    // Rethrows on this side any exception the receiver wrote in place of
                    // writeNoException.
                    reply.readException();
                } finally {
                    // Both Parcels come from a shared pool, so they are returned in finally even
                    // when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
            public void onItemProcessed(int what, int total, HSAppMemory memory) throws RemoteException{
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try{
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(what);
                    data.writeInt(total);
                    // Writes 1 followed by the object's fields, or 0 alone for null, matching the
                    // flag the Stub checks before calling createFromParcel.
                    if (memory != null){
                        data.writeInt(1);
                        memory.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(Stub.TRANSACTION_onItemProcessed, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            public void onCleaned(List<HSAppMemory> list, long size) throws RemoteException{
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try{
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Pairs with createTypedArrayList on the Stub side, which rebuilds each
                    // element through HSAppMemory.CREATOR.
                    data.writeTypedList(list);
                    data.writeLong(size);
                    remote.transact(Stub.TRANSACTION_onCleaned, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            public void onError(int errorCode, String errorMessage) throws RemoteException{
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try{
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(errorCode);
                    data.writeString(errorMessage);
                    remote.transact(Stub.TRANSACTION_onError, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

        }

    }
}
