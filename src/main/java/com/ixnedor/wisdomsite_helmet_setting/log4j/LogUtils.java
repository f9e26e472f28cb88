/*
 * Sets up log4j once through LogConfig so that output goes both to logcat and to a size-limited
 * log file, then sends messages to its logger at error or info level. configLog must run before
 * printLogInfo; until it has run, printLogInfo drops every message.
 */
package com.ixnedor.wisdomsite_helmet_setting.log4j;

import android.content.Context;

import com.ixnedor.wisdomsite_helmet_setting.utils.FileUtils;

import java.io.File;

import org.apache.log4j.Level;

/**
 * DESCRIPTION: 日志管理工具
 */
public class LogUtils
{
    /**
     * 日志级别，生产模式
     */
    private final static Level LOG_LEVEL_PRODUCE = Level.ALL;

    /**
     * 日志级别，发布模式
     */
    private final static Level LOG_LEVEL_RELEASE = Level.ALL;

    /**
     * 日志的打印格式
     */
    private static final String LOG_FILE_PATTERN = "[%-d{yyyy-MM-dd HH:mm:ss}][Class: %c.%M(%F:%L)] %n[Level: %-5p] - Msg: %m%n";

    /**
     * 日志配置
     */
    static LogConfig logConfig = null;

    /**
     * 日志文件
     */
    static File logFile = null;

    /**
     * Both modes set the root level to Level.ALL, so isProduce has no effect on what gets logged.
     */
    public static void configLog(Context context, boolean isProduce) {
        // logFile acts as the already-configured flag: later calls do nothing, so the first call's
        // context and mode stay in force.
        if (logFile == null) {
            logConfig = new LogConfig();
            if (isProduce) {
                setLogToProduce(logConfig);
            } else {
                setLogToRelease(logConfig);
            }
            // The file lives in the log-type folder chosen by FileUtils.createFile, which keeps an
            // existing file rather than emptying it.
            logFile = FileUtils.createFile(context, FileUtils.FILE_TYPE_LOG, "gpsCollection.log");
            logConfig.setFileName(logFile.getAbsolutePath());
            logConfig.setFilePattern(LOG_FILE_PATTERN);
            //logCat输出信息编码格式
            logConfig.setLogCatPattern("%m%n");
            //日志文件大小  5M
            logConfig.setMaxFileSize(5 * 1024 * 1024);
            //备份日志最大个数
            logConfig.setMaxBackupSize(5);
            //输出内容立即追加到文件尾部
            logConfig.setImmediateFlush(true);
            logConfig.setUseLogCatAppender(true);
            logConfig.setUseFileAppender(true);
            logConfig.setResetConfiguration(true);
            // 不显示log4j内部log
            logConfig.setInternalDebugging(false);
            // configure runs after every setter so that it applies the complete settings.
            logConfig.configure();
        }
    }

    /**
     * 写日志信息到文件中
     */
    public static void printLogInfo(String log, boolean isError) {
        if (logConfig != null) {
            if (isError) {
                logConfig.getMyLogger().error(log);
            } else {
                logConfig.getMyLogger().info(log);
            }
        }
    }

    /**
     * 生产模式,更改logLevel的级别
     */
    private static void setLogToProduce(LogConfig logConfig) {
        logConfig.setRootLevel(LOG_LEVEL_PRODUCE);
    }

    /**
     * 发布模式,更改logLevel的级别
     */
    private static void setLogToRelease(LogConfig logConfig) {
        logConfig.setRootLevel(LOG_LEVEL_RELEASE);
    }

}
