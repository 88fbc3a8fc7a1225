/*
 * Robolectric tests check that SdkLog appends messages, one per line, to a "log" file in the
 * activity's external files folder only while debug is on. They also check that flushed messages
 * and a batch of 64 unflushed ones reach the file, and that four threads logging at once lose no
 * lines. The file is written in the background, so each check waits on it through lines().
 */
package com.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.android.client.AndroidSdk;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The debug log file in the external files folder. */
@RunWith(RobolectricTestRunner.class)
public class SdkLogTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * This is the path the assertions expect SdkLog to write to.
     */
    private final File file = new File(activity.getExternalFilesDir("") + "/log");

    @After
    public void off() {
        // Turning debug off after each test means no test inherits logging from the one before.
        SdkLog.setDebug(activity, false);
    }

    @Test
    public void writesOnFlushAndAtSixtyFourthMessage() throws Exception {
        AndroidSdk.onCreate(activity);
        SdkLog.setDebug(activity, true);
        SdkLog.log("first");
        SdkLog.log("second");
        SdkLog.flush();
        // After the flush, the two messages must be the whole file, in order.
        assertEquals(List.of("first", "second"), lines(2));
        // No flush follows these 64 messages, yet the test expects them all written: 2 + 64 = 66
        // lines, with m0 at index 2 and m63 at index 65.
        for (int i = 0; i < 64; i++) {
            SdkLog.log("m" + i);
        }
        List<String> lines = lines(66);
        assertEquals("m0", lines.get(2));
        assertEquals("m63", lines.get(65));
    }

    @Test
    public void threadsLoggingAtOnceLoseNothing() throws Exception {
        AndroidSdk.onCreate(activity);
        SdkLog.setDebug(activity, true);
        AtomicReference<Throwable> thrown = new AtomicReference<>();
        Runnable logger = () -> {
            try {
                for (int i = 0; i < 6400; i++) {
                    SdkLog.log("x");
                }
            } catch (Throwable t) {
                // A worker's exception would not fail the test by itself, so it is stored and
                // checked after the joins.
                thrown.set(t);
            }
        };
        Thread[] threads = {new Thread(logger), new Thread(logger), new Thread(logger), new Thread(logger)};
        for (Thread thread : threads) {
            thread.start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        assertNull(thrown.get());
        // Four threads × 6400 messages = 25600 lines expected.
        assertEquals(25600, lines(25600).size());
    }

    @Test
    public void writesNothingWhenOff() {
        AndroidSdk.onCreate(activity);
        SdkLog.setDebug(activity, false);
        SdkLog.log("hidden");
        SdkLog.flush();
        // Even after a flush, nothing may create the file while debug is off.
        assertFalse(file.exists());
    }

    /** Waits for the background writer to reach the given number of lines. */
    private List<String> lines(int count) throws Exception {
        // Polls up to 100 times, 50 ms apart, for about five seconds in all. If the count is never
        // reached, it still returns what is there, so the assertion reports the mismatch.
        for (int i = 0; i < 100; i++) {
            if (file.exists() && Files.readAllLines(file.toPath()).size() >= count) {
                break;
            }
            Thread.sleep(50);
        }
        return Files.readAllLines(file.toPath());
    }
}
