/*
 * Stand-in for the keyboard-wedge scanner service interface of the handheld terminals' SDK (com.e.Delegate),
 * which no registry serves: the settings and trigger calls that com.e.scanner's broadcast senders implement.
 */
package com.e;

import android.content.Context;

public interface Delegate extends com.scanservice.Delegate {
    void disableFunction(Context context, int function);
    void startScan(Context context, int function);
    void stopScan(Context context, int function);
    void setOutputMode(Context context, int mode);
    void setBarcodeFormat(Context context, int format);
    void trimLeft(Context context, int num);
    void trimRight(Context context, int num);
    void setTimeout(Context context, int time);
    void closeKeyboardAssistant(Context context);
    void setPrefix(Context context, String prefix);
    void setFilterChars(Context context, String chars);
    void setEnterEnabled(Context context, boolean enter);
    void setTabEnabled(Context context, boolean tab);
    void setContinuousScan(Context context, boolean isContinuous);
    void setScanFailureBroadcast(Context context, boolean enable);
    void setReleaseScanStop(Context context, boolean enable);
    void enableFunction(Context context, int function);
    void setZebraParam(Context context, int paramId, int paramValue);
    void setSuffix(Context context, String suffix);
    void setResultBroadcast(Context context, String broadcastAction, String data);
    void setSuccessSound(Context context, boolean successSound);
    void setVibrate(Context context, boolean vibrate);
    void setFailureSound(Context context, boolean failureSound);
}
