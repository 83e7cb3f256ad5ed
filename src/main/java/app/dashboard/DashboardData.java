/*
 * Shared static holder of the dashboard JSON text. reload refills it from DownloadHistory, and
 * clearAll resets it to an empty object and empties AppState.adapter.
 */
package app.dashboard;

import app.storage.DownloadHistory;

/**
 * The dashboard's data as last read: the JSON text of the dashboard file.
 */
public class DashboardData {
    static final String TAG = DashboardData.class.getSimpleName();

    /** The JSON text of the dashboard file last read. */
    static String content = "{}";

    /** Forgets the entries: the text and the list on screen. */
    static void clearAll() {
        content = "{}";
        // The adapter may not exist yet, so the list is cleared only when one is set.
        if (AppState.adapter != null) {
            AppState.adapter.clearItems();
        }
    }

    /** Reads the dashboard file again. */
    static void reload() {
        content = DownloadHistory.loadJson();
    }
}
