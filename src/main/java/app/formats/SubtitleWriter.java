/*
 * Downloads every link in FormatsFragment.subtitleLinks and writes each one as a .vtt file in the
 * download directory. It then saves the comma-joined language labels in settings, under a key
 * built from the base name. Each label starts with the lang query value and adds "-name" and
 * "-kind" when those values are present.
 */
package app.formats;

import caldalio.youtube.downloader.YTD;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.logging.AppLog;
import app.storage.ContentFetcher;
import app.storage.MediaUtils;

class SubtitleWriter implements Runnable {
    final String videoId;

    SubtitleWriter(String videoId) {
        this.videoId = videoId;
    }

    @Override
    public void run() {
        List<String> languages = new ArrayList<>();
        String ext = ".vtt";
        String mux = "";
        for (String subtitleLink : FormatsFragment.subtitleLinks) {
            String key = "lang";
            String value = MediaUtils.extractGroup(subtitleLink, key + "=(.*?)&",1);
            String name = MediaUtils.extractGroup(subtitleLink, "name=(.*?)&", 1);
            if (!name.isEmpty()) {
                value = value + "-" + name;
            }
            String kind = MediaUtils.extractGroup(subtitleLink, "kind=(.*?)&", 1);
            if (!kind.isEmpty()) {
                value = value + "-" + kind;
            }

            // The check depends only on videoId, so mux is the same on every pass of the loop and
            // is also the value used in the settings key after the loop.
            if (YTD.muxQueuedIds.contains(videoId)) {
                mux = "_MUX";
            }

            // Slashes and the platform separator become underscores, so a label can't add
            // directory levels to the destination path.
            value = value.replace('/', '_').replace('\\', '_').replace(File.separatorChar, '_');

            languages.add(value);
            // For example, subtitleBaseName "video", mux "_MUX" and value "en-asr" give
            // "video_MUX.en-asr.vtt".
            File subtitleDest = new File(FormatsFragment.downloadDir, FormatsFragment.subtitleBaseName + mux + "." + value + ext);
            AppLog.verbose(" subtitle dest: " + subtitleDest.getAbsolutePath(), FormatsFragment.LOG_TAG);

            MediaUtils.writeFile(subtitleDest, new ContentFetcher().fetch(subtitleLink));
        }
        // Labels keep link order. With no links, mux stays "" and an empty string is stored under
        // the base name plus "_sub_languages".
        YTD.settings.edit().putString(FormatsFragment.subtitleBaseName + mux + "_sub_languages", String.join(",", languages)).apply();
    }
}
