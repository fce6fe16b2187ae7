/*
 * Checks the log4j setup. ConfigureLog4J is expected to read log.properties from the app's
 * external "smartcan" folder, filter by level, roll the file and zip backups, and
 * LoggerStrategyLog4J to map each Android priority to a log4j level. The first test writes the
 * properties before calling configure, because configure reads them. The second test attaches a
 * capturing appender to the root logger and restores the root level and appenders afterwards.
 */
package com.nd.smartcan.frame.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.nd.smartcan.commons.util.helper.DateUtil;
import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.frame.TestApp;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class LoggingTest {

    @Test
    public void logPropertiesAreHonouredAndBackupsGoIntoZips() throws Exception {
        File smartcan = RuntimeEnvironment.getApplication().getExternalFilesDir("smartcan");
        // Sets INFO level, file output, two backups and a 1KB size limit; MaxFileSize 1KB is read
        // back as 1024 bytes.
        Files.write(new File(smartcan, "log.properties").toPath(), ("Level=INFO\nUseFileAppender=true\n"
                + "MaxBackupSize=2\nMaxFileSize=1KB\n").getBytes(StandardCharsets.UTF_8));
        ConfigureLog4J log = ConfigureLog4J.getInstance();
        log.configure();
        assertEquals(Level.INFO, log.getRootLevel());
        assertTrue(log.isUseFileAppender());
        assertFalse(log.isUseLogCatAppender());
        assertEquals(2, log.getMaxBackupSize());
        assertEquals(1024, log.getMaxFileSize());

        // Debug is below INFO, so only the info line reaches logs/smartcan.log.
        Logger.d("T", "hidden line");
        Logger.i("T", "shown line");
        File logs = new File(smartcan, "logs");
        String text = new String(Files.readAllBytes(new File(logs, "smartcan.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("shown line"));
        assertFalse(text.contains("hidden line"));

        // A hundred lines of about 55 characters each is well over 1024 bytes, so the file rolls
        // to smartcan.log.1.
        for (int i = 0; i < 100; i++) {
            Logger.w("T", "a line long enough to make the log file roll over " + i);
        }
        assertTrue(new File(logs, "smartcan.log.1").exists());
        File backups = Files.createTempDirectory("backups").toFile();
        // smartcan.log and smartcan.log.1 both go into a single zip; the backup file is removed
        // but the live log stays.
        assertTrue(log.moveBackupLogs(backups.getPath()));
        assertFalse(new File(logs, "smartcan.log.1").exists());
        assertTrue(new File(logs, "smartcan.log").exists());
        File[] zips = backups.listFiles();
        assertEquals(1, zips.length);
        List<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(zips[0])) {
            zip.stream().map(ZipEntry::getName).forEach(names::add);
        }
        assertTrue(names.contains("smartcan.log"));
        assertTrue(names.contains("smartcan.log.1"));

        String first = zips[0].getName();
        // The zip name expected if the first move fell on the current time string; it is computed
        // after the first move.
        String now = DateUtil.getDateFormatString(System.currentTimeMillis(), DateUtil.STR_TIME.toPattern()) + ".zip";
        log.moveBackupLogs(backups.getPath());
        assertEquals(2, backups.listFiles().length);
        // When both moves fall on the same timestamp, the second zip gets a _1 suffix instead of
        // replacing the first; otherwise the names already differ.
        if (first.equals(now)) {
            assertTrue(new File(backups, first.replace(".zip", "_1.zip")).exists());
        }
    }

    @Test
    public void writeMapsEachAndroidPriority() {
        final List<Level> levels = new ArrayList<>();
        AppenderSkeleton capture = new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                levels.add(event.getLevel());
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }
        };
        org.apache.log4j.Logger root = org.apache.log4j.Logger.getRootLogger();
        Level before = root.getLevel();
        // Level ALL lets every event reach the capture; the previous level is restored in finally.
        root.setLevel(Level.ALL);
        root.addAppender(capture);
        try {
            LoggerStrategyLog4J strategy = new LoggerStrategyLog4J();
            for (int priority : new int[] {Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR, Log.ASSERT}) {
                strategy.write(priority, "T", "m");
            }
        } finally {
            root.removeAppender(capture);
            root.setLevel(before);
        }
        // VERBOSE and ASSERT both map to TRACE, and each other priority maps to the log4j level of
        // the same name.
        assertEquals(List.of(Level.TRACE, Level.DEBUG, Level.INFO, Level.WARN, Level.ERROR, Level.TRACE), levels);
    }
}
