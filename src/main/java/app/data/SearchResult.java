/*
 * Holds one search row. Every value is fixed at construction except publishedDate, which starts
 * empty and is set later. getId and getDurationSeconds derive identity and sort values from the
 * stored strings.
 */
package app.data;

/* One row of the search results list: a video, or the header of a shelf */

public class SearchResult {
    private final String title;
    private final String url;
    private final String videoId;
    private final String duration;
    private final String uploader;
    private final String views;
    private final boolean isHeader;
    /**
     * Empty rather than null until setPublishedDate is called.
     */
    private String publishedDate = "";

    public SearchResult(String title, String url, String videoId, String duration, String uploader, String views, boolean isHeader) {
        this.title = title;
        this.url = url;
        this.videoId = videoId;
        this.duration = duration;
        this.uploader = uploader;
        this.views = views;
        this.isHeader = isHeader;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getVideoId() {
        return videoId;
    }

    // Stable per video (a header by its title)
    public long getId() {
        // The "header:" prefix keeps a header from sharing a key with a video whose id equals its
        // title. As a String hash, two different keys can still give the same value.
        return (isHeader ? "header:" + title : videoId).hashCode();
    }

    public String getDuration() {
        return duration;
    }

    // "m:ss" or "h:mm:ss" -> seconds; -1 when there is no duration, so that a sort by duration
    // puts such results together, in a consistent order
    public int getDurationSeconds() {
        // Accepts only digits separated by colons after trimming, so "LIVE" or "" gives -1. A null
        // duration throws.
        if (!duration.trim().matches("\\d+(:\\d+)*")) {
            return -1;
        }
        int seconds = 0;
        for (String part : duration.split(":")) {
            // Each part multiplies the running total by 60 before adding, e.g. "1:02:03" gives
            // (1*60+2)*60+3 = 3723 and "45" gives 45.
            seconds = seconds * 60 + Integer.parseInt(part.trim());
        }
        return seconds;
    }

    public String getUploader() {
        return uploader;
    }

    public String getViews() {
        return views;
    }

    public String getPublishedDate() {
        return publishedDate;
    }

    public void setPublishedDate(String publishedDate) {
        this.publishedDate = publishedDate;
    }

    public boolean isHeader() {
        return isHeader;
    }
}
