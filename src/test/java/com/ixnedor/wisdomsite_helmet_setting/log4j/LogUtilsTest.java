/*
 * Checks that after ConfigUtils.startLogUtil the log file under ysse/log holds lines sent with
 * saveFile true, and not lines meant for logcat only. The same file must also hold the thread name
 * and stack trace of an uncaught exception.
 */
package com.ixnedor.wisdomsite_helmet_setting.log4j;

import com.ixnedor.wisdomsite_helmet_setting.utils.ConfigUtils;
import com.ixnedor.wisdomsite_helmet_setting.utils.LogUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LogUtilsTest {

    @Test
    public void fileLinesAndCrashesStandInTheLogFile() throws Exception {
        // Sets up file logging and, as the crash check below requires, the crash handler.
        ConfigUtils.startLogUtil(RuntimeEnvironment.getApplication());
        LogUtil.show("扫描结束 for the file", false, true);
        LogUtil.show("logcat only", false, false);
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("crash for the file");
        }, "crashing-thread");
        crashing.start();
        // join returns only after the thread has died, and the uncaught handler runs on that
        // thread before it dies, so the crash is in the file by then.
        crashing.join();

        assertTrue(LogUtils.logFile.getPath().endsWith("ysse/log/gpsCollection.log"));
        String log = new String(Files.readAllBytes(LogUtils.logFile.toPath()), StandardCharsets.UTF_8);
        assertTrue(log.contains("扫描结束 for the file"));
        assertTrue(!log.contains("logcat only"));
        assertTrue(log.contains("crashing-thread") && log.contains("IllegalStateException: crash for the file"));
    }
}
