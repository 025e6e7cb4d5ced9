/*
 * Singleton wrapper that forwards scanner settings to a Delegate obtained once from
 * ScannerControlProxy and held in a static field. Callers get the object through getInstance and
 * then call its methods. Each configuration method locks the instance and returns with no effect
 * when the Context is null; otherwise it passes its arguments straight to the matching delegate
 * method. The barcode-type methods also ignore a null type, and they send the enum's integer code
 * instead of the enum.
 */
package com.obmeren;

import android.content.Context;

import com.scanservice.Delegate;
import com.e.scanner.ScannerControlProxy;

/**
 * scanner设置类
 */
public class ScannerConfig {
    private static ScannerConfig instance = null;
    /**
     * Resolved when the class loads, before any instance exists, and shared by every call below;
     * nothing here replaces it.
     */
    private static Delegate delegate = ScannerControlProxy.getInstance();

    /**
     * 条码类型枚举
     */
    public enum BarcodeType {
        /**
         * Each constant carries the integer code sent to the delegate; for example BARCODE_2D_H
         * sends 1 and AUTOMATIC_ADAPTATION sends 0x65, which is 101.
         */
        BARCODE_1D(0x00),        // 1D条码
        BARCODE_2D_H(0x01),
        BARCODE_2D(0x02),        // 2D条码
        AUTOMATIC_ADAPTATION(0x65); // 自适应

        private final int code;
        private static final BarcodeType[] ALL_TYPES = {BARCODE_1D, BARCODE_2D_H, BARCODE_2D, AUTOMATIC_ADAPTATION};

        BarcodeType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * 获取单例实例
     */
    public static synchronized ScannerConfig getInstance() {
        // Creates the instance on the first call; the method-level lock already serializes
        // callers, so every later call returns the same object.
        if (instance == null) {
            synchronized (ScannerConfig.class) {
                if (instance == null) {
                    instance = new ScannerConfig();
                }
            }
        }
        return instance;
    }

    /**
     * 日志方法
     */
    public void logMessage(String message) {
    }

    /**
     * 私有构造函数
     */
    private ScannerConfig() {
        // 私有构造函数，防止外部实例化
    }

    /**
     * 启用/禁用所有条码
     */
    public void setEnabled(Context context, boolean enabled) {
        // Locking on the single instance makes concurrent calls made through this class reach the
        // delegate one at a time.
        synchronized (this) {
            // A null Context is dropped silently rather than reported, so callers get no signal
            // that nothing was applied.
            if (context != null) {
                delegate.setEnabled(context, enabled);
            }
        }
    }

    /**
     * 启用条码类型
     */
    public void enableBarcodeType(Context context, BarcodeType type) {
        synchronized (this) {
            // Both Context and type must be non-null; otherwise the call does nothing.
            if (context != null && type != null) {
                // The enum is reduced to its code here, so BARCODE_2D arrives at the delegate as
                // 2.
                delegate.enableBarcodeType(context, type.getCode());
            }
        }
    }

    /**
     * 禁用条码类型
     */
    public void disableBarcodeType(Context context, BarcodeType type) {
        synchronized (this) {
            if (context != null && type != null) {
                delegate.disableBarcodeType(context, type.getCode());
            }
        }
    }

    /**
     * 设置唯一的条码类型
     */
    public void setCodeType(Context context, BarcodeType type) {
        synchronized (this) {
            if (context != null && type != null) {
                // Sends a single type's code, using the same enum-to-code mapping as the enable
                // and disable methods.
                delegate.setCodeType(context, type.getCode());
            }
        }
    }

    /**
     * 设置优先识别的条码类型
     */
    public void setPriorityType(Context context, BarcodeType type) {
        synchronized (this) {
            if (context != null && type != null) {
                delegate.setPriorityType(context, type.getCode());
            }
        }
    }

    /**
     * 设置振动等级
     */
    public void setVibrateLevel(Context context, int level) {
        synchronized (this) {
            if (context != null) {
                // The level is forwarded unchanged; this class checks no range.
                delegate.setVibrateLevel(context, level);
            }
        }
    }

    /**
     * 设置蜂鸣器是否打开
     */
    public void setBeep(Context context, boolean enabled) {
        synchronized (this) {
            if (context != null) {
                delegate.setBeep(context, enabled);
            }
        }
    }

    /**
     * 设置振动是否打开
     */
    public void setVibrate(Context context, boolean enabled) {
        synchronized (this) {
            if (context != null) {
                delegate.setVibrate(context, enabled);
            }
        }
    }

    /**
     * 设置蜂鸣器音量
     */
    public void setBeepVolume(Context context, int volume) {
        synchronized (this) {
            if (context != null) {
                // Volume, like the other numeric settings, is passed through without clamping.
                delegate.setBeepVolume(context, volume);
            }
        }
    }

    /**
     * 设置扫描延迟
     */
    public void setScanDelay(Context context, int delay) {
        synchronized (this) {
            if (context != null) {
                // No bounds check is made here on the delay value.
                delegate.setScanDelay(context, delay);
            }
        }
    }

    /**
     * 设置扫描模式
     */
    public void setScanMode(Context context, int mode) {
        synchronized (this) {
            if (context != null) {
                delegate.setScanMode(context, mode);
            }
        }
    }

    /**
     * 设置是否启动读码预览
     */
    public void setPreview(Context context, boolean enabled) {
        synchronized (this) {
            if (context != null) {
                delegate.setPreview(context, enabled);
            }
        }
    }

    /**
     * 设置是否启动瞄准高亮
     */
    public void setHighlight(Context context, boolean enabled) {
        synchronized (this) {
            if (context != null) {
                delegate.setHighlight(context, enabled);
            }
        }
    }

    /**
     * 设置是否锁定自动曝光
     */
    public void setLocked(Context context, boolean enabled) {
        synchronized (this) {
            if (context != null) {
                delegate.setLocked(context, enabled);
            }
        }
    }

    /**
     * 设置是否启动自动对焦
     */
    public void setAutoFocus(Context context, boolean enabled) {
        synchronized (this) {
            if (context != null) {
                delegate.setAutoFocus(context, enabled);
            }
        }
    }

    /**
     * 设置是否启动灯
     */
    public void setLight(Context context, boolean enabled) {
        synchronized (this) {
            if (context != null) {
                delegate.setLight(context, enabled);
            }
        }
    }

    /**
     * 设置灯的亮度等级
     */
    public void setLightLevel(Context context, int level) {
        synchronized (this) {
            if (context != null) {
                delegate.setLightLevel(context, level);
            }
        }
    }

    /**
     * 设置后缀字符
     */
    public void setSuffix(Context context, String suffix) {
        synchronized (this) {
            if (context != null) {
                // The message is built before the delegate call, so a null suffix appears in it as
                // the text null.
                logMessage("设置后缀字符 suffix=" + suffix);
                delegate.setSuffix(context, suffix);
            }
        }
    }

    /**
     * 设置标签内容
     */
    public void setLabel(Context context, String label) {
        synchronized (this) {
            if (context != null) {
                delegate.setLabel(context, label);
            }
        }
    }

    /**
     * 设置tag标签内容
     */
    public void setTag(Context context, String tag) {
        synchronized (this) {
            if (context != null) {
                delegate.setTag(context, tag);
            }
        }
    }

    /**
     * 设置有效扫码范围
     */
    public void setRange(Context context, int min, int max) {
        synchronized (this) {
            if (context != null) {
                // min and max are sent as given; nothing here checks that min does not exceed max.
                delegate.setRange(context, min, max);
            }
        }
    }

    /**
     * 通用设置方法
     */
    public void setKeyValue(Context context, String key, String value) {
        synchronized (this) {
            if (context != null) {
                // Only the Context is checked; a null key or value goes to the delegate unchanged.
                delegate.setKeyValue(context, key, value);
            }
        }
    }

    /**
     * 重置所有设置为默认值
     */
    public void reset(Context context) {
        synchronized (this) {
            if (context != null) {
                // Restoring defaults is left entirely to the delegate; this class keeps no
                // settings of its own to clear.
                delegate.reset(context);
            }
        }
    }
}
