/*
 * Defines a Binder remote interface for license operations: activating with a code and reading or
 * changing license options. It follows the same client and server pattern as the barcode
 * interface. Stub.asInterface picks either the local object or a Proxy. The Proxy marshals
 * arguments with a numbered transaction code, and Stub.onTransact unpacks them in the same order
 * and calls the implementation. The two sides must agree on the descriptor string, the codes and
 * the order in which arguments are written.
 */
package com.quatevia.barcodecore;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

public interface ILicenseService extends IInterface{
    boolean activate(String code) throws RemoteException;
    void setLicenseOption(int option, int value, Map objParam) throws RemoteException;
    int getLicenseOption(int option) throws RemoteException;
    Map getLicenseOptionExt(int type) throws RemoteException;

    /**
     * A service implementing the four methods extends this class; its codes run from 1 to 4,
     * separate from the barcode interface's codes because each interface has its own descriptor.
     */
    abstract class Stub extends Binder implements ILicenseService{
        private static final String DESCRIPTOR = "com.quatevia.barcodecore.ILicenseService";
        /**
         * Stub and Proxy both use these values, so a code changed on only one side calls the wrong
         * method.
         */
        static final int TRANSACTION_activate = 1;
        static final int TRANSACTION_setLicenseOption = 2;
        static final int TRANSACTION_getLicenseOption = 3;
        static final int TRANSACTION_getLicenseOptionExt = 4;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Null gives null. A binder whose local interface is an ILicenseService is used directly
         * without parceling; any other binder is wrapped in a Proxy.
         */
        public static ILicenseService asInterface(IBinder obj){
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                return (ILicenseService)(((iin != null) && (iin instanceof ILicenseService)) ? (ILicenseService)iin :  new Proxy(obj));
            }
        }

        /**
         * Each numbered case checks the token, reads arguments in the Proxy's write order, calls
         * the implementation, and writes the no-exception header before any result. Unrecognised
         * codes go to Binder's default handling.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch(code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_activate:
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    boolean _result = this.activate(_arg0);
                    reply.writeNoException();
                    // activate's boolean is sent as 1 or 0, and the Proxy reads any non-zero value
                    // as true.
                    reply.writeInt(_result?1:0);
                    return true;
                case TRANSACTION_setLicenseOption:
                    data.enforceInterface(DESCRIPTOR);
                    int _arg01 = data.readInt();
                    int _arg1 = data.readInt();
                    // The map is read last, after option and value, mirroring the Proxy's write
                    // order; the Stub's class loader resolves value classes in it.
                    Map map = data.readHashMap(this.getClass().getClassLoader());
                    this.setLicenseOption(_arg01,_arg1,map);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getLicenseOption:
                    data.enforceInterface(DESCRIPTOR);
                    int _arg02 = data.readInt();
                    int _result1 = this.getLicenseOption(_arg02);
                    reply.writeNoException();
                    reply.writeInt(_result1);
                    return true;
                case TRANSACTION_getLicenseOptionExt:
                    data.enforceInterface(DESCRIPTOR);
                    int _arg03 = data.readInt();
                    Map _result2 = this.getLicenseOptionExt(_arg03);
                    reply.writeNoException();
                    reply.writeMap(_result2);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client side: every method writes the token and arguments, makes a blocking transact,
         * rethrows a remote exception via readException and recycles both parcels in finally.
         */
        public static class Proxy implements ILicenseService{
            private IBinder mRemote;

            public Proxy(IBinder remote){
                mRemote = remote;
            }

            @Override
            public boolean activate(String code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try{
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(code);
                    mRemote.transact(TRANSACTION_activate,data,reply, 0);
                    reply.readException();
                    // The result is read before the finally block recycles the reply, so returning
                    // from inside the try still sees the full reply.
                    return 0 != reply.readInt();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void setLicenseOption(int option, int value, Map objParam) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(option);
                    _data.writeInt(value);
                    // writeMap throws a RuntimeException if the map holds a type Parcel cannot
                    // write.
                    _data.writeMap(objParam);
                    mRemote.transact(TRANSACTION_setLicenseOption, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getLicenseOption(int option) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(option);
                    mRemote.transact(TRANSACTION_getLicenseOption, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            @Override
            public Map getLicenseOptionExt(int type) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                Map _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(type);
                    mRemote.transact(TRANSACTION_getLicenseOptionExt, _data, _reply, 0);
                    _reply.readException();
                    // The class loader is needed to recreate value classes in the returned map
                    // that Parcel cannot build by itself.
                    _result = _reply.readHashMap(getClass().getClassLoader());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }
        }
    }
}
