/*
 * Defines a Binder remote interface for a barcode service, with operations to open and release a
 * camera, scan or decode a frame into a Symbology, and read or change scan options and
 * per-symbology settings. A client calls Stub.asInterface on the service's IBinder. When the
 * binder lives in another process, that returns a Proxy, which packs each call's arguments into a
 * Parcel and sends it with a numbered transaction code. On the service side, Stub.onTransact reads
 * the arguments back in the same order, calls the concrete implementation and writes the result
 * into the reply. Both sides share the descriptor string and the transaction codes, and the order
 * of writes and reads for each code must match exactly.
 */
package com.quatevia.barcodecore;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

/**
 * Every method declares RemoteException because a Proxy call can fail while crossing the process
 * boundary.
 */
public interface IBarcodeService extends IInterface{
    void initialize(String token) throws RemoteException;
    void openCamera(int facing) throws RemoteException;
    Symbology scan() throws RemoteException;
    Symbology decode(byte[] bytes, int width, int height) throws RemoteException;
    void stopScan() throws RemoteException;
    void releaseCamera() throws RemoteException;
    void setScanOption(int type, int option, Map objParam) throws RemoteException;
    int getScanOption(int type) throws RemoteException;
    Map getScanOptionExt(int type) throws RemoteException;
    SymbologySettingData[] getAllSymbologySettings() throws RemoteException;
    boolean setSymbologySetting(String symbology, int type, int val1) throws RemoteException;
    int getSymbologySetting(String symbology, int type) throws RemoteException;

    /**
     * A concrete service extends this class and implements the interface methods; onTransact turns
     * incoming parcels into calls on those methods.
     */
    abstract class Stub extends Binder implements IBarcodeService {
        /**
         * Each proxy call writes this token and each numbered case checks it, so both sides must
         * use the identical string or the calls are rejected.
         */
        private static final String DESCRIPTOR = "com.quatevia.barcodecore.IBarcodeService";
        /**
         * The codes start at 1, which equals IBinder.FIRST_CALL_TRANSACTION, and they are the
         * contract between Stub and Proxy: renumbering one side only would route calls to the
         * wrong method.
         */
        static final int TRANSACTION_initialize = 1;
        static final int TRANSACTION_openCamera = 2;
        static final int TRANSACTION_scan = 3;
        static final int TRANSACTION_decode = 4;
        static final int TRANSACTION_stopScan = 5;
        static final int TRANSACTION_releaseCamera = 6;
        static final int TRANSACTION_setScanOption = 7;
        static final int TRANSACTION_getScanOption = 8;
        static final int TRANSACTION_getScanOptionExt = 9;
        static final int TRANSACTION_getAllSymbologySettings = 10;
        static final int TRANSACTION_setSymbologySetting = 11;
        static final int TRANSACTION_getSymbologySetting = 12;

        public Stub() {
            // Registering the descriptor lets queryLocalInterface in asInterface find this object
            // when the caller is in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. If the binder belongs to a local Stub, that object is returned
         * and calls run directly with no parceling. Otherwise the binder is wrapped in a Proxy
         * that marshals every call.
         */
        public static IBarcodeService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                return (IBarcodeService)(((iin != null) && (iin instanceof IBarcodeService)) ? (IBarcodeService)iin : new IBarcodeService.Stub.Proxy(obj));
            }
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each numbered case checks the token, reads arguments in the order the Proxy wrote them,
         * calls the implementation, and writes the no-exception header before any result, because
         * the Proxy reads that header first. Unknown codes are passed to Binder's own handling.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch(code) {
                // This reserved code asks which interface the object implements, so it answers
                // with the descriptor and has no token to check.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_initialize:
                    // enforceInterface throws SecurityException when the token written by the
                    // caller differs from DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    String licenseKey = data.readString();
                    this.initialize(licenseKey);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_openCamera:
                    data.enforceInterface(DESCRIPTOR);
                    int facing = data.readInt();
                    this.openCamera(facing);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_scan:
                    data.enforceInterface(DESCRIPTOR);
                    Symbology rsult = this.scan();
                    reply.writeNoException();
                    // A presence marker comes before the object: 1 followed by the Symbology
                    // fields, or just 0 for null. Proxy.scan reads the marker and returns null
                    // when it is 0.
                    if(rsult != null) {
                        reply.writeInt(1);
                        // Flag 1 is PARCELABLE_WRITE_RETURN_VALUE, marking the object as a return
                        // value.
                        rsult.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }

                    return true;
                case TRANSACTION_decode:
                    data.enforceInterface(DESCRIPTOR);
                    // createByteArray reads a length-prefixed array; an array sent as null arrives
                    // here as null, so decode can receive null bytes.
                    byte[] bytes = data.createByteArray();
                    int width = data.readInt();
                    int height = data.readInt();
                    Symbology decodeRet = this.decode(bytes, width, height);
                    reply.writeNoException();
                    if(decodeRet != null) {
                        reply.writeInt(1);
                        decodeRet.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }

                    return true;
                case TRANSACTION_stopScan:
                    data.enforceInterface(DESCRIPTOR);
                    this.stopScan();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_releaseCamera:
                    data.enforceInterface(DESCRIPTOR);
                    this.releaseCamera();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setScanOption:
                    data.enforceInterface(DESCRIPTOR);
                    int scanOptionType = data.readInt();
                    int scanOptionVal = data.readInt();
                    // The map comes after the two ints because the Proxy writes it last. The
                    // Stub's class loader is used to resolve value classes that Parcel cannot
                    // create by itself.
                    Map map = data.readHashMap(this.getClass().getClassLoader());
                    this.setScanOption(scanOptionType, scanOptionVal, map);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getScanOption:
                    data.enforceInterface(DESCRIPTOR);
                    int _arg01 = data.readInt();
                    int _result1 = this.getScanOption(_arg01);
                    reply.writeNoException();
                    reply.writeInt(_result1);
                    return true;
                case TRANSACTION_getScanOptionExt:
                    data.enforceInterface(DESCRIPTOR);
                    int _arg02 = data.readInt();
                    Map _result2 = this.getScanOptionExt(_arg02);
                    reply.writeNoException();
                    // writeMap is read back by readHashMap in Proxy.getScanOptionExt.
                    reply.writeMap(_result2);
                    return true;
                case TRANSACTION_getAllSymbologySettings:
                    data.enforceInterface(DESCRIPTOR);
                    SymbologySettingData[] _result = this.getAllSymbologySettings();
                    reply.writeNoException();
                    // writeTypedArray writes the length and then each element with the
                    // return-value flag. A null array is written as length -1 and reaches the
                    // Proxy's createTypedArray as null.
                    reply.writeTypedArray(_result,1);
                    return true;
                case TRANSACTION_setSymbologySetting:
                    data.enforceInterface(DESCRIPTOR);
                    String _arg04 = data.readString();
                    int _arg11 = data.readInt();
                    int _arg2 = data.readInt();
                    boolean __result3 = this.setSymbologySetting(_arg04, _arg11, _arg2);
                    reply.writeNoException();
                    // The boolean travels as 1 or 0, and the Proxy treats any non-zero int as
                    // true.
                    reply.writeInt(__result3?1:0);
                    return true;
                case TRANSACTION_getSymbologySetting:
                    data.enforceInterface(DESCRIPTOR);
                    String _arg05 = data.readString();
                    int _arg12 = data.readInt();
                    int _result4 = this.getSymbologySetting(_arg05, _arg12);
                    reply.writeNoException();
                    reply.writeInt(_result4);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * The client side of the interface. Each method obtains a request and a reply parcel,
         * writes the token and arguments, transacts synchronously and rethrows any remote failure
         * through readException. It then reads the result and recycles both parcels.
         */
        public static class Proxy implements IBarcodeService{
            /**
             * Binder of the remote service; every call is sent through it, and asBinder hands it
             * back.
             */
            private IBinder mRemote;

            public Proxy(IBinder remote){
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void initialize(String licenseKey) throws RemoteException{
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(licenseKey);
                    // Flag 0 makes the call blocking rather than one-way, so this thread waits
                    // until the service's onTransact has finished.
                    mRemote.transact(TRANSACTION_initialize, data, reply, 0);
                    // readException consumes the reply header and rethrows an exception if the
                    // service reported one.
                    reply.readException();
                }
                finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void openCamera(int facing) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(facing);
                    mRemote.transact(TRANSACTION_openCamera, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public Symbology scan() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_scan, data, reply,0);
                    reply.readException();
                    // A 0 marker skips the read and falls through to return null. Otherwise the
                    // Symbology is built, and finally runs only after createFromParcel has
                    // finished reading, so the reply is fully consumed before it is recycled.
                    if(0 != reply.readInt()) {
                        return Symbology.CREATOR.createFromParcel(reply);
                    }
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }

                return null;
            }

            @Override
            public Symbology decode(byte[] bytes, int width, int height) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The order (array, then width, then height) must match the Stub's reads. For
                    // example, a 640 by 480 frame goes out as the byte array, then 640, then 480.
                    data.writeByteArray(bytes);
                    data.writeInt(width);
                    data.writeInt(height);
                    mRemote.transact(TRANSACTION_decode, data, reply,0);
                    reply.readException();
                    if(0 != reply.readInt()) {
                        return Symbology.CREATOR.createFromParcel(reply);
                    }
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }

                return null;
            }

            @Override
            public void stopScan() throws RemoteException{
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_stopScan, data, reply,0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void releaseCamera() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try{
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_releaseCamera,data,reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setScanOption(int type, int option, Map objParam) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(type);
                    _data.writeInt(option);
                    // writeMap throws a RuntimeException when a key or value is of a type Parcel
                    // cannot write.
                    _data.writeMap(objParam);
                    mRemote.transact(TRANSACTION_setScanOption, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getScanOption(int type) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(type);
                    mRemote.transact(TRANSACTION_getScanOption, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            @Override
            public Map getScanOptionExt(int type) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                Map _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(type);
                    mRemote.transact(TRANSACTION_getScanOptionExt, _data, _reply, 0);
                    _reply.readException();
                    // The Proxy's own class loader resolves value classes in the returned map.
                    _result = _reply.readHashMap(getClass().getClassLoader());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            @Override
            public SymbologySettingData[] getAllSymbologySettings() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                SymbologySettingData[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getAllSymbologySettings, _data, _reply, 0);
                    _reply.readException();
                    // Returns null when the service returned a null array.
                    _result = _reply.createTypedArray(SymbologySettingData.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            @Override
            public boolean setSymbologySetting(String symbologyIdentifier, int type, int val1) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(symbologyIdentifier);
                    _data.writeInt(type);
                    _data.writeInt(val1);
                    mRemote.transact(TRANSACTION_setSymbologySetting, _data, _reply, 0);
                    _reply.readException();
                    // Any non-zero reply int counts as true, matching the 1 or 0 written by the
                    // Stub.
                    _result = 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            @Override
            public int getSymbologySetting(String symbologyIdentifier, int type) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(symbologyIdentifier);
                    _data.writeInt(type);
                    mRemote.transact(TRANSACTION_getSymbologySetting, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }
        }
    }
}
