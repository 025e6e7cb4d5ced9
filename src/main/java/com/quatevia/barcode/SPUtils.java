/*
 * Stores and reads app settings in one private SharedPreferences file, FILE_NAME, which every call
 * opens again through the Context it is given. Writers pick an Editor method from the runtime
 * class of the value. The generic reader picks a getter from the class of the default it is given,
 * so writer and reader must agree on the type for each key. Most writes end in
 * SharedPreferencesCompat.apply, which uses apply() when reflection finds it and otherwise falls
 * back to commit(); setBoolean calls commit() itself.
 */
package com.quatevia.barcode;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * @desc SharedPreferences的工具类。
 */
public class SPUtils {
    /**
     * Every method opens this one file, so all keys share a single namespace.
     */
    public static final String FILE_NAME = "share_data";

    // 保存数据的方法
    public static void put(Context context, String key, Object object) {

        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        // The checks run in the order String, Integer, Boolean, Float, Long. Any other type, such
        // as a Double 1.5, reaches the last branch and is stored as the String "1.5", while a null
        // object throws NullPointerException at toString().
        if (object instanceof String) {
            editor.putString(key, (String) object);
        } else if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else if (object instanceof Float) {
            editor.putFloat(key, (Float) object);
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        } else {
            editor.putString(key, object.toString());
        }

        SharedPreferencesCompat.apply(editor);

    }

    // 得到解析数据的方法
    public static Object get(Context context, String key, Object defaultValues) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);

        // The class of the default decides the getter: a default of 0 reads with getInt and 0L
        // reads with getLong. If the key holds another type, the Android getter throws
        // ClassCastException.
        if (defaultValues instanceof String) {
            return sp.getString(key, (String) defaultValues);
        } else if (defaultValues instanceof Integer) {
            return sp.getInt(key, (Integer) defaultValues);
        } else if (defaultValues instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultValues);
        } else if (defaultValues instanceof Float) {
            return sp.getFloat(key, (Float) defaultValues);
        } else if (defaultValues instanceof Long) {
            return sp.getLong(key, (Long) defaultValues);
        }
        // Reached for a null default or for any type outside these five, even when the key exists.
        return null;
    }


    // 清除所有的数据的方法
    public static void clear(Context context) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        SharedPreferencesCompat.apply(editor);
    }

    // 查询某个key是否已经存在的方法
    public static boolean contains(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return sp.contains(key);
    }

    // 返回所有的键值对
    public static Map<String, ?> getAll(Context context) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);

        return sp.getAll();
    }


    /**
     * 利用反射调用{@link SharedPreferences.Editor#apply()}，找不到或调用失败时退回commit()。
     */
    public static class SharedPreferencesCompat {
        /**
         * Looked up once, when the nested class is first used; it stays null when Editor has no
         * apply method.
         */
        private static final Method applyMethod = findApplyMethod();

        // 反射查找apply的方法
        private static Method findApplyMethod() {
            try {
                Class cls = SharedPreferences.Editor.class;
                return cls.getMethod("apply");
            } catch (NoSuchMethodException e) {
            }
            return null;
        }

        /**
         * A null method, or a reflective call that throws one of the three caught exceptions,
         * falls through to commit(), so a failed apply still writes the edit once.
         */
        public static void apply(SharedPreferences.Editor editor) {
            try {
                if (applyMethod != null) {
                    applyMethod.invoke(editor);
                    return;
                }
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
            // commit() writes synchronously on the calling thread, while apply() returns before
            // the write reaches storage.
            editor.commit();
        }

    }

    public static boolean getBoolean(Context context, String toastSwitch,
                                     boolean defaultValue) {

        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return sp.getBoolean(toastSwitch, defaultValue);
    }

    public static String getString(Context context, String appUpdate,
                                   String defaultValue) {

        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return sp.getString(appUpdate, defaultValue);
    }

    public static void remove(Context context, String toastContent) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(toastContent);
        SharedPreferencesCompat.apply(editor);

    }

    /**
     * Uses commit() directly, so the write finishes before this returns, unlike put with a Boolean
     * value.
     */
    public static void setBoolean(Context context, String key, boolean value) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }
}
