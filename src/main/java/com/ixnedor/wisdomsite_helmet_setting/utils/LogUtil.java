/*
 * Static debug logging under one tag: init sets a process-wide flag, and show writes to logcat at
 * info or error level only while that flag is on. Separately from the flag, show forwards to the
 * LogUtils log file when asked, and e writes error-level logcat only.
 */
package com.ixnedor.wisdomsite_helmet_setting.utils;

import android.util.Log;

import com.ixnedor.wisdomsite_helmet_setting.log4j.LogUtils;

/**
 * DESCRIPTION: 调试日志，init(true)后输出到logcat，需要时同时写入日志文件
 */
public class LogUtil {
    private static final String TAG = "HelmetSetting";

    /**
     * Off until init(true), so nothing reaches logcat before that call.
     */
    private static boolean isDebug = false;

    public static void init(boolean debug) {
        isDebug = debug;
    }

    /**
     * @param isError  true 以错误级别输出
     * @param saveFile true 同时通过LogUtils写入日志文件
     */
    public static void show(String message, boolean isError, boolean saveFile) {
        if (isDebug) {
            if (isError) {
                Log.e(TAG, message);
            } else {
                Log.i(TAG, message);
            }
        }
        if (saveFile) {
            LogUtils.printLogInfo(message, isError);
        }
    }

    public static void e(String message) {
        if (isDebug) {
            Log.e(TAG, message);
        }
    }
}
