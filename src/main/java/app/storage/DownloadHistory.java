/*
 * Keeps the dashboard history file as one JSON object keyed by download id. Each change loads the
 * whole file, edits the parsed object and writes it all back through a temporary file and a
 * rename. Every public method is synchronized on the class, so one read-modify-write cannot
 * interleave with another from this class.
 */
package app.storage;

import caldalio.youtube.downloader.YTD;

import app.logging.AppLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * The dashboard JSON file (YTD.dashboardFile): one object per download id with the keys type,
 * ytid, pos, status, path, filename, basename, audio_ext and size, written with a 4-space indent.
 */
public class DownloadHistory {
    static final String logTag = DownloadHistory.class.getSimpleName();

    /**
     * Writes the entry of id; with onlyIfPresent an id that is not in the file is left out.
     */
    public static synchronized void save(String id, String type, String ytid, int pos, String status, String path,
                                         String filename, String basename, String audioExt, long size, boolean onlyIfPresent) {
        try {
            // Text that is not a JSON object throws JSONException, which is logged and leaves the
            // file untouched.
            JSONObject json = new JSONObject(loadJson());
            // Lets a late status update skip a download that was already removed instead of adding
            // it again.
            if (onlyIfPresent && !json.has(id)) {
                return;
            }
            // The new entry replaces the old one whole, so any keys other than these nine are
            // dropped.
            JSONObject entry = new JSONObject();
            entry.put("type", type);
            entry.put("ytid", ytid);
            entry.put("pos", pos);
            entry.put("status", status);
            entry.put("path", path);
            entry.put("filename", filename);
            entry.put("basename", basename);
            entry.put("audio_ext", audioExt);
            entry.put("size", size);
            json.put(id, entry);
            write(json);
        } catch (JSONException e) {
            AppLog.error(logTag, "JSONException @ save " + id, e);
        }
    }

    public static synchronized void removeEntry(String id) {
        try {
            JSONObject json = new JSONObject(loadJson());
            // remove returns null for an absent id, and then nothing is rewritten.
            if (json.remove(id) != null) {
                write(json);
            }
        } catch (JSONException e) {
            AppLog.error(logTag, "JSONException @ removeEntry " + id, e);
        }
    }

    /**
     * The file's text as it is, "{}" when there is no file.
     */
    public static synchronized String loadJson() {
        File file = YTD.dashboardFile;
        if (!file.exists()) {
            // Callers get parseable text, an empty object, when there is no file.
            return "{}";
        }
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            AppLog.error(logTag, "unable to read " + file.getName(), e);
            return "{}";
        }
    }

    /**
     * Sets the size of each listed id that has an entry.
     */
    public static synchronized void saveSizes(Map<String, Long> sizes) {
        try {
            JSONObject json = new JSONObject(loadJson());
            for (Map.Entry<String, Long> e : sizes.entrySet()) {
                // optJSONObject gives null for an unknown id, so listed sizes never create
                // entries.
                JSONObject entry = json.optJSONObject(e.getKey());
                if (entry != null) {
                    entry.put("size", e.getValue());
                }
            }
            write(json);
        } catch (JSONException e) {
            AppLog.error(logTag, "JSONException @ saveSizes", e);
        }
    }

    /**
     * Writes a temporary file and renames it over the history, so a reader never sees half a file.
     */
    private static void write(JSONObject json) throws JSONException {
        // The temporary file sits next to the history, so the rename stays within one directory.
        File tmp = new File(YTD.dashboardFile.getPath() + ".tmp");
        MediaUtils.writeFile(tmp, json.toString(4));
        if (!tmp.renameTo(YTD.dashboardFile)) {
            AppLog.warn("unable to replace " + YTD.dashboardFile.getName(), logTag);
        }
    }
}
