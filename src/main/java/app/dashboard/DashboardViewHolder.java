/*
 * Renders one dashboard row from a DownloadItem: title, a type icon, size or percentage text,
 * folder, speed with ETA, a colored status and a thumbnail. bind computes the progress percentage
 * once and uses it both for the size text and to decide whether to hide the progress bar.
 * Thumbnails are loaded with Picasso from a per-item PNG in the app's private thumbs directory,
 * with a scaled placeholder. When that file is missing, a ThumbnailRepairTask is queued on one
 * shared background thread and given a main-looper Handler. The static repairing set stops
 * generateThumbnail from queuing a second repair for a path already in it.
 */
package app.dashboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import app.logging.AppLog;
import app.storage.MediaUtils;

import caldalio.youtube.downloader.R;
import caldalio.youtube.downloader.YTD;
import caldalio.youtube.downloader._MainActivity;

import java.io.File;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * DashboardViewHolder is responsible for displaying a video preview and related information in a list or grid layout within the application.
 * <p>
 * Displays video title (filename)
 * Shows a progress bar
 * Displays file size, path, and status
 * Loads and displays a thumbnail image
 * Picks the thumbnail width for the current layout
 */
public class DashboardViewHolder extends RecyclerView.ViewHolder {
    private final TextView fileNameView;
    private final TextView sizeView;
    private final TextView pathView;
    private final TextView statusView;
    private final TextView speedView;
    private final ImageView thumbView;
    /**
     * Package-visible so that DashboardAdapter can set the bar's visibility and progress directly.
     */
    final ProgressBar progressBar;

    public DashboardViewHolder(View itemView) {
        super(itemView);
        fileNameView = itemView.findViewById(R.id.filename);
        progressBar = itemView.findViewById(R.id.progressBarDashboardItem);
        sizeView = itemView.findViewById(R.id.size);
        pathView = itemView.findViewById(R.id.path);
        statusView = itemView.findViewById(R.id.status);
        speedView = itemView.findViewById(R.id.speed);
        thumbView = itemView.findViewById(R.id.dashboard_thumb);
    }

    /**
     * The one thread of the thumbnail repairs, and the thumbnails under repair (queued or running).
     */
    private static final Executor executor = Executors.newSingleThreadExecutor();
    static final Set<String> repairing = ConcurrentHashMap.newKeySet();

    /**
     * Only a missing thumbnail file that is not under repair already starts repair work, on the
     * shared repair thread, and the Handler is bound to the main looper so anything posted
     * through it runs on the UI thread.
     */
    private void generateThumbnail(DownloadItem item, File thumb, Drawable placeholderDrawable, int THUMB_WIDTH) {
        // Set.add returns false when the path is already present, so checking and claiming the
        // path happen in one atomic step. Binding the same row again while its repair is pending
        // queues nothing.
        if (!thumb.exists() && repairing.add(thumb.getPath())) {
            AppLog.verbose("Thumbnail repair START", DashboardAdapter.TAG);

            Handler handler = new Handler(Looper.getMainLooper());

            Runnable recoverThumbTask = new ThumbnailRepairTask(this, item, handler, thumb, placeholderDrawable, THUMB_WIDTH);

            executor.execute(recoverThumbTask);
        }
    }

    /**
     * Picasso decodes the file at THUMB_WIDTH by 180, each divided by YTD.scaleFactor, and
     * center-crops it. The placeholder shows while loading and also replaces a missing or
     * unreadable file. Example: with scaleFactor 2 and a narrow layout the target is 90 by 90.
     */
    final void loadThumbnail(File thumbFile, Drawable placeholderDrawable, int THUMB_WIDTH) {
        Picasso.get()
                .load(thumbFile)
                .placeholder(placeholderDrawable)
                .error(placeholderDrawable)
                .resize((int) (THUMB_WIDTH / YTD.scaleFactor), (int) (180 / YTD.scaleFactor))
                .centerCrop()
                .into(thumbView);
    }

    @SuppressLint("SetTextI18n")
    public void bind(DownloadItem item) {
        fileNameView.setText(item.getTitle());

        // STATUS VIEW DRAWABLES
        int iconResId;
        // Only the six listed type strings get the video icon; every other type, unknown ones
        // included, falls through to the audio icon.
        switch (item.getType()) {
            case "VIDEO-FF-1080p":
            case "VIDEO-FF-480p":
            case "VIDEO-FF-A":
            case "VIDEO-MUX":
            case "VIDEO-ONLY":
            case "VIDEO":
                iconResId = R.drawable.ic_video;
                break;
            default:
                iconResId = R.drawable.ic_audio;
        }

        Resources resources = YTD.getAppContext().getResources();
        Drawable statusDrawable = ResourcesCompat.getDrawable(resources, iconResId, null);
        // setCompoundDrawables draws only within the drawable's own bounds, so they must be set,
        // here to 40 by 40 pixels.
        statusDrawable.setBounds(0, 0, 40, 40);
        statusView.setCompoundDrawables(null, null, statusDrawable, null);
        // STATUS VIEW DRAWABLES

        // FILE SIZE
        long downloaded = item.getDownloadedBytes();
        long total = item.getTotalBytes();

        // Can be -1 when the total is zero, as calculatePercent returns for a zero total.
        int percentage;
        if (YTD.ffmpegTypes.contains(item.getType())) {
            // FFmpeg types store the percentage itself as downloaded value
            percentage = (int) downloaded;
        } else {
            percentage = DashboardAdapter.calculatePercent(downloaded, total);
        }

        String sizeText;
        // A completed or imported item, or one whose downloaded count equals its total, shows only
        // the final size; for example, 0 of 0 bytes also shows just the size.
        if (downloaded == total || item.getStatus().equals(YTD.getAppContext().getString(R.string.json_status_completed)) || item.getStatus().equals(YTD.getAppContext().getString(R.string.json_status_imported))) {
            // Final file size
            sizeText = MediaUtils.formatSize(total, false);
        } else {
            if (YTD.ffmpegTypes.contains(item.getType())) {
                // 0-100 progress
                int safeProgress = Math.max(percentage, 0);
                // A negative stored value shows as 0%.
                sizeText = "(" + safeProgress + "%)";
            } else {
                // Partial sizes in bytes
                if (percentage > 0 && percentage < 100) {
                    // Size with progress percentage
                    sizeText = MediaUtils.formatSize(downloaded, false) + "/" + MediaUtils.formatSize(total, false) + " (" + percentage + "%)";
                } else {
                    // Only dynamic sizes
                    sizeText = MediaUtils.formatSize(downloaded, false) + "/" + MediaUtils.formatSize(total, false);
                }
            }
        }

        // A paused item overrides every size text above with the partial file size saved in
        // downloadPrefs under the item id plus "_partialFileSizeL", or 0 when that key is absent.
        if (item.getStatus().equals(YTD.getAppContext().getString(R.string.json_status_paused))) {
            long partialFileSize = YTD.downloadPrefs.getLong(item.getId() + "_partialFileSizeL", 0L);
            sizeText = MediaUtils.formatSize(partialFileSize, false) + "/" + MediaUtils.formatSize(total, false);
        }

        sizeView.setText(sizeText);
        // FILE SIZE

        pathView.setText(item.getFolder());

        // SPEED VIEW
        long speed = item.getSpeed();
        long eta = item.getEta();
        // Theme "T" (default "D") turns the speed and status text terminal green; the per-status
        // colors below are then skipped.
        String theme = YTD.settings.getString("choose_theme", "D");
        if (theme.equals("T")) {
            speedView.setTextColor(YTD.getAppContext().getResources().getColor(R.color.terminal_green, null));
        } else {
            speedView.setTextColor(YTD.getAppContext().getResources().getColor(R.color.gray_light, null));
        }

        String speedText;
        // Speed is taken as KB/s: below 1024 it is printed as whole KB/s, below 1024*1024 it is
        // divided by 1024 into MB/s with two decimals, and above that into GB/s. Locale.ENGLISH
        // keeps the dot as the decimal separator. Example: 2560 gives "2.50 MB/s". Zero shows an
        // empty string.
        if (speed == 0) {
            speedText = "";
        } else if (speed < 1024) {
            speedText = (speed) + " KB/s";
        } else if (speed < 1024 * 1024) {
            float mb = speed / 1024f;
            speedText = String.format(Locale.ENGLISH, "%.2f", mb) + " MB/s";
        } else {
            float gb = speed / (1024f * 1024f);
            speedText = String.format(Locale.ENGLISH, "%.2f", gb) + " GB/s";
        }

        // The ETA is appended in parentheses only when positive, even if the speed text is empty.
        if (eta > 0) {
            String etaText = MediaUtils.formatEta(eta);
            speedText += " (" + etaText + ")";
        }
        speedView.setText(speedText);
        // SPEED VIEW

        // STATUS VIEW
        statusView.setText(item.getStatus());
        if (theme.equals("T")) {
            statusView.setTextColor(YTD.getAppContext().getResources().getColor(R.color.terminal_green, null));
        } else if (item.getStatus().equals(YTD.getAppContext().getString(R.string.json_status_completed))) {
            statusView.setTextColor(Color.parseColor("#00AD21"));
        } else if (item.getStatus().equals(YTD.getAppContext().getString(R.string.json_status_failed))) {
            statusView.setTextColor(Color.parseColor("#E50300"));
        } else if (item.getStatus().equals(YTD.getAppContext().getString(R.string.json_status_in_progress))) {
            statusView.setTextColor(Color.parseColor("#3674F2"));
        } else if (item.getStatus().equals(YTD.getAppContext().getString(R.string.json_status_imported))) {
            statusView.setTextColor(Color.parseColor("#F5D900"));
        } else if (item.getStatus().equals(YTD.getAppContext().getString(R.string.json_status_paused)) || item.getStatus().equals(YTD.getAppContext().getString(R.string.json_status_expired))) {
            statusView.setTextColor(Color.parseColor("#F57600"));
        } else {
            statusView.setTextColor(MediaUtils.defaultStatusColor());
        }
        // STATUS VIEW

        if (percentage >= 100 || !item.getStatus().equals(YTD.getAppContext().getString(R.string.json_status_in_progress))) {
            // The bar is only ever hidden here, once complete or when the item is not in progress;
            // making it visible is left to DashboardAdapter.refreshProgressBar.
            progressBar.setVisibility(View.GONE);
        }

        // THUMBNAILS
        boolean wideThumbs = _MainActivity.isLandscape() && YTD.splitScreen || YTD.largeScreen;

        // Because && binds tighter than ||, a large screen alone gives wide 320-pixel thumbnails,
        // as does landscape with split screen; otherwise the width is 180. Height stays 180 before
        // scaling.
        int THUMB_WIDTH;
        if (wideThumbs) {
            THUMB_WIDTH = 320;
        } else {
            THUMB_WIDTH = 180;
        }

        // Placeholder drawables
        Drawable placeholderDrawable;
        int placeholderDrawableId;

        // Imported items of type AUDIO-EXTR or AUDIO-MP3 get the audio placeholder variant; every
        // other item gets the standard one.
        if (item.getStatus().equals(YTD.getAppContext().getString(R.string.json_status_imported)) && (item.getType().equals("AUDIO-EXTR") || item.getType().equals("AUDIO-MP3"))) {
            if (wideThumbs) {
                placeholderDrawableId = R.drawable.placeholder_320x180_a;
            } else {
                placeholderDrawableId = R.drawable.placeholder_180x180_a;
            }
        } else {
            if (wideThumbs) {
                placeholderDrawableId = R.drawable.placeholder_320x180;
            } else {
                placeholderDrawableId = R.drawable.placeholder_180x180;
            }
        }

        // Resize placeholder
        Drawable rawDrawable = ResourcesCompat.getDrawable(YTD.getAppContext().getResources(), placeholderDrawableId, null);
        // The cast requires the placeholder resource to be a BitmapDrawable, or it throws
        // ClassCastException. The bitmap is then shrunk by YTD.scaleFactor without filtering.
        Bitmap originalBitmap = ((BitmapDrawable) rawDrawable).getBitmap();
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, (int) (originalBitmap.getWidth() / YTD.scaleFactor), (int) (originalBitmap.getHeight() / YTD.scaleFactor), false);
        placeholderDrawable = new BitmapDrawable(YTD.getAppContext().getResources(), scaledBitmap);

        // Thumb
        File thumb = new File(YTD.getAppContext().getDir("thumbs", Context.MODE_PRIVATE), item.getId() + ".png");

        // Loads first so the placeholder shows at once; a repair is queued only when the file is
        // missing.
        loadThumbnail(thumb, placeholderDrawable, THUMB_WIDTH);

        generateThumbnail(item, thumb, placeholderDrawable, THUMB_WIDTH);

    } // fine bind
}
