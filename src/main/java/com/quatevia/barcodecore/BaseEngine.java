/*
 * Connects a client to a service in kBarcodeServicePackage and exposes that service as the typed
 * AIDL interface T. initialize() starts the service and then binds to it. The ServiceConnection
 * built in the constructor fills mService through the subclass's binderAsInterface and reports
 * Connected or Disconnected to the listener. Subclasses gate their remote calls on
 * mServiceDisconnected and mService, which those callbacks maintain.
 */
package com.quatevia.barcodecore;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.util.Log;

public abstract class BaseEngine<T extends IInterface> {

	private static final String TAG="BaseEngine";
	/**
	 * Engine onStatusChangedListener
	 *
	 */
	public interface OnEngineStatusChangeListener {
        /**
         * Called when the connection to the barcode service changes.
         */
        void onEngineStatusChanged(EngineStatus status);
    }
	
	 public enum EngineStatus {
			Disconnected(0), Connected(1);
			private  EngineStatus(int value){
				this.mVal = value;
			}
			private int mVal;
			public int getVal(){
				return mVal;
			}
		}
	
	protected T mService;
	protected Context mCtx;
    private ServiceConnection mServiceConnection;
    protected static final String kBarcodeServicePackage="com.quatevia.barcodeservice";
    protected boolean mServiceDisconnected = false;
    protected OnEngineStatusChangeListener mListener;
    public BaseEngine(Context context,OnEngineStatusChangeListener listener){
        mServiceConnection = new ServiceConnection() {
				public void onServiceConnected(
                    ComponentName componentName, IBinder iBinder) {
                    Log.v(TAG, "onServiceConnected");
                    // A null result from the subclass is only logged, and Connected is still
                    // reported below; isEngineReady stays false in that case.
                    mService = binderAsInterface(iBinder);
                    if (mService == null)
                        Log.e(TAG, "Failed to bind  service");

                    // Pauses 100 ms on the thread that delivers the callback before marking the
                    // link up and notifying the listener.
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mServiceDisconnected = false;

                    if(null!=mListener)
                    	mListener.onEngineStatusChanged(EngineStatus.Connected);
                }

                public void onServiceDisconnected(
                    ComponentName componentName) {
                    Log.i(TAG, "onServiceDisconnected()");
                    // The listener runs before the flag and the reference are cleared, so
                    // isEngineReady() still returns true while it handles Disconnected.
                    if(null!=mListener)
                    	mListener.onEngineStatusChanged(EngineStatus.Disconnected);
                    mServiceDisconnected = true;
                    mService = null;
                }
            };
        mCtx=context;
        mListener=listener;
    }
	
   
    private void startBarcodeService() {
        Intent intentStartBarcodeService = new Intent();
        intentStartBarcodeService.setAction(
            getServiceAction());
        // setPackage makes the Intent explicit, which newer Android releases require for
        // bindService; the target service must accept the action returned by getServiceAction().
        intentStartBarcodeService.setPackage(kBarcodeServicePackage);
        mCtx.startService(intentStartBarcodeService);
    }

    public abstract String getServiceAction();
    public abstract T binderAsInterface(IBinder iBinder);

    private void bindBarcodeService() {
        Intent intentBindBarcodeService = new Intent();
        intentBindBarcodeService.setAction(
            getServiceAction());
        intentBindBarcodeService.setPackage(kBarcodeServicePackage);

        // BIND_AUTO_CREATE creates the service if needed; the connection itself arrives later
        // through mServiceConnection, not from this call.
        mCtx.bindService(
            intentBindBarcodeService,
            mServiceConnection,
            Context.BIND_AUTO_CREATE);
    }
   
    /**
     * True only after a connection callback produced a non-null interface and no disconnect has
     * followed.
     */
    public boolean isEngineReady() {
       return !mServiceDisconnected && mService !=null;
    }

    public void release(){
        // Unbinds only when both are set; mService and mServiceDisconnected keep their current
        // values.
        if (null != mCtx && mServiceConnection != null) {
            mCtx.unbindService(mServiceConnection);
        } else{
            if(mCtx==null)
                Log.w(TAG,"mCtx is null");
            else if(mServiceConnection==null)
                Log.w(TAG,"mSerConn is null");
        }
        Log.i(TAG, "released");
    }
   
    public void initialize() {
        // The service is started before binding, so it keeps running after this client unbinds
        // until it is stopped. Remote calls work only once the Connected callback has set
        // mService.
        startBarcodeService();
        bindBarcodeService();
    }
}
