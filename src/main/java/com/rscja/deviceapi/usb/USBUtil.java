/*
 * Drives one USB device through Android's UsbManager. init stores the context and manager;
 * openPort registers a broadcast receiver, asks for permission if needed, opens the device, claims
 * interface 0, records its IN and OUT endpoints by direction, and starts a background reader
 * thread. That thread keeps bulk-reading the IN endpoint, scans each chunk for a key frame that it
 * posts to a main-looper Handler for the KeyEventCallback, and appends the bytes to a bounded
 * queue. sendAndReceive(byte[], boolean) writes one padded packet and then drains that queue until
 * a CR LF pair ends a reply or 500 ms pass. closeport stops the thread, unregisters the receiver
 * and releases the connection, and a detach broadcast triggers it too.
 */
package com.rscja.deviceapi.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.rscja.utils.ByteConverter;
import com.rscja.deviceapi.interfaces.KeyEventCallback;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public class USBUtil {
    /**
     * Returns the IN endpoint's max packet size, or 0 when no endpoint is set. The reader thread
     * and receive() size their buffers from this value, so a 0 here gives them zero-length
     * buffers.
     */
    private int getInputMax() {
        int inMax;
        if (usbEndpointIn == null) {
            return 0;
        }
        inMax = usbEndpointIn.getMaxPacketSize();
        log("usbEndpointIn   inMax=" + inMax);
        return inMax;
    }

    /**
     * Returns the size that every outgoing packet is padded to. It is 0 when there is no OUT
     * endpoint, so any non-empty send then fails with -10003.
     */
    private int getOutMax() {
        int inMax;
        if (usbEndpointOut == null) {
            return 0;
        }
        inMax = usbEndpointOut.getMaxPacketSize();
        log("usbEndpointOut   inMax=" + inMax);
        return inMax;

    }

    /**
     * Both log overloads have empty bodies, so every log call in this class only builds its
     * argument. Only logE reaches Logcat.
     */
    private void log(String log) {
    }

    private void log(byte[] result) {
    }

    /**
     * Performs a direct exchange that skips the queue: one write, then one blocking read through
     * receive(). Returns null if the write reports 0 or less, or if nothing is read.
     */
    private byte[] sendAndReceive(byte[] bytesSend) {
        synchronized (this) {
            log("sendAndReceive");
            int send = send(bytesSend);
            if (send <= 0) {
                return null;
            }
            SystemClock.sleep(10);

            byte[] receive = receive();
            if (receive == null || receive.length <= 0) {
                return null;
            }
            return receive;
        }
    }

    /**
     * Returns -10001 when there is no connection or OUT endpoint, -10002 for a null array, and
     * -10003 when the data is longer than one packet. Otherwise it returns bulkTransfer's result:
     * the byte count, or a negative value on failure after the 500 ms timeout.
     */
    public int send(byte[] bytes) {
        log("send");
        if (usbConnection == null || usbEndpointOut == null) {
            log("send usbConnection==null || usbEndpointOut==null");
            return -10001;
        }

        int outMax = getOutMax();

        if (bytes == null) {
            log("send bytes==null");
            return -10002;
        }
        if (bytes.length > outMax) {
            log("send  bytes.length=" + bytes.length + "  ,outMax=" + outMax);
            return -10003;
        }

        // The packet always has the full outMax length, padded with zeros. For example, a 5-byte
        // command with outMax 64 goes out as 64 bytes, 59 of them zero.
        byte[] newBytes = new byte[outMax];
        System.arraycopy(bytes, 0, newBytes, 0, bytes.length);
        log("send data==================================>");
        log("send data=" + ByteConverter.bytesToString(newBytes, outMax));
        int bulkTransfer = usbConnection.bulkTransfer(usbEndpointOut, newBytes, outMax, 500);
        log("send result=" + bulkTransfer);
        return bulkTransfer;
    }

    /**
     * When isInventory is false, the queue is cleared first so that old bytes cannot be taken as
     * this reply. During inventory, queued frames are kept so that repeated calls go on consuming
     * the incoming stream. Returns null if nothing was written or if no CR LF-terminated frame
     * arrives within timeOut.
     */
    public byte[] sendAndReceive(byte[] bufer, boolean isInventory) {
        synchronized (this) {
            log("sendAndReceive isInventory=" + isInventory);
            if (!isInventory) {
                cleanCache();
            }

            int send = send(bufer);
            if (send <= 0) {
                return null;
            }
            // The reply comes from bytes that the reader thread queued. If that thread is not
            // running, getQueueData returns null at once.
            byte[] queueData = getQueueData(timeOut);
            log("接受返回的数据：");
            log(queueData);
            return queueData;
        }
    }

    private Context context;
    private UsbManager usbManager;
    /**
     * Milliseconds that sendAndReceive waits for a CR LF-terminated reply.
     */
    private final int timeOut = 500;
    /**
     * Receives key codes on the main thread. It may be null, in which case key frames are dropped.
     * It is set through setKeyEventCallback.
     */
    KeyEventCallback KeyEventCallback = null;
    private UsbDeviceConnection usbConnection;
    private UsbInterface usbInterface;
    private UsbEndpoint usbEndpointIn;
    private UsbEndpoint usbEndpointOut;
    private UsbReceiver usbReceiver = null;
    private PendingIntent mPermissionIntent;
    private String TAG = "DeviceAPI_USBUtil";
    /**
     * Written by the opening and closing paths and read by the reader thread and the getQueueData
     * loop, hence volatile.
     */
    private volatile boolean isRuning = false;
    /**
     * The reader loop also ends once this field no longer points to itself, so a stopped thread
     * still blocked in bulkTransfer exits after that read returns.
     */
    private volatile ReceiverData receiverDataThread = null;
    private final boolean isPassive = true;
    private final boolean isDebug = false;
    private final int MSG_KEYDOWN = 0;
    /**
     * The device that openPort last opened. closeport hands it back and clears it.
     */
    private UsbDevice currDevice = null;

    /**
     * Bound to the main looper so onKeyDown runs on the UI thread, not on the reader thread. arg1
     * carries the key byte.
     */
    Handler hand = new Handler(Looper.getMainLooper()) {
        public void handleMessage(android.os.Message msg) {
            if (msg.what == MSG_KEYDOWN) {
                log("getKeyData 按下按键：keycode=" + msg.arg1);
                if (KeyEventCallback != null) {
                    KeyEventCallback.onKeyDown(msg.arg1);
                }
            }
        }

        ;
    };

    /**
     * Holds at most 10240 bytes. When it is full, setQueueData empties it.
     */
    private LinkedBlockingQueue<Byte> queueReceive = new LinkedBlockingQueue<Byte>(10240);

    /**
     * Runs a state machine over one chunk. It accepts the header C8 8C or A5 5A, then 00 09 E6, a
     * key byte of 1 or 2, a checksum byte, and finally 0D 0A. State starts at 0 on every call, so
     * a frame split across two chunks is not recognised.
     */
    private void getKeyData(byte[] bytes) {
        if (bytes == null) {
            return;
        }

        int state = 0;
        int showKeyCode = -1;
        int dataTemp = 0;
        int checksum = 0;

        for (int i = 0; i < bytes.length; i++) {
            byte byteTemp = bytes[i];
            int data = byteTemp & 0xFF;

            switch (state) {
                case 0:
                    if (data == 0xc8)
                        state = 1;
                    else
                        state = 0;

                    if (state == 0) {
                        if (data == 0xa5)
                            state = 11;
                        else
                            state = 0;
                    }
                    break;
                case 1:
                    if (data == 0x8c)
                        state = 2;
                    else
                        state = 0;
                    break;
                case 2:
                    if (data == 0x00)
                        state = 3;
                    else
                        state = 0;
                    break;
                case 3:
                    if (data == 0x09)
                        state = 4;
                    else
                        state = 0;
                    break;
                case 4:
                    if (data == 0xe6)
                        state = 5;
                    else
                        state = 0;
                    break;
                case 5:
                    if (data == 1 || data == 2)
                        state = 6;
                    else
                        state = 0;
                    // Remembers the candidate key byte for the checksum step and for the message.
                    // Only the values 1 and 2 move on to state 6.
                    dataTemp = byteTemp;
                    break;
                case 6:
                    // checksum starts at 0, so the first time state 6 is reached it expects 0xEF ^
                    // key: 0xEE for key 1 and 0xED for key 2.
                    checksum = checksum ^ 0xef ^ dataTemp;
                    if (data == checksum) {
                        state = 7;
                    } else
                        state = 0;
                    break;
                case 7:
                    if (data == 0x0d)
                        state = 8;
                    else
                        state = 0;
                    break;
                case 8:
                    if (data == 0x0a)
                        state = 9;
                    else
                        state = 0;
                    break;
                case 11:
                    if (data == 0x5a)
                        state = 2;
                    else
                        state = 0;
                    break;
                default:
                    break;
            }

            // Stops at the first complete frame, so each chunk yields at most one key event.
            if (state == 9) {
                break;
            }
        }

        if (state == 9) {
            // arg1 is the key byte. arg2 is always -1 because showKeyCode is never changed.
            Message msg = hand.obtainMessage(MSG_KEYDOWN, dataTemp, showKeyCode);
            hand.sendMessage(msg);
        }
    }

    /**
     * Assembly state for getQueueData. lastByte carries over between calls until cleanCache resets
     * it. tempData is cleared at the start of each call.
     */
    private byte lastByte = 0;
    private ArrayList<Byte> tempData = new ArrayList<Byte>();

    /**
     * Moves queued bytes into tempData until a 0x0A follows a 0x0D, then returns everything
     * gathered, terminator included. For example, if the queue holds … 0D 0A 11, the call returns
     * up to 0A and 11 stays queued for the next call. On timeout it returns null, and the partial
     * bytes are lost when the next call clears tempData.
     */
    private byte[] getQueueData(int timeOut) {
        long strat = System.currentTimeMillis();
        tempData.clear();
        while (isRuning) {
            while (!queueReceive.isEmpty()) {
                Byte b = queueReceive.poll();
                {
                    byte currByte = b;
                    tempData.add(b);
                    if (lastByte == 0x0d && currByte == 0x0a) {
                        byte[] byteArray = new byte[tempData.size()];
                        for (int i = 0; i < byteArray.length; i++) {
                            byteArray[i] = tempData.get(i);
                        }
                        return byteArray;
                    }
                    lastByte = currByte;
                }
                // Checked inside the drain loop so that a steady stream with no CR LF still times
                // out.
                if ((System.currentTimeMillis() - strat) > timeOut) {
                    break;
                }
            }

            if ((System.currentTimeMillis() - strat) > timeOut) {
                return null;
            } else {
                try {
                    // The 1 ms sleep keeps the loop from spinning while the queue is empty.
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }
        return null;
    }

    private boolean hasPermission(UsbDevice usbDevice) {
        boolean hasPermission = usbManager.hasPermission(usbDevice);
        return hasPermission;
    }

    /**
     * Returns the first attached device whose vendor and product IDs both match, or null.
     * usbManager must already be set by init or getDeviceList.
     */
    public UsbDevice getUsbDevice(int vid, int pid) {
        Map<String, UsbDevice> deviceList = usbManager.getDeviceList();
        for (UsbDevice usbDevice : deviceList.values()) {
            int vendorId = usbDevice.getVendorId();
            int productId = usbDevice.getProductId();
            if (vendorId == vid && productId == pid) {
                log("getUsbDevice getDeviceName= " + usbDevice.getDeviceName());
                return usbDevice;
            }
        }
        log("getUsbDevice 没有对应的设备");
        return null;
    }

    private void logE(String log) {
        if (log != null)
            Log.e(TAG, log);
    }

    /**
     * Creates the PendingIntent and registers the receiver only once each. unRegisterReceiver
     * resets both, so every open after a close registers again. The same action string is used by
     * the intent and the filter, so the permission result comes back to UsbReceiver.
     */
    private void registerReceiver(Context context) {
        if (mPermissionIntent == null) {
            String ALLOW = "com.rscja.USB_PERMISSION";
            mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ALLOW), 0);
        }

        if (usbReceiver == null) {
            usbReceiver = new UsbReceiver();
            IntentFilter filter = new IntentFilter("com.rscja.USB_PERMISSION");
            filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");//要监听的广播：usb断开
            filter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");//usb插入
            context.registerReceiver(usbReceiver, filter);
        }
    }

    /**
     * The request is asynchronous. The user's answer arrives later as a broadcast that UsbReceiver
     * only logs, so the caller has to call openPort again once permission is granted.
     */
    private void requestPermission(UsbDevice usbDevice) {
        if (usbDevice == null)
            return;
        String msg = "";
        if (usbManager.hasPermission(usbDevice)) {
            msg = "requestPermission 已经获取到权限";
        } else {
            if (mPermissionIntent != null) {
                usbManager.requestPermission(usbDevice, mPermissionIntent);
                msg = "requestPermission 请求USB权限";
            } else {
                msg = "requestPermission 请注册USB广播";
            }
        }

        log(msg);
    }

    /**
     * When the queue is full, add throws IllegalStateException. The whole queue is then cleared
     * and filling continues with the next byte; the byte that failed is not re-added.
     */
    private void setQueueData(byte[] receive) {

        for (int i = 0; i < receive.length; i++) {
            try {
                queueReceive.add(receive[i]);
            } catch (IllegalStateException ex) {
                logE("数据满了发生异常,清空列表数据. setQueueData ex=" + ex.toString());
                queueReceive.clear();
            }

        }
    }

    /**
     * Starts a thread only when none is recorded. It clears stale data and sets isRuning before
     * start so that the loop condition holds from the first check.
     */
    private void startReceiverThread() {
        log("startReceiverThread receiverDataThread=" + receiverDataThread);
        if (receiverDataThread == null) {
            cleanCache();
            isRuning = true;
            receiverDataThread = new ReceiverData();
            receiverDataThread.start();
        }
    }

    /**
     * Each read waits at most 200 ms, so the loop rechecks isRuning regularly. Every chunk goes to
     * key detection and then to the queue. Exceptions are logged and the loop carries on. The loop
     * exits once closeport has cleared usbEndpointIn.
     */
    public class ReceiverData extends Thread {
        public void run() {
            int maxPacketSize = getInputMax();
            int bufMax = maxPacketSize;
            byte[] buf = new byte[bufMax];
            while (isRuning && receiverDataThread == this) {
                try {
                    if (usbEndpointIn != null) {
                        int length = 0;
                        // Only the first length bytes are copied out, so clearing the buffer does
                        // not change what gets queued.
                        Arrays.fill(buf, (byte) 0);
                        length = usbConnection.bulkTransfer(usbEndpointIn, buf, bufMax, 200);
                        if (length > 0) {
                            byte[] copyOfRange = Arrays.copyOfRange(buf, 0, length);
                            log(copyOfRange);
                            getKeyData(copyOfRange);
                            setQueueData(copyOfRange);
                        }
                        Thread.sleep(2);
                    } else {
                        log("ReceiverData == null");
                        break;
                    }

                } catch (Exception ex) {
                    logE("ReceiverData == ex=" + ex.toString());
                }
            }
        }
    }

    /**
     * Does not join the thread. A thread inside bulkTransfer may run for up to 200 ms more, then
     * sees isRuning false and exits.
     */
    private void stopReceiverThread() {
        isRuning = false;
        if (receiverDataThread != null) {
            receiverDataThread.interrupt();
            receiverDataThread = null;
        }
    }

    /**
     * Resets the reply-assembly state and the byte queue. This is not coordinated with the reader
     * thread, which can add bytes right after.
     */
    public void cleanCache() {
        log("cleanCache()");
        tempData.clear();
        queueReceive.clear();
        lastByte = 0;
    }

    public void setKeyEventCallback(KeyEventCallback callback) {
        this.KeyEventCallback = callback;
    }

    /**
     * Uses the context saved by init. Clearing mPermissionIntent makes the next registerReceiver
     * create a fresh one.
     */
    private void unRegisterReceiver() {
        this.mPermissionIntent = null;
        if (usbReceiver != null) {
            context.unregisterReceiver(usbReceiver);
            usbReceiver = null;
        }
    }

    /**
     * Returns the device that was open, or null when there was no connection. The thread is
     * stopped and the receiver unregistered even when no connection exists.
     */
    public UsbDevice closeport() {
        synchronized (this) {
            stopReceiverThread();
            unRegisterReceiver();
            if (usbConnection != null) {
                try {
                    // The interface is released before the connection is closed. The fields are
                    // nulled so that openPort's "already connected" check passes again later.
                    usbConnection.releaseInterface(usbInterface);
                    usbConnection.close();
                    usbConnection = null;
                    usbEndpointIn = null;
                    usbEndpointOut = null;
                    usbInterface = null;
                    log("closeport Device closed.");
                } catch (Exception e) {
                    log("closeport Exception: " + e.getMessage());
                }

                UsbDevice usbDevice = null;
                usbDevice = currDevice;
                currDevice = null;
                return usbDevice;
            } else {
                log("closeport usbConnection == null");
            }
            return null;
        }
    }

    /**
     * Only the detach action triggers work. Attach and permission results are only passed to the
     * no-op log.
     */
    public class UsbReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            log("UsbReceiver action:" + action);
            String showStr = "";
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {// usb断开
                {
                    showStr = "usb拔出";
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // Closes the open port for any detached device, not only for currDevice.
                    if (usbDevice != null) {
                        closeport();

                    }
                }

            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {// usb插入
                showStr = "usb插入";
            } else if ("com.rscja.USB_PERMISSION".equals(action)) {
                boolean permission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                showStr = "usb 获取权限返回 permission= " + permission;
            }

            if (!"".equals(showStr)) {
                log(showStr);
            }
        }
    }

    /**
     * Returns null for a null context. It gets the UsbManager lazily, so it works before init, and
     * returns a new list of all attached devices.
     */
    public List<UsbDevice> getDeviceList(Context context) {

        synchronized (this) {
            if (context == null) {
                return null;
            }
            if (usbManager == null) {
                usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            }
            Iterator<UsbDevice> iterator = usbManager.getDeviceList().values().iterator();
            ArrayList<UsbDevice> listDevice = new ArrayList<UsbDevice>();
            while (iterator.hasNext()) {
                UsbDevice usbDevice = iterator.next();
                listDevice.add(usbDevice);
                log("getDeviceList getDeviceName=" + usbDevice.getDeviceName());
            }

            return listDevice;
        }

    }

    /**
     * Must be called before openPort, which relies on both context and usbManager.
     */
    public void init(Context context) {
        synchronized (this) {
            this.context = context;
            usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
        }
    }

    /**
     * 打开USB设备
     */
    public int openPort(UsbDevice usbDevice) {
        // Returns 0 when the device is opened or a connection already exists (whatever device is
        // passed), 1 when permission was just requested, and -1 for a null device or a failed open
        // or claim. The receiver is registered even before the null check.
        int ret = 0;
        if (usbConnection != null) {
            ret = 0;
            log("usb已经连接.");
            return ret;
        }

        registerReceiver(context);

        if (usbDevice == null) {
            return -1;
        }

        // Only the device's first interface is used.
        usbInterface = usbDevice.getInterface(0);

        if (!hasPermission(usbDevice)) {
            log("openPort 没有 USB 权限.");
            requestPermission(usbDevice);
            return 1;
        }

        usbConnection = usbManager.openDevice(usbDevice);

        if (usbConnection == null) {
            log("openPort usbConnection == null.");
            ret = -1;
            return ret;
        }

        // The force flag lets the claim detach a kernel driver bound to the interface. If the
        // claim fails, the connection is closed so the next call starts fresh.
        if (!usbConnection.claimInterface(usbInterface, true)) {
            usbConnection.close();
            usbConnection = null;
            log("openPort 没有找到 USB 设备接口.");
            ret = -1;
            return ret;
        }
        log("openPort 找到 USB 设备接口.");
        // Endpoints are assigned by direction alone. If the interface has several in one
        // direction, the last one wins.
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint usbEndpoint = usbInterface.getEndpoint(i);
            if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                usbEndpointIn = usbEndpoint;
                log("openPort usbEndpointIn = " + usbEndpoint);
            } else {
                usbEndpointOut = usbEndpoint;
                log("openPort  usbEndpointOut = " + usbEndpoint);
            }
        }

        // The reader thread starts only after both endpoints are recorded, because its buffer size
        // comes from the IN endpoint.
        startReceiverThread();
        currDevice = usbDevice;
        return 0;
    }

    /**
     * Posts an asynchronous UsbRequest and blocks in requestWait, which has no timeout here. The
     * returned array always has inMax bytes, whatever the device actually sent, and it is also
     * scanned for a key frame.
     */
    public byte[] receive() {
        log("receive data==================================>");
        if (usbConnection == null || usbEndpointIn == null) {
            log("receive usbConnection==null || usbEndpointIn==null");
            return null;
        }
        int inMax = getInputMax();
        ByteBuffer receiverData = ByteBuffer.allocate(inMax);

        UsbRequest usbRequest = new UsbRequest();
        usbRequest.initialize(usbConnection, usbEndpointIn);
        usbRequest.queue(receiverData, inMax);
        log("receive usbConnection.requestWait()........");
        // requestWait returns whichever queued request finished, so data is used only when that
        // request is this one.
        if (usbConnection.requestWait() == usbRequest) {
            byte[] bytes = receiverData.array();
            if (bytes != null) {
                getKeyData(bytes);
            } else {
                log("receive null");
            }

            return bytes;
        } else {
            log("receive null (usbConnection.requestWait() != usbRequest)");
        }
        return null;

    }
}
