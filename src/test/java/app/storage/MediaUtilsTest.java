package app.storage;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MediaUtilsTest {

    @Test
    public void clearingTheDashboardKeepsTheRunningAndPausedDownloads() throws Exception {
        String[] statuses = {"COMPLETED", "IN_PROGRESS", "FAILED", "PAUSED", "QUEUED"};
        for (int i = 0; i < statuses.length; i++) {
            DownloadHistory.save(String.valueOf(i), "VIDEO", "vid", 0, statuses[i], "/d", i + ".mp4", "" + i, "", 1, false);
        }
        MediaUtils.clearDashboardState(false, true, true);
        JSONObject left = new JSONObject(DownloadHistory.loadJson());
        assertEquals("[\"1\",\"3\",\"4\"]", left.names().toString());
        assertEquals("The downloads in progress and the paused ones were kept.", ShadowToast.getTextOfLatestToast());
    }
}
