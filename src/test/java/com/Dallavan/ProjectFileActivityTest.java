package com.Dallavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

@RunWith(com.misarel.BubbleTestRunner.class)
public class ProjectFileActivityTest {

    @Test
    public void startLogsTheBestIpOfTheShippedIpFile() throws Exception {
        LocalSchedulingServer server = new LocalSchedulingServer();
        try {
            Robolectric.buildActivity(ProjectFileActivity.class).setup();
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ProjectFileActivity");
            assertEquals("first11 = 127.0.0.1 second22 = 8000", logs.get(logs.size() - 1).msg);
            assertNotNull(server.take("/iplist"));
        } finally {
            // stop() runs even when an assertion fails, so the endpoint properties don't leak into
            // other tests.
            server.stop();
        }
    }
}
