/*
 * Drives a barcode/RFID scan service through broadcast Intents whose actions all begin with
 * com.rscja.scanner.action. The action suffixes, extra keys and argument handling match those in
 * AndroidScannerControl. Apart from the lazy singleton, no state is held. A null context makes any
 * call do nothing, and no call reads a reply. Only enableFunction and disableFunction pause the
 * caller for 100 ms after sending. ScannerControlProxy selects this class only when
 * Build.VERSION.SDK_INT equals 28.
 */
package com.e.scanner;

import android.content.Context;
import android.content.Intent;

import com.e.Delegate;

/**
 * Package-private, so code outside com.e.scanner reaches it through ScannerControlProxy.
 */
class RscjaScannerControl implements Delegate {

    /**
     * Holds the shared instance; it stays null until the first getInstance call.
     */
    private static RscjaScannerControl instance;
    /**
     * A private constructor means objects come only from getInstance.
     */
    private RscjaScannerControl() {
    }
    /**
     * The double null check lets later calls skip the lock. The check inside the lock stops two
     * threads racing at first use from each building an instance.
     */
    public static RscjaScannerControl getInstance(){
        if(null == instance){
            synchronized (RscjaScannerControl.class){
                if(null == instance){
                    instance = new RscjaScannerControl();
                }
            }
        }
        return instance;
    }

    private String TAG = "ScannerInerface";
    /**
     * While this is false, the guarded log calls are skipped and their messages are never built.
     */
    private boolean debugEnabled = false;
    private void log(String tag, String message) {
    }


    @Override
    public void disableFunction(Context context, int function) {
        // Each method here starts by returning when context is null, so nothing is sent and no
        // exception is raised.
        if (context == null)
            return;
        if (debugEnabled)
            log(TAG, "关闭功能模块 function=" + function);
        // The broadcast goes out with the command in the action and its argument in the "function"
        // extra. Both strings are sent verbatim, so they must match what the receiver listens for.
        Intent intent = new Intent("com.rscja.scanner.action.DISABLE_FUNCTION_BARCODE_RFID");
        intent.putExtra("function", function);
        context.sendBroadcast(intent);
        try {
            // sendBroadcast returns before the Intent is delivered. This sleep keeps the caller
            // blocked at least 100 ms after queuing, which spaces out whatever the caller sends
            // next.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            // If interrupted, the pause ends early, the trace is printed and the method returns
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
        // Returns right after queuing the broadcast; scan results, if any, are not delivered
        // through this method.
        Intent intent = new Intent("com.rscja.scanner.action.START_BARCODE_RFID");
        intent.putExtra("function", function);
        context.sendBroadcast(intent);
    }

    @Override
    public void stopScan(Context context, int function) {
        if (context == null)
            return;
        if (debugEnabled)
            log(TAG, "停止扫描 function=" + function);
        Intent intent = new Intent("com.rscja.scanner.action.STOP_BARCODE_RFID");
        intent.putExtra("function", function);
        context.sendBroadcast(intent);
    }

    @Override
    public void setOutputMode(Context context, int mode) {
        if (context == null)
            return;
        if (debugEnabled)
            log(TAG, "输出模式 mode=" + mode);
        Intent intent = new Intent("com.rscja.scanner.action.OUTPUT_BARCODE_RFID");
        // The mode is sent as given, with no range check.
        intent.putExtra("mode", mode);
        context.sendBroadcast(intent);
    }

    @Override
    public void setBarcodeFormat(Context context, int format) {
        if (context == null)
            return;
        if (debugEnabled)
            log(TAG, "设置条码编码格式 format=" + format);
        Intent intent = new Intent("com.rscja.scanner.action.FORMAT_BARCODE");
        intent.putExtra("format", format);
        context.sendBroadcast(intent);
    }

    @Override
    public void trimLeft(Context context, int num) {
        if (context == null)
            return;
        if (debugEnabled)
            log(TAG, "截取左边字符串 num=" + num);
        Intent intent = new Intent("com.rscja.scanner.action.TRIM_LEFT_CHARACTER_BARCODE_RFID");
        // num is not checked, so zero or negative values go out unchanged.
        intent.putExtra("num", num);
        context.sendBroadcast(intent);
    }

    @Override
    public void trimRight(Context context, int num) {
        if (context == null)
            return;
        if (debugEnabled)
            log(TAG, "截取右边字符串 num=" + num);
        Intent intent = new Intent("com.rscja.scanner.action.TRIM_RIGHT_CHARACTER_BARCODE_RFID");
        // Same handling as trimLeft, but sent with the TRIM_RIGHT action.
        intent.putExtra("num", num);
        context.sendBroadcast(intent);
    }

    @Override
    public void setTimeout(Context context, int time) {
        if (context == null)
            return;
        if (debugEnabled)
            log(TAG, "设置超时时间 time=" + time);
        Intent intent = new Intent("com.rscja.scanner.action.TIMEOUT_BARCODE_RFID");
        // time is forwarded as is; no unit conversion or bounds check happens here.
        intent.putExtra("time", time);
        context.sendBroadcast(intent);
    }

    @Override
    public void closeKeyboardAssistant(Context context) {
        if (context == null)
            return;
        if (debugEnabled)
            log(TAG, "关闭键盘助手总开关");
        // The action is sent with no extras.
        context.sendBroadcast(new Intent("com.rscja.scanner.action.CLOSE_BARCODE_RFID"));
    }

    @Override
    public void enableFunction(Context context, int function) {
        if (context == null)
            return;
        if (debugEnabled)
            log(TAG, "打开功能模块 function=" + function);
        // Pauses 100 ms like disableFunction. For example, enableFunction immediately followed by
        // startScan puts at least 100 ms between the two broadcasts.
        Intent intent = new Intent("com.rscja.scanner.action.ENABLE_FUNCTION_BARCODE_RFID");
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
        Intent intent = new Intent("com.rscja.scanner.action.FILTER_CHARACTER_BARCODE_RFID");
        // A null chars string becomes a null extra instead of an error.
        intent.putExtra("chars", chars);
        context.sendBroadcast(intent);
    }

    @Override
    public void setEnterEnabled(Context context, boolean enter) {
        if (context == null)
            return;
        if (debugEnabled)
            log(TAG, "是否启用回车 enter=" + enter);
        Intent intent = new Intent("com.rscja.scanner.action.ENABLE_ENTER_BARCODE_RFID");
        // Boolean options are sent as boolean extras named after the parameter.
        intent.putExtra("enter", enter);
        context.sendBroadcast(intent);
    }

    @Override
    public void setTabEnabled(Context context, boolean tab) {
        if (context == null)
            return;
        if (debugEnabled)
            log(TAG, "是否启用TAB tab=" + tab);
        Intent intent = new Intent("com.rscja.scanner.action.ENABLE_TAB_BARCODE_RFID");
        intent.putExtra("tab", tab);
        context.sendBroadcast(intent);
    }

    @Override
    public void setContinuousScan(Context context, boolean isContinuous) {
        if (context == null)
            return;
        if (debugEnabled)
            log(TAG, "设置连续扫描 isContinuous=" + isContinuous);
        Intent intent = new Intent("com.rscja.scanner.action.CONTINUOUS_SCAN_BARCODE_RFID");
        intent.putExtra("isContinuous", isContinuous);
        context.sendBroadcast(intent);
    }

    @Override
    public void setScanFailureBroadcast(Context context, boolean enable) {
        if (context == null)
            return;
        if (debugEnabled)
            log(TAG, "扫描失败是否发送广播  enable" + enable);
        Intent intent = new Intent("com.rscja.scanner.action.SCAN_FAILURE_BROADCAST");
        // Sent under the key "enable", which setReleaseScanStop also uses; only the action tells
        // the two settings apart.
        intent.putExtra("enable", enable);
        context.sendBroadcast(intent);
    }

    @Override
    public void setReleaseScanStop(Context context, boolean enable) {
        if (context == null)
            return;
        if (debugEnabled && debugEnabled)
            log(TAG, "松开扫描按键是否停止扫描  enable" + enable);
        Intent intent = new Intent("com.rscja.scanner.action.SCAN_RELEASESCAN");
        intent.putExtra("enable", enable);
        context.sendBroadcast(intent);
    }

    @Override
    public void setPrefix(Context context, String prefix) {
        if (context == null)
            return;
        if (debugEnabled)
            log(TAG, "设置前缀字符 prefix=" + prefix);
        Intent intent = new Intent("com.rscja.scanner.action.PREFIX_CHARACTER_BARCODE_RFID");
        // A null prefix is sent as a null extra.
        intent.putExtra("prefix", prefix);
        context.sendBroadcast(intent);
    }

    @Override
    public void setZebraParam(Context context, int paramId, int paramValue) {
        if (context == null)
            return;
        log(TAG, "setParam_zebra paramId=" + paramId + " ,paramValue=" + paramValue);
        Intent intent = new Intent("com.rscja.scanner.action.SCAN_ZEBRA_PARAM_SET");
        // paramId and paramValue travel together in a single broadcast, the only command here with
        // two extras.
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
        Intent intent = new Intent("com.rscja.scanner.action.SUFFIX_CHARACTER_BARCODE_RFID");
        // A null suffix is passed through as a null extra.
        intent.putExtra("suffix", suffix);
        context.sendBroadcast(intent);
    }

    @Override
    public void setVibrate(Context context, boolean vibrate) {
        if (context == null)
            return;
        if (debugEnabled && debugEnabled)
            log(TAG, "扫描成功是否震动提示 vibrate=" + vibrate);
        Intent intent = new Intent("com.rscja.scanner.action.VIBRATE_BARCODE_RFID");
        intent.putExtra("vibrate", vibrate);
        context.sendBroadcast(intent);
    }

    @Override
    public void setFailureSound(Context context, boolean failureSound) {
        if (context == null)
            return;
        if (debugEnabled)
            log(TAG, "播放提示音  failureSound=" + failureSound);
        Intent intent = new Intent("com.rscja.scanner.action.FAIL_SOUND_BARCODE_RFID");
        intent.putExtra("failureSound", failureSound);
        context.sendBroadcast(intent);
    }

    @Override
    public void setResultBroadcast(Context context, String broadcastAction, String data) {
        if (context == null)
            return;
        if (debugEnabled)
            log(TAG, "扫描结果接收广播  broadcastAction" + broadcastAction + "  data=" + data);
        Intent intent = new Intent("com.rscja.scanner.action.SCAN_RESULT_BROADCAST");
        // broadcastAction is stored under "resultAction" and data under "data". Either may be null
        // and is still sent.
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
        Intent intent = new Intent("com.rscja.scanner.action.SUCCESS_SOUND_BARCODE_RFID");
        // Success and failure sounds are separate commands; setFailureSound uses
        // FAIL_SOUND_BARCODE_RFID.
        intent.putExtra("successSound", successSound);
        context.sendBroadcast(intent);
    }
}
