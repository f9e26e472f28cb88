/*
 * Process-wide handler for uncaught exceptions: init installs the single instance as the default
 * handler and keeps the handler it replaced. On a crash it writes the thread name and full stack
 * trace at error level through LogUtils, then passes the crash on to the kept handler, if there is
 * one.
 */
package com.ixnedor.wisdomsite_helmet_setting.utils;

import android.content.Context;

import com.ixnedor.wisdomsite_helmet_setting.log4j.LogUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * DESCRIPTION: 崩溃捕获，把崩溃线程和堆栈写入日志文件，再交给原来的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler crashHandler;

    private Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * Lazily created singleton; synchronized, so two threads calling at once get the same
     * instance.
     */
    public static synchronized CrashHandler getInstance() {
        if (crashHandler == null) {
            crashHandler = new CrashHandler();
        }
        return crashHandler;
    }

    public void init(Context context) {
        // 重复初始化时不替换已保存的原处理器，避免交给自己
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        StringWriter stackTrace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stackTrace));
        LogUtils.printLogInfo("崩溃线程:" + thread.getName() + "\n" + stackTrace, true);
        // Null when no default handler existed before init; the crash is then only logged.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }
}
