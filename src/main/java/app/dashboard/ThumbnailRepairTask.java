package app.dashboard;

import android.graphics.drawable.Drawable;
import android.os.Handler;

import caldalio.youtube.downloader.YTD;

import java.io.File;

import app.storage.Thumbnails;

class ThumbnailRepairTask implements Runnable
{
    final DashboardViewHolder viewHolder;
    final DownloadItem item;
    final Handler handler;
    final File file;
    final Drawable thumbnail;
    final int index;

    ThumbnailRepairTask(DashboardViewHolder viewHolder,
        DownloadItem item,
        Handler handler,
        File file,
        Drawable thumbnail,
        int index)
    {
        this.viewHolder = viewHolder;
        this.item = item;
        this.handler = handler;
        this.file = file;
        this.thumbnail = thumbnail;
        this.index = index;
    }

    @Override
    public void run()
    {
        // Types other than video and "AUDIO-MP3" skip extraction.
        if (YTD.videoTypes.contains(item.getType()))
        {
            Thumbnails.extractVideoThumbnail(item.getFolder(), item.getFileName(),
                item.getId());
        }
        else if (item.getType().equals("AUDIO-MP3"))
        {
            Thumbnails.extractMp3Thumbnail(item.getFolder(), item.getFileName(),
                item.getId());
        }
        // Completion is posted even when nothing was extracted, so the view holder is always
        // updated on the handler's thread; a later bind may try the repair again.
        DashboardViewHolder.repairing.remove(file.getPath());
        handler.post(new ThumbnailRepairDone(this));
    }
}
