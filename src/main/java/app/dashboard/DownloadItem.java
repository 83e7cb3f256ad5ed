/*
 * Plain holder of one dashboard entry. The constructor takes every value, and the getters expose
 * them under dashboard names, for example getFolder for path and getExtra for audio_ext. Only the
 * three progress values can change afterwards, through their setters.
 */
package app.dashboard;

/**
 * One dashboard entry: the fields of one object of the dashboard JSON file plus the live
 * progress values (downloaded, speed, eta) that the download chunks and FFmpeg jobs update.
 */
public class DownloadItem {
    private final String id;
    private final String type;
    private final String ytid;
    private final int pos;
    private final String status;
    private final String path;
    private final String filename;
    private final String basename;
    private final String audioExt;
    private final long size;
    /**
     * The only mutable fields. Each setter replaces its value with no check of range or of its
     * relation to size.
     */
    private long downloaded;
    private long speed;
    private long eta;

    /**
     * Arguments are stored as given with no check, so a negative size or a null id is kept as is.
     */
    public DownloadItem(String id, String type, String ytid, int pos, String status, String path, String filename,
                        String basename, String audioExt, long size, long downloaded, long speed, long eta) {
        this.id = id;
        this.type = type;
        this.ytid = ytid;
        this.pos = pos;
        this.status = status;
        this.path = path;
        this.filename = filename;
        this.basename = basename;
        this.audioExt = audioExt;
        this.size = size;
        this.downloaded = downloaded;
        this.speed = speed;
        this.eta = eta;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    /** The video id ("ytid") the entry comes from. */
    public String getVideoId() {
        return ytid;
    }

    /** The list position ("pos") of the format the entry was downloaded from. */
    public int getPosition() {
        return pos;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Returns path, the folder that LaunchTask and MetadataTask join with getFileName to build the
     * entry's File.
     */
    public String getFolder() {
        return path;
    }

    public String getFileName() {
        return filename;
    }

    /** The file name without extension ("basename"). */
    public String getTitle() {
        return basename;
    }

    /** The "audio_ext" value: the audio extension or the audio file name paired with the entry. */
    public String getExtra() {
        return audioExt;
    }

    public long getTotalBytes() {
        return size;
    }

    public long getDownloadedBytes() {
        return downloaded;
    }

    public long getSpeed() {
        return speed;
    }

    public long getEta() {
        return eta;
    }

    /**
     * Sets the byte count only. Speed and eta are separate calls, so a reader between the calls
     * can see a new count beside an old speed or eta.
     */
    public void setDownloaded(long downloaded) {
        this.downloaded = downloaded;
    }

    public void setSpeed(long speed) {
        this.speed = speed;
    }

    public void setEta(long eta) {
        this.eta = eta;
    }
}
