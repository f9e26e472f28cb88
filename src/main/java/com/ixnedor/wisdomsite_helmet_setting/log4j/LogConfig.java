/*
 * Extends the log4j Android configurator only to hand out the root logger, which carries whatever
 * appenders configure() has set up.
 */
package com.ixnedor.wisdomsite_helmet_setting.log4j;

import org.apache.log4j.Logger;

import de.mindpipe.android.logging.log4j.LogConfigurator;

/**
 * DESCRIPTION: log4j配置，configure()之后getMyLogger()写入logcat和日志文件
 */
public class LogConfig extends LogConfigurator {

    public Logger getMyLogger() {
        return Logger.getRootLogger();
    }
}
