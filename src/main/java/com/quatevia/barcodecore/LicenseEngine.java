/*
 * Wraps the license Binder interface for callers, as a subclass of BaseEngine. getServiceAction
 * returns the ILicenseService descriptor, and binderAsInterface turns an IBinder into an
 * ILicenseService through Stub.asInterface. Each public method casts the inherited mService and
 * calls the remote method. Failures are logged and turned into a fallback value (false, -1 or
 * null) instead of being thrown.
 */
package com.quatevia.barcodecore;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.Map;

public final class LicenseEngine extends BaseEngine{
    private static final String TAG = "LicenseEngine";
    private static final String SERVICE_DESCRIPTOR = "com.quatevia.barcodecore.ILicenseService";

    public LicenseEngine(Context context, OnEngineStatusChangeListener listener) {
        super(context, listener);
    }

    @Override
    public IInterface binderAsInterface(IBinder service) {
        return this.asLicenseService(service);
    }

    @Override
    public String getServiceAction() {
        return SERVICE_DESCRIPTOR;
    }

    /**
     * 激活license
     * @return 是否激活成功
     */
    public boolean activate(final String appID){
        // A null service, a RemoteException and any other exception are all logged and give false,
        // so false can mean either a rejected code or a service that could not be reached.
        try {
            if(null != mService) {
                return ((ILicenseService) mService).activate(appID);
            }
            else {
                android.util.Log.i(TAG, "LicenseService is not bound when requestSignature.");
            }
        } catch (RemoteException e) {
            android.util.Log.e(TAG, "requestSignature remote error", e);
        } catch (Exception unknownE) {
            android.util.Log.e(TAG, "requestSignature unknown error", unknownE);
        }
        return false;
    }

    /**
     * 设置License参数
     */
    public boolean setLicenseOption(LicenseOptionType option, int value, Map<Integer, String> objParam){
        // The check uses the mServiceDisconnected flag rather than a null test on mService. The
        // method returns true as soon as the remote void call completes without throwing; it does
        // not report whether the service accepted the value.
        if(!mServiceDisconnected) {
            try{
                ((ILicenseService) mService).setLicenseOption(option.getVal(), value, objParam);
                return true;
            }
            catch(RemoteException e) {
                android.util.Log.e(TAG, "setLicenseOption failed", e);
            }
        }
        else {
            android.util.Log.e(TAG, "setScanOption-Service is not available");
        }
        return false;
    }

    /**
     * 获取License参数
     */
    public int getLicenseOption(ScanOptionType option){
        if(!mServiceDisconnected){
            try{
                // On failure the method returns -1, which a caller cannot tell apart from an
                // option whose value really is -1.
                return ((ILicenseService)mService).getLicenseOption(option.getVal());
            }
            catch(RemoteException e) {
                android.util.Log.e(TAG, "getLicenseOption failed", e);
            }
        }
        else {
            android.util.Log.e(TAG, "getLicenseOption-Service is not available");
        }

        return -1;
    }

    /**
     * 获取License扩展参数
     */
    public Map<Integer, String> getLicenseOptionExt(ScanOptionType option){
        if(!mServiceDisconnected){
            try{
                // Returns null when the service is marked disconnected or the call fails.
                return ((ILicenseService)mService).getLicenseOptionExt(option.getVal());
            }
            catch(RemoteException e) {
                android.util.Log.e(TAG, "getLicenseOptionExt failed", e);
            }
        }
        else {
            android.util.Log.e(TAG, "getLicenseOptionExt-Service is not available");
        }

        return null;
    }

    public ILicenseService asLicenseService(IBinder binder){
        return ILicenseService.Stub.asInterface(binder);
    }
}
