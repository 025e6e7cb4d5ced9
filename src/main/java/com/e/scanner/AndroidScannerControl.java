/*
 * Drives a barcode/RFID scan service by sending one broadcast Intent per call. Each Intent carries
 * an action from the android.intent.action namespace, with the call's argument stored as an extra.
 * Apart from the lazily built singleton, no state is kept. No call waits for a reply or reads one,
 * so nothing here shows whether a setting took effect. Of all the methods, only enableFunction and
 * disableFunction block the caller, pausing 100 ms after sending. ScannerControlProxy picks this
 * class whenever the device's SDK_INT is not 28.
 */
package com.e.scanner;

import android.content.Context;
import android.content.Intent;

import com.e.Delegate;

/**
 * Package-private, so code outside com.e.scanner cannot name this class directly and uses the
 * public ScannerControlProxy instead.
 */
class AndroidScannerControl implements Delegate {

    /**
     * Holds the single shared instance; it stays null until the first getInstance call creates it.
     */
    private static AndroidScannerControl instance;
    /**
     * A private constructor leaves getInstance as the only way to obtain an object of this class.
     */
    private AndroidScannerControl() {
    }
    /**
     * The first null check skips the lock once the instance exists. The second check, inside the
     * lock, makes a thread that lost the race at first use return the object the winner built
     * instead of constructing another.
     */
    public static AndroidScannerControl getInstance(){
        if(null == instance){
            synchronized (AndroidScannerControl.class){
                if(null == instance){
                    instance = new AndroidScannerControl();
                }
            }
        }
        return instance;
    }

    private String TAG = "ScannerInerface";
    /**
     * While this is false, no log call runs, so the message strings are never concatenated.
     */
    private boolean debugEnabled = false;
    private void log(String tag, String message) {
    }


    @Override
    public void disableFunction(Context context, int function) {
        // A null context turns the call into a silent no-op: nothing is sent and nothing is
        // thrown. Every method in this class begins with the same guard.
        if (context == null)
            return;
        if (debugEnabled)
            log(TAG, "关闭功能模块 function=" + function);
        // The action string picks the command and the "function" extra carries its argument. Both
        // are sent exactly as written, so editing either one changes the message the receiver
        // gets.
        Intent intent = new Intent("android.intent.action.DISABLE_FUNCTION_BARCODE_RFID");
        intent.putExtra("function", function);
        context.sendBroadcast(intent);
        try {
            // sendBroadcast queues the Intent and returns at once. This pause holds the caller for
            // at least 100 ms afterwards, so the caller's next broadcast follows with that gap.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            // An interrupt cuts the pause short; the exception is printed and the method returns
            // normally.
            e.printStackTrace();
        }
    }

    @Override
    public void startScan(Context context, int function) {
        if (context == null)
            return;
        if (debugEnabled)
            log(TAG, "开始扫描或者读卡 function=" + function);
        // This is fire-and-forget: the method returns as soon as the Intent is queued, long before
        // any scan or card read could finish.
        Intent intent = new Intent("android.intent.action.START_BARCODE_RFID");
        intent.putExtra("function", function);
        context.sendBroadcast(intent);
    }

    @Override
    public void stopScan(Context context, int function) {
        if (context == null)
            return;
        if (debugEnabled)
            log(TAG, "停止扫描 function=" + function);
        Intent intent = new Intent("android.intent.action.STOP_BARCODE_RFID");
        intent.putExtra("function", function);
        context.sendBroadcast(intent);
    }

    @Override
    public void setOutputMode(Context context, int mode) {
        if (context == null)
            return;
        if (debugEnabled)
            log(TAG, "输出模式 mode=" + mode);
        Intent intent = new Intent("android.intent.action.OUTPUT_BARCODE_RFID");
        // The mode value goes out unchecked; no range is enforced here.
        intent.putExtra("mode", mode);
        context.sendBroadcast(intent);
    }

    @Override
    public void setBarcodeFormat(Context context, int format) {
        if (context == null)
            return;
        if (debugEnabled)
            log(TAG, "设置条码编码格式 format=" + format);
        Intent intent = new Intent("android.intent.action.FORMAT_BARCODE");
        intent.putExtra("format", format);
        context.sendBroadcast(intent);
    }

    @Override
    public void trimLeft(Context context, int num) {
        if (context == null)
            return;
        if (debugEnabled)
            log(TAG, "截取左边字符串 num=" + num);
        Intent intent = new Intent("android.intent.action.TRIM_LEFT_CHARACTER_BARCODE_RFID");
        // The num value is not validated, so zero or negative counts are sent unchanged.
        intent.putExtra("num", num);
        context.sendBroadcast(intent);
    }

    @Override
    public void trimRight(Context context, int num) {
        if (context == null)
            return;
        if (debugEnabled)
            log(TAG, "截取右边字符串 num=" + num);
        Intent intent = new Intent("android.intent.action.TRIM_RIGHT_CHARACTER_BARCODE_RFID");
        // Like trimLeft, this sends num unchecked, but under its own TRIM_RIGHT action.
        intent.putExtra("num", num);
        context.sendBroadcast(intent);
    }

    @Override
    public void setTimeout(Context context, int time) {
        if (context == null)
            return;
        if (debugEnabled)
            log(TAG, "设置超时时间 time=" + time);
        Intent intent = new Intent("android.intent.action.TIMEOUT_BARCODE_RFID");
        // The time value is forwarded unchanged; no unit or range is applied here.
        intent.putExtra("time", time);
        context.sendBroadcast(intent);
    }

    @Override
    public void closeKeyboardAssistant(Context context) {
        if (context == null)
            return;
        if (debugEnabled)
            log(TAG, "关闭键盘助手总开关");
        // This is the only command that carries no extras; the action alone is the message.
        context.sendBroadcast(new Intent("android.intent.action.CLOSE_BARCODE_RFID"));
    }

    @Override
    public void enableFunction(Context context, int function) {
        if (context == null)
            return;
        if (debugEnabled)
            log(TAG, "打开功能模块 function=" + function);
        // This mirrors disableFunction, including the 100 ms pause. For example, enableFunction
        // followed at once by startScan sends the start broadcast at least 100 ms after the enable
        // broadcast.
        Intent intent = new Intent("android.intent.action.ENABLE_FUNCTION_BARCODE_RFID");
        intent.putExtra("function", function);
        context.sendBroadcast(intent);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setFilterChars(Context context, String chars) {
        if (context == null)
            return;
        if (debugEnabled)
            log(TAG, "过滤字符 chars=" + chars);
        Intent intent = new Intent("android.intent.action.FILTER_CHARACTER_BARCODE_RFID");
        // A null chars string is put into the Intent as a null extra rather than being rejected.
        intent.putExtra("chars", chars);
        context.sendBroadcast(intent);
    }

    @Override
    public void setEnterEnabled(Context context, boolean enter) {
        if (context == null)
            return;
        if (debugEnabled)
            log(TAG, "是否启用回车 enter=" + enter);
        Intent intent = new Intent("android.intent.action.ENABLE_ENTER_BARCODE_RFID");
        // Boolean settings such as this one are sent as boolean extras under the parameter's own
        // name.
        intent.putExtra("enter", enter);
        context.sendBroadcast(intent);
    }

    @Override
    public void setTabEnabled(Context context, boolean tab) {
        if (context == null)
            return;
        if (debugEnabled)
            log(TAG, "是否启用TAB tab=" + tab);
        Intent intent = new Intent("android.intent.action.ENABLE_TAB_BARCODE_RFID");
        intent.putExtra("tab", tab);
        context.sendBroadcast(intent);
    }

    @Override
    public void setContinuousScan(Context context, boolean isContinuous) {
        if (context == null)
            return;
        if (debugEnabled)
            log(TAG, "设置连续扫描 isContinuous=" + isContinuous);
        Intent intent = new Intent("android.intent.action.CONTINUOUS_SCAN_BARCODE_RFID");
        intent.putExtra("isContinuous", isContinuous);
        context.sendBroadcast(intent);
    }

    @Override
    public void setScanFailureBroadcast(Context context, boolean enable) {
        if (context == null)
            return;
        if (debugEnabled)
            log(TAG, "扫描失败是否发送广播  enable" + enable);
        Intent intent = new Intent("android.intent.action.SCAN_FAILURE_BROADCAST");
        // The flag travels under the generic key "enable", the same key that setReleaseScanStop
        // uses; the two are told apart only by their action.
        intent.putExtra("enable", enable);
        context.sendBroadcast(intent);
    }

    @Override
    public void setReleaseScanStop(Context context, boolean enable) {
        if (context == null)
            return;
        if (debugEnabled && debugEnabled)
            log(TAG, "松开扫描按键是否停止扫描  enable" + enable);
        Intent intent = new Intent("android.intent.action.SCAN_RELEASESCAN");
        intent.putExtra("enable", enable);
        context.sendBroadcast(intent);
    }

    @Override
    public void setPrefix(Context context, String prefix) {
        if (context == null)
            return;
        if (debugEnabled)
            log(TAG, "设置前缀字符 prefix=" + prefix);
        Intent intent = new Intent("android.intent.action.PREFIX_CHARACTER_BARCODE_RFID");
        // A null prefix is sent as a null extra.
        intent.putExtra("prefix", prefix);
        context.sendBroadcast(intent);
    }

    @Override
    public void setZebraParam(Context context, int paramId, int paramValue) {
        if (context == null)
            return;
        log(TAG, "setParam_zebra paramId=" + paramId + " ,paramValue=" + paramValue);
        Intent intent = new Intent("android.intent.action.SCAN_ZEBRA_PARAM_SET");
        // This is the only command with two extras, paramId and paramValue, and both are sent in
        // one broadcast.
        intent.putExtra("paramId", paramId);
        intent.putExtra("paramValue", paramValue);
        context.sendBroadcast(intent);
    }

    @Override
    public void setSuffix(Context context, String suffix) {
        if (context == null)
            return;
        if (debugEnabled)
            log(TAG, "设置后缀字符 suffix=" + suffix);
        Intent intent = new Intent("android.intent.action.SUFFIX_CHARACTER_BARCODE_RFID");
        // A null suffix is sent as a null extra, just as in setPrefix.
        intent.putExtra("suffix", suffix);
        context.sendBroadcast(intent);
    }

    @Override
    public void setVibrate(Context context, boolean vibrate) {
        if (context == null)
            return;
        if (debugEnabled && debugEnabled)
            log(TAG, "扫描成功是否震动提示 vibrate=" + vibrate);
        Intent intent = new Intent("android.intent.action.VIBRATE_BARCODE_RFID");
        intent.putExtra("vibrate", vibrate);
        context.sendBroadcast(intent);
    }

    @Override
    public void setFailureSound(Context context, boolean failureSound) {
        if (context == null)
            return;
        if (debugEnabled)
            log(TAG, "播放提示音  failureSound=" + failureSound);
        Intent intent = new Intent("android.intent.action.FAIL_SOUND_BARCODE_RFID");
        intent.putExtra("failureSound", failureSound);
        context.sendBroadcast(intent);
    }

    @Override
    public void setResultBroadcast(Context context, String broadcastAction, String data) {
        if (context == null)
            return;
        if (debugEnabled)
            log(TAG, "扫描结果接收广播  broadcastAction" + broadcastAction + "  data=" + data);
        Intent intent = new Intent("android.intent.action.SCAN_RESULT_BROADCAST");
        // The caller's broadcastAction is stored under the key "resultAction", not under its
        // parameter name. Both it and data are sent even if null.
        intent.putExtra("resultAction", broadcastAction);
        intent.putExtra("data", data);
        context.sendBroadcast(intent);
    }

    @Override
    public void setSuccessSound(Context context, boolean successSound) {
        if (context == null)
            return;
        if (debugEnabled)
            log(TAG, "播放提示音 successSound=" + successSound);
        Intent intent = new Intent("android.intent.action.SUCCESS_SOUND_BARCODE_RFID");
        // The sound flags are split across two actions: this one and FAIL_SOUND_BARCODE_RFID in
        // setFailureSound.
        intent.putExtra("successSound", successSound);
        context.sendBroadcast(intent);
    }
}
