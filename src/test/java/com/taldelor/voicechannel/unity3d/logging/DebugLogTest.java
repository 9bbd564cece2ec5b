/*
 * Checks that DebugLog writes nothing until logging is enabled, then logs debug and error lines
 * under the given tag and trace entries under a tag of its own.
 */
package com.taldelor.voicechannel.unity3d.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;

@RunWith(RobolectricTestRunner.class)
public class DebugLogTest {

    @Test
    public void logsOnlyWhileEnabled() {
        // Written before setLoggingEnabled(true), these must leave no entries.
        DebugLog.debug("Voice", "hidden");
        DebugLog.error("Voice", "hidden");
        assertTrue(ShadowLog.getLogsForTag("Voice").isEmpty());

        DebugLog.setLoggingEnabled(true);
        DebugLog.debug("Voice", "joined");
        DebugLog.error("Voice", "failed");
        // traceEnter logs "Entering join" under VoiceChannel-Unity3D, so the Voice tag still holds
        // only two entries.
        DebugLog.traceEnter("join");
        List<LogItem> logs = ShadowLog.getLogsForTag("Voice");
        assertEquals(2, logs.size());
        assertEquals(Log.DEBUG, logs.get(0).type);
        assertEquals("joined", logs.get(0).msg);
        assertEquals(Log.ERROR, logs.get(1).type);
        assertEquals("failed", logs.get(1).msg);
        assertEquals("Entering join", ShadowLog.getLogsForTag("VoiceChannel-Unity3D").get(0).msg);
    }
}
