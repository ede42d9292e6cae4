/*
 * Checks HappyLog by reading what it wrote to ShadowLog under the tag HappyCallWeb. With the debug
 * switch on, a warning carries its caller's file and line, and error or wtf with a Throwable keeps
 * the bare message and attaches that same Throwable. With the switch off, nothing is written. The
 * switch is static, so the @After reset keeps it from leaking into later tests.
 */
package bg.weldalia.fcm.tools;

import android.util.Log;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HappyLogTest {

    @After
    public void switchOff() {
        HappyLog.setDebuggable(false);
    }

    @Test
    public void logsTheCallersClassAndLine() {
        HappyLog.setDebuggable(true);
        // The line number of the next line, so a change of layout keeps the expected
        // "(HappyLogTest.java:N) -> " prefix right.
        int line = new Throwable().getStackTrace()[0].getLineNumber() + 1;
        HappyLog.w("hello", new LogDetails());

        List<LogItem> logs = ShadowLog.getLogsForTag("HappyCallWeb");
        assertEquals(1, logs.size());
        assertEquals(Log.WARN, logs.get(0).type);
        assertEquals("(HappyLogTest.java:" + line + ") -> hello", logs.get(0).msg);
    }

    @Test
    public void logsNothingWhileSwitchedOff() {
        HappyLog.v("v", new LogDetails());
        HappyLog.i("i", new LogDetails());
        HappyLog.d("d", new LogDetails());
        HappyLog.e("e", new LogDetails());
        HappyLog.wtf("wtf", new LogDetails());
        // The Throwable overload of e is silenced by the switch too.
        HappyLog.e("e", new RuntimeException());
        assertTrue(ShadowLog.getLogsForTag("HappyCallWeb").isEmpty());
    }

    @Test
    public void logsTheThrowableItself() {
        HappyLog.setDebuggable(true);
        Throwable failure = new IllegalStateException("boom");
        HappyLog.e("failed", failure);
        HappyLog.wtf("broken", failure);

        List<LogItem> logs = ShadowLog.getLogsForTag("HappyCallWeb");
        // wtf maps to Log.ASSERT and e to Log.ERROR, and these two calls get no caller prefix.
        assertEquals(Log.ERROR, logs.get(0).type);
        assertEquals("failed", logs.get(0).msg);
        assertSame(failure, logs.get(0).throwable);
        assertEquals(Log.ASSERT, logs.get(1).type);
        assertEquals("broken", logs.get(1).msg);
        assertSame(failure, logs.get(1).throwable);
    }
}
