/*
 * Checks two utilities. TUtils turns a dashed timestamp into milliseconds and back, reads slashes
 * in the same string with either format, and gives 0 for text it cannot parse.
 * FileUtils.createFile returns the existing file on a second call, writeDataToFile appends, and
 * the GPS file list holds just that one file.
 */
package com.ixnedor.wisdomsite_helmet_setting.utils;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void timeStringsWithSlashesParseAndBadOnesGiveZero() {
        long dashed = TUtils.parseTimeStrToTime("2020-01-02 03:04:05", TUtils.DATE_FORMAT_ALL);
        assertEquals("2020-01-02 03:04:05", TUtils.parseTimeToString(dashed, TUtils.DATE_FORMAT_ALL));
        // Slashes parse to the same instant as dashes, even with the dashed format.
        assertEquals(dashed, TUtils.parseTimeStrToTime("2020/01/02 03:04:05", TUtils.DATE_FORMAT_ALL));
        assertEquals(dashed, TUtils.parseTimeStrToTime("2020/01/02 03:04:05", TUtils.DATE_FORMAT_ALL_OTHER));
        // Unparseable text gives 0 rather than an exception.
        assertEquals(0, TUtils.parseTimeStrToTime("yesterday", TUtils.DATE_FORMAT_ALL));
    }

    @Test
    public void createFileKeepsAnExistingFileAndWritesAppend() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = FileUtils.createFile(context, FileUtils.FILE_TYPE_GPS, "track.bin");
        FileUtils.writeDataToFile(file, "ab".getBytes());
        // The second call must not recreate or empty the file the first write filled.
        File again = FileUtils.createFile(context, FileUtils.FILE_TYPE_GPS, "track.bin");
        FileUtils.writeDataToFile(again, "cd".getBytes());
        // The second write follows the first instead of replacing it.
        assertEquals("abcd", new String(Files.readAllBytes(file.toPath())));
        assertTrue(file.getParent().endsWith("ysse/gps"));
        assertEquals(Arrays.asList(file), Arrays.asList(FileUtils.getGPSFileList(context)));
    }
}
