/*
 * Exposes one public Delegate that forwards every call unchanged to one of two broadcast-based
 * controllers. The constructor chooses between them once, from the platform API level. Because the
 * proxy is a lazy singleton, that choice holds for the life of the process. For example,
 * startScan(ctx, f) on a device with SDK_INT 28 sends com.rscja.scanner.action.START_BARCODE_RFID,
 * while on 27 or 29 it sends android.intent.action.START_BARCODE_RFID.
 */
package com.e.scanner;

import android.content.Context;
import android.os.Build;

import com.e.Delegate;

public class ScannerControlProxy implements Delegate {

    /**
     * Created on the first getInstance call and reused by every later call.
     */
    private static ScannerControlProxy instance;
    /**
     * These field initializers run before the constructor body, so both controllers exist by the
     * time delegate is assigned. Both singletons are therefore created even though only one is
     * used.
     */
    private Delegate androidControl = AndroidScannerControl.getInstance();
    private Delegate rscjaControl = RscjaScannerControl.getInstance();
    /**
     * Stays null only until the constructor runs; after that it always points to one of the two
     * controllers above.
     */
    private Delegate delegate = null;

    /**
     * Double-checked creation: the inner check inside the lock keeps two racing first callers from
     * constructing two proxies.
     */
    public static ScannerControlProxy getInstance(){
        if(null == instance){
            synchronized (ScannerControlProxy.class){
                if(null == instance){
                    instance = new ScannerControlProxy();
                }
            }
        }
        return instance;
    }

    @Override
    public void disableFunction(Context context, int function) {
        // Every override passes its arguments straight to delegate. Null checks and the 100 ms
        // pauses happen inside the chosen controller, not here.
        delegate.disableFunction(context,function);
    }

    @Override
    public void startScan(Context context, int function) {
        delegate.startScan(context,function);
    }

    @Override
    public void stopScan(Context context, int function) {
        delegate.stopScan(context,function);
    }

    @Override
    public void setOutputMode(Context context, int mode) {
        delegate.setOutputMode(context,mode);
    }

    @Override
    public void setBarcodeFormat(Context context, int format) {
        delegate.setBarcodeFormat(context,format);
    }

    @Override
    public void trimLeft(Context context, int num) {
        delegate.trimLeft(context,num);
    }

    @Override
    public void trimRight(Context context, int num) {
        delegate.trimRight(context,num);
    }

    @Override
    public void setTimeout(Context context, int time) {
        delegate.setTimeout(context,time);
    }

    @Override
    public void closeKeyboardAssistant(Context context) {
        delegate.closeKeyboardAssistant(context);
    }

    @Override
    public void setPrefix(Context context, String prefix) {
        delegate.setPrefix(context,prefix);
    }

    @Override
    public void setFilterChars(Context context, String chars) {
        delegate.setFilterChars(context,chars);
    }

    @Override
    public void setEnterEnabled(Context context, boolean enter) {
        delegate.setEnterEnabled(context,enter);
    }

    @Override
    public void setTabEnabled(Context context, boolean tab) {
        delegate.setTabEnabled(context,tab);
    }

    @Override
    public void setContinuousScan(Context context, boolean isContinuous) {
        delegate.setContinuousScan(context,isContinuous);
    }

    @Override
    public void setScanFailureBroadcast(Context context, boolean enable) {
        delegate.setScanFailureBroadcast(context,enable);
    }

    @Override
    public void setReleaseScanStop(Context context, boolean enable) {
        delegate.setReleaseScanStop(context,enable);
    }

    @Override
    public void enableFunction(Context context, int function) {
        delegate.enableFunction(context,function);
    }

    private static boolean isSdk28() {
        // This is an exact equality test against API 28, so API 27 and API 29 or later both get
        // the android.intent controller.
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.P;
    }

    @Override
    public void setZebraParam(Context context, int paramId, int paramValue) {
        delegate.setZebraParam(context,paramId,paramValue);
    }

    @Override
    public void setSuffix(Context context, String suffix) {
        delegate.setSuffix(context,suffix);
    }

    @Override
    public void setResultBroadcast(Context context, String broadcastAction, String data) {
        delegate.setResultBroadcast(context,broadcastAction,data);
    }

    @Override
    public void setSuccessSound(Context context, boolean successSound) {
        delegate.setSuccessSound(context,successSound);
    }

    private ScannerControlProxy() {
        // Android 9 devices use the rscja scanner actions, all others the android.intent ones
        delegate = isSdk28()?rscjaControl:androidControl;
    }

    @Override
    public void setVibrate(Context context, boolean vibrate) {
        delegate.setVibrate(context,vibrate);
    }

    @Override
    public void setFailureSound(Context context, boolean failureSound) {
        delegate.setFailureSound(context,failureSound);
    }
}
