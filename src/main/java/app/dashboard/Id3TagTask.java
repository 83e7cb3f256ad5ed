/*
 * Background task that tags one audio file. The shared MediaUtils.writeId3Tags call sets the main
 * fields, then jaudiotagger reopens the file to add year and genre and commits. All values are
 * fixed in the constructor and only read on the worker thread.
 */
package app.dashboard;

import android.os.AsyncTask;

import caldalio.youtube.downloader.YTD;

import java.io.File;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import app.logging.AppLog;
import app.storage.MediaUtils;

/**
 * Writes the ID3 tags of an mp3 made on the dashboard: album, title and artist with
 * MediaUtils.writeId3Tags, then the year and the genre.
 */
class Id3TagTask extends AsyncTask<Void, Void, Void> {
    final AppState owner;
    final File file;
    final String id;
    final String title;
    final String artist;
    final String album;
    final String year;
    final String genre;

    Id3TagTask(AppState owner, File file, String id, String title, String artist, String album, String year, String genre) {
        this.owner = owner;
        this.file = file;
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.genre = genre;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The second argument is album, "_" and id joined, e.g. album "Live" and id "42" give
        // "Live_42". The fifth argument is null.
        MediaUtils.writeId3Tags(file, album, album + "_" + id, title, null, artist, id);
        try {
            // Reread after writeId3Tags, so year and genre are added on top of the tags that call
            // left.
            AudioFile audioFile = AudioFileIO.read(file);
            Tag tag = audioFile.getTagOrCreateAndSetDefault();
            tag.setField(FieldKey.YEAR, year);
            tag.setField(FieldKey.GENRE, genre);
            // Any exception in this block is logged and skipped, and the tags from the first call
            // stay.
            audioFile.commit();
        } catch (Exception e) {
            AppLog.error(AppState.LOG_TAG, "unable to write year and genre of " + file.getName(), e);
        }
        // Logged even when the year and genre step failed.
        AppLog.debug("ID3 tags written: " + file.getName(), AppState.LOG_TAG);
        return null;
    }
}
