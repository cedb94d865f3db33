/*
 * Binder IPC interface that reports a request's outcome as a success flag, an error message and a
 * result string. `Stub` is the service side: `onTransact` checks the interface token, dispatches
 * codes 1 to 3, and writes a no-exception header followed by the value. `Proxy` is the client
 * side: it writes the token, transacts with the matching code, then reads the header and value
 * back. `asInterface` returns the local object when it is in the same process and wraps the binder
 * in a `Proxy` otherwise. `setDefaultImpl` installs a fallback used when a transaction is not
 * handled.
 */
package cn.norvavio.note.noteservice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IWPSRequestResult extends IInterface {
    boolean isSuccess() throws RemoteException;

    String getErrorMsg() throws RemoteException;

    String getResult() throws RemoteException;

    abstract class Stub extends Binder implements IWPSRequestResult {
        private static final String DESCRIPTOR = "cn.norvavio.note.noteservice.aidl.IWPSRequestResult";
        /**
         * These codes must agree with the literals 1, 2 and 3 passed to `transact` in `Proxy` and
         * matched in `onTransact`.
         */
        static final int TRANSACTION_getErrorMsg = 2;
        static final int TRANSACTION_getResult = 3;
        static final int TRANSACTION_isSuccess = 1;

        private static class Proxy implements IWPSRequestResult {
            /**
             * Process-wide fallback shared by every proxy; `setDefaultImpl` fills it at most once.
             */
            public static IWPSRequestResult sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                mRemote = iBinder;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getErrorMsg() throws RemoteException {
                String result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // `transact` returning false means the remote did not handle the code; only
                    // then, and only with a default set, is the call answered locally. Otherwise
                    // `readException` rethrows any exception the remote wrote before the string is
                    // read.
                    if (mRemote.transact(2, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        result = reply.readString();
                    } else {
                        result = Stub.getDefaultImpl().getErrorMsg();
                        return result;
                    }
                } finally {
                    // Both pooled parcels are recycled on every path, including the early return
                    // through the default implementation.
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public String getResult() throws RemoteException {
                String result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (mRemote.transact(3, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        result = reply.readString();
                    } else {
                        result = Stub.getDefaultImpl().getResult();
                        return result;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public boolean isSuccess() throws RemoteException {
                boolean success = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (mRemote.transact(1, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        // The boolean travels as an int written as 1 or 0; any nonzero value reads
                        // as true.
                        success = reply.readInt() != 0;
                        return success;
                    }
                    boolean isSuccess = Stub.getDefaultImpl().isSuccess();
                    return isSuccess;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IWPSRequestResult getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * A null binder yields null. In the same process `queryLocalInterface` finds the `Stub`
         * itself, so calls become direct Java calls with no parceling.
         */
        public static IWPSRequestResult asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            return (queryLocalInterface == null || !(queryLocalInterface instanceof IWPSRequestResult)) ? new Proxy(iBinder) : (IWPSRequestResult) queryLocalInterface;
        }

        /**
         * A second non-null install throws. A null argument returns false and leaves the slot
         * empty, so a later non-null call still succeeds.
         */
        public static boolean setDefaultImpl(IWPSRequestResult iWPSRequestResult) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (iWPSRequestResult == null) {
                return false;
            } else {
                Proxy.sDefaultImpl = iWPSRequestResult;
                return true;
            }
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each handled code returns true; any other code goes to `Binder.onTransact`.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String result;
            boolean isSuccess;
            switch (code) {
                case 1:
                    // `enforceInterface` throws a `SecurityException` when the caller's token
                    // differs from `DESCRIPTOR`.
                    data.enforceInterface(DESCRIPTOR);
                    isSuccess = isSuccess();
                    reply.writeNoException();
                    reply.writeInt(isSuccess ? 1 : 0);
                    return true;
                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    result = getErrorMsg();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                case 3:
                    data.enforceInterface(DESCRIPTOR);
                    result = getResult();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                // This code is answered with the descriptor alone, without reading a token from
                // `data`.
                case 1598968902:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    /**
     * No-op implementation returning null, null, false and a null binder; it can be passed to
     * `setDefaultImpl`.
     */
    class Default implements IWPSRequestResult {
        public IBinder asBinder() {
            return null;
        }

        public String getErrorMsg() {
            return null;
        }

        public String getResult() {
            return null;
        }

        public boolean isSuccess() {
            return false;
        }
    }
}
