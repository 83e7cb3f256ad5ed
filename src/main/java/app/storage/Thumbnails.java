/*
 * Writes PNG thumbnails into the app's private "thumbs" directory, naming each by an id: id.png
 * holds the full image and id_sq.png a square crop of it. Video frames come from ThumbnailUtils,
 * and mp3 cover art comes from the jaudiotagger tag, which is passed on to
 * extractAlbumArtThumbnail. Both paths save id.png first and then call makeSquareThumbnail on it.
 * copyThumbnails duplicates both files under a new id. The extraction methods catch their own
 * exceptions rather than throwing to callers.
 */
package app.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import caldalio.youtube.downloader.YTD;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;

import app.logging.AppLog;

public class Thumbnails {
    public static final String logTag = "u";

    public static void makeSquareThumbnail(String id, File thumbPath) {
        Bitmap thumb = BitmapFactory.decodeFile(thumbPath.getPath());
        // The crop side is the shorter dimension, centered horizontally and taken from the top
        // row. For example, a 320x180 frame gives c = 180 and an x offset of (320 - 180) / 2 = 70.
        int c = Math.min(thumb.getWidth(), thumb.getHeight());
        Bitmap thumb_sq = Bitmap.createBitmap(thumb, (thumb.getWidth() - c) / 2, 0, c, c);
        File square = new File(YTD.getAppContext().getDir("thumbs", Context.MODE_PRIVATE), id + "_sq.png");
        try (OutputStream s = Files.newOutputStream(square.toPath())) {
            // PNG is lossless, so the quality value 90 has no effect on the output.
            thumb_sq.compress(Bitmap.CompressFormat.PNG, 90, s);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void copyThumbnails(String idOld, String idNew) {
        File mediaOld = new File(YTD.getAppContext().getDir("thumbs", Context.MODE_PRIVATE), idOld + ".png");
        File sqOld = new File(YTD.getAppContext().getDir("thumbs", Context.MODE_PRIVATE), idOld + "_sq.png");
        File mediaNew = new File(YTD.getAppContext().getDir("thumbs", Context.MODE_PRIVATE), idNew + ".png");
        File sqNew = new File(YTD.getAppContext().getDir("thumbs", Context.MODE_PRIVATE), idNew + "_sq.png");

        // Each file is copied only if it is present, so a missing square version does not block
        // the full-size copy. An IOException in the first copy skips the second and ends in the
        // single warning.
        try {
            if (mediaOld.exists())
                StorageFileUtils.copyFileChannel(mediaOld, mediaNew);
            if (sqOld.exists())
                StorageFileUtils.copyFileChannel(sqOld, sqNew);

        } catch (IOException e) {
            AppLog.warn("no thumbnails with id " + idOld, logTag);
        }
    }

    public static void extractMp3Thumbnail(String folder, String fileName, String id) {
        AppLog.debug("extracting thumbnail for mp3 file: '" + folder + " ## " + fileName + "' with id '" + id + "'", logTag);

        try {
            TagOptionSingleton.getInstance().setAndroid(true);
            AudioFile f = AudioFileIO.read(new File(folder, fileName));
            Tag tag = f.getTag();
            // Only the first artwork is used. A file without a cover-art field, or any read error,
            // produces no thumbnail and no log entry.
            if (tag.hasField(FieldKey.COVER_ART)) {
                extractAlbumArtThumbnail(tag.getFirstArtwork().getBinaryData(), id);
            }
        } catch (Exception ignored) {

        }
    }

    public static void extractVideoThumbnail(String folder, String fileName, String id) {
        File mediaFile = new File(folder, fileName);
        File thumbFile = new File(YTD.getAppContext().getDir("thumbs", Context.MODE_PRIVATE), id + ".png");

        try (FileOutputStream fos = new FileOutputStream(thumbFile)) {
            AppLog.debug("extracting thumbnail for video file: '" + fileName + "' with id '" + id + "'", logTag);
            // If no frame can be extracted, the null result throws on compress and the catch only
            // logs it.
            ThumbnailUtils.createVideoThumbnail(mediaFile.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND).compress(Bitmap.CompressFormat.PNG, 90, fos);
            makeSquareThumbnail(id, thumbFile);

        } catch (Exception e) {
            AppLog.error(logTag, "video thumbnail extraction failed -> ", e);
        }
    }

    public static void extractAlbumArtThumbnail(Object art, String id) {
        File thumbFile = new File(YTD.getAppContext().getDir("thumbs", Context.MODE_PRIVATE), id + ".png");
        try (FileOutputStream fos = new FileOutputStream(thumbFile)) {
            AppLog.debug("extracting thumbnail from album art for id " + id, logTag);
            Bitmap bm;
            // Art may be a File to decode or raw image bytes, as extractMp3Thumbnail passes. Any
            // other type throws and is logged by the catch below.
            if (art instanceof File) {
                File f = (File) art;
                bm = BitmapFactory.decodeFile(f.getAbsolutePath());
            } else if (art instanceof byte[]) {
                byte[] bArray = (byte[]) art;
                bm = BitmapFactory.decodeByteArray(bArray, 0, bArray.length);
            } else {
                throw new IllegalArgumentException("Unsupported image type");
            }
            bm.compress(Bitmap.CompressFormat.PNG, 90, fos);
            makeSquareThumbnail(id, thumbFile);
        } catch (Exception e) {
            AppLog.error(logTag, "mp3 thumbnail extraction failed -> ", e);
        }
    }

}
