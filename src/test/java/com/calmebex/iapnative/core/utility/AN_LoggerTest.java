/*
 * Checks AN_Logger's static level switches through Robolectric's ShadowLog, which captures
 * android.util.Log output by tag. Every read through logged() also clears the capture, so each
 * assertion sees only what was printed since the previous read. The switches are static and
 * outlive a test, so the teardown turns every level back on.
 */
package com.calmebex.iapnative.core.utility;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AN_LoggerTest {

    /** Each logged line of the logger's tag as "level:message". */
    private static List<String> logged() {
        List<String> lines = new ArrayList<>();
        // Collects only the logger's own tag, so output from other code does not enter the
        // comparison.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AndroidNative")) {
            lines.add(item.type + ":" + item.msg);
        }
        ShadowLog.clear();
        return lines;
    }

    @After
    public void restoreDefaultLevels() {
        AN_Logger.SetLogLevel(true, true, true, true);
    }

    @Test
    public void levelsFilterAndRouteToTheirLogCalls() {
        AN_Logger.Log("info");
        AN_Logger.LogWarning("warning");
        AN_Logger.LogError("error");
        // With WTF logging on, all three levels print at Log.ASSERT instead of their own
        // priorities.
        assertEquals(List.of(Log.ASSERT + ":info", Log.ASSERT + ":warning", Log.ASSERT + ":error"), logged());

        AN_Logger.SetLogLevel(true, true, true, false);
        // SetLogLevel announces the new switches itself, and that line still comes out at ASSERT.
        assertEquals(List.of(Log.ASSERT + ":Log Level is set info:true warning: true error: true enableWTFLogging:false"),
                logged());
        AN_Logger.Log("info");
        AN_Logger.LogWarning("warning");
        AN_Logger.LogError("error");
        assertEquals(List.of(Log.DEBUG + ":info", Log.WARN + ":warning", Log.ERROR + ":error"), logged());

        AN_Logger.SetLogLevel(false, true, false, false);
        // Discards whatever SetLogLevel printed, so only the three calls below are compared.
        logged();
        AN_Logger.Log("info");
        AN_Logger.LogWarning("warning");
        AN_Logger.LogError("error");
        // With info and error off, only the warning remains.
        assertEquals(List.of(Log.WARN + ":warning"), logged());
    }

    @Test
    public void longMessageIsPrintedWholeAfterANotice() {
        AN_Logger.SetLogLevel(true, true, true, false);
        logged();
        // 1000 characters print as they are; at 1001 a notice line comes first and the whole
        // message still follows.
        String exactlyLimit = "a".repeat(1000);
        String overLimit = "b".repeat(1001);

        AN_Logger.LogError(exactlyLimit);
        assertEquals(List.of(Log.ERROR + ":" + exactlyLimit), logged());
        AN_Logger.LogError(overLimit);
        assertEquals(List.of(
                Log.ERROR + ":Communication log to big to print it, we need to do something about it",
                Log.ERROR + ":" + overLimit), logged());
    }
}
