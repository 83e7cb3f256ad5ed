/*
 * Starts update checks and interprets their result. checkForUpdates launches UpdateAppService with
 * the auto and beta flags. parse and compareVersions then turn the downloaded JSON text into
 * comparison strings, both through compare, which sets an online version against
 * MediaUtils.appVersion(). parse needs the task's service to know whether the beta version is the
 * one compared.
 */
package caldalio.youtube.downloader.update;

import android.content.Intent;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import caldalio.youtube.downloader.YTD;

import app.logging.AppLog;
import app.storage.MediaUtils;

/**
 * Reads the update data at YTD.updateDataUrl: a JSON object with the keys version, date, changelog
 * (the stable release) and betaVersion, betaDate, betaChangelog (the beta release; when absent the
 * beta channel follows the stable one). Versions are dotted numbers ("1.2.0").
 */
public class UpdateChecker {
    static final String logTag = UpdateChecker.class.getSimpleName();

    /** The result of a check that could not be made. */
    public static final String[] EMPTY_RESULT = {"e"};

    /**
     * Starts UpdateAppService. An automatic check (at start) shows its dialog over the main
     * activity, a manual one over the updates screen; "update_include_beta" asks for the beta.
     */
    public static void checkForUpdates(boolean auto) {
        // Started from the application context, so no activity has to be alive.
        Intent intent = new Intent(YTD.getAppContext(), UpdateAppService.class);
        intent.putExtra("AUTO_UPDATE", auto);
        intent.putExtra("BETA_UPDATE", YTD.settings.getBoolean("update_include_beta", false));
        AppLog.debug("starting the update check; auto: " + auto, logTag);
        YTD.getAppContext().startService(intent);
    }

    /**
     * Returns {cmp, version, date, changelog, betaVersion, betaDate, betaChangelog}; cmp compares
     * the beta version when the task's service asked for it, otherwise the stable one.
     */
    static String[] parse(VersionCheckTask task, String content) throws JSONException {
        JSONObject data = new JSONObject(content);
        // A missing "version" makes getString throw JSONException, so the whole parse fails; date
        // and changelog default to "".
        String version = data.getString("version");
        String date = data.optString("date");
        String changelog = data.optString("changelog");
        // Each beta field falls back to its stable value, so JSON with only "version":"2.0" gives
        // betaVersion "2.0".
        String betaVersion = data.optString("betaVersion", version);
        String betaDate = data.optString("betaDate", date);
        String betaChangelog = data.optString("betaChangelog", changelog);

        String online = (task.service.betaUpdate) ? betaVersion : version;
        String cmp = compare(online, MediaUtils.appVersion());
        return new String[]{cmp, version, date, changelog, betaVersion, betaDate, betaChangelog};
    }

    /**
     * ">", "==" or "<": the online stable version against the installed one; "e" once the task is
     * cancelled.
     */
    public static String compareVersions(AsyncTask task, String content) throws JSONException {
        // Checked before any parsing, so a cancelled task does no JSON work.
        if (task.isCancelled()) {
            return "e";
        }
        return compare(new JSONObject(content).getString("version"), MediaUtils.appVersion());
    }

    // compares two dotted versions part by part; a missing part counts as 0
    static String compare(String online, String installed) {
        // The regex splits on a literal dot, and trim removes only the outer whitespace.
        String[] a = online.trim().split("\\.");
        String[] b = installed.trim().split("\\.");
        // Example: "1.10" against "1.9.3" returns ">" at index 1, since 10 > 9. "1.2" against
        // "1.2.0" reads the missing third part as 0 and returns "==".
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            // Every part must be a decimal integer; otherwise parseInt throws
            // NumberFormatException, which is not caught here.
            int x = (i < a.length) ? Integer.parseInt(a[i]) : 0;
            int y = (i < b.length) ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return (x > y) ? ">" : "<";
            }
        }
        return "==";
    }
}
