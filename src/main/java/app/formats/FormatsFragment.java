package app.formats;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import caldalio.youtube.downloader.R;
import caldalio.youtube.downloader.YTD;
import caldalio.youtube.downloader._MainActivity;

import app.dashboard.AppState;
import app.dashboard.DownloadItem;
import app.download.DownloadTasks;
import app.logging.AppLog;
import app.manager.DownloadChunk;
import app.manager.DownloadPoolConfig;
import app.manager.DownloadRegistry;
import app.manager.DownloadTarget;
import app.storage.ContentFetcher;
import app.storage.JsDecipher;
import app.storage.MediaUtils;
import app.storage.PopUpDialog;
import app.storage.StoragePermission;
import app.storage.Thumbnails;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The formats tab: scrapes a video's watch page, lists its formats and starts the download of
 * the tapped one through the download manager.
 */
public class FormatsFragment extends Fragment {
    public static final String LOG_TAG = "f";
    static final String SITE = "https://www.youtube.com";
    static final int CHUNKS = 3;

    private static FormatsFragment instance;
    // the running watch-page scrape (a new scrapeFormats request cancels it)
    public static AsyncTask<String, Void, String> scrapeTask;
    // caption links of the listed video, written by SubtitleWriter
    static List<String> subtitleLinks = new ArrayList<>();
    // file name prefix of the subtitles: the basename of the last started download
    static String subtitleBaseName = "";
    // folder of the last started download
    static String downloadDir = "";
    // size in bytes of the audio track kept for the mux pass
    public static long audioToMuxSize;
    // id of the listed video (its thumbnail is the one saveThumbnail stores)
    static String videoId;

    final List<Format> formats = new ArrayList<>();
    String title = "";
    ArrayAdapter<Format> adapter;
    TextView titleView;
    ProgressBar progress;

    /** One downloadable choice of the listed video. */
    static final class Format {
        String type;
        String url;
        String audioUrl = "";
        long size;
        long audioSize;
        String container;
        String quality;
        String fileExt;
        String audioExt;

        @Override
        public String toString() {
            String kind;
            if (type.equals("VIDEO-ONLY")) {
                kind = YTD.getAppContext().getString(R.string.formats_video_only);
            } else if (type.startsWith("VIDEO-FF")) {
                kind = YTD.getAppContext().getString(R.string.formats_video_mux);
            } else if (type.equals("MP3-FF")) {
                kind = YTD.getAppContext().getString(R.string.formats_mp3);
            } else if (type.equals("VIDEO")) {
                kind = "";
            } else {
                kind = YTD.getAppContext().getString(R.string.formats_audio_only);
            }
            return container + " " + quality + kind + " · " + MediaUtils.formatSize(size + audioSize, false);
        }
    }

    public static FormatsFragment getInstance() {
        // a fragment still held by an earlier main activity is not handed to a new one
        if (instance == null || instance.getActivity() != null && instance.getActivity() != _MainActivity.mainActivity) {
            instance = new FormatsFragment();
        }
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_formats, container, false);
        titleView = view.findViewById(R.id.formats_title);
        progress = view.findViewById(R.id.formats_progress);
        ListView list = view.findViewById(R.id.formats_list);
        adapter = new ArrayAdapter<>(view.getContext(), android.R.layout.simple_list_item_1, formats);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long rowId) {
                startDownload(position);
            }
        });
        titleView.setText(title);
        progress.setVisibility(scrapeTask != null && scrapeTask.getStatus() != AsyncTask.Status.FINISHED
                ? View.VISIBLE : View.GONE);
        return view;
    }

    // takes a formats request (EXTRA_SEARCH_URL, EXTRA_SEARCH_TITLE) and starts scrapeTask on it
    public void scrapeFormats(Bundle args) {
        if (scrapeTask != null && scrapeTask.getStatus() != AsyncTask.Status.FINISHED) {
            AppLog.info("Canceling the previous formats scrape", LOG_TAG);
            scrapeTask.cancel(true);
        }
        YTD.refreshSource = args;
        String url = args.getString("caldalio.youtube.downloader.EXTRA_SEARCH_URL", "");
        title = args.getString("caldalio.youtube.downloader.EXTRA_SEARCH_TITLE", "");
        AppLog.debug("scraping " + url, LOG_TAG);
        formats.clear();
        showState(true);
        scrapeTask = new ScrapeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    void showState(boolean scraping) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            titleView.setText(title);
            progress.setVisibility(scraping ? View.VISIBLE : View.GONE);
        }
    }

    /** Fetches the watch page and reads its formats; returns null on failure. */
    class ScrapeTask extends AsyncTask<String, Void, String> {
        final List<Format> found = new ArrayList<>();
        final List<String> captions = new ArrayList<>();
        String jsUrl;
        String id;

        @Override
        protected String doInBackground(String... urls) {
            String page = new ContentFetcher().fetch(urls[0]);
            int start = page.indexOf("ytInitialPlayerResponse");
            if (isCancelled() || start < 0) {
                return null;
            }
            try {
                JSONObject player = (JSONObject) new JSONTokener(page.substring(page.indexOf('{', start))).nextValue();
                JSONObject details = player.getJSONObject("videoDetails");
                id = details.getString("videoId");
                jsUrl = MediaUtils.extractGroup(page, "\"jsUrl\":\"(.*?)\"", 1);
                JSONObject streaming = player.getJSONObject("streamingData");
                readFormats(streaming.optJSONArray("formats"), true);
                readFormats(streaming.optJSONArray("adaptiveFormats"), false);

                JSONArray tracks = player.optJSONObject("captions") == null ? null : player.getJSONObject("captions")
                        .getJSONObject("playerCaptionsTracklistRenderer").optJSONArray("captionTracks");
                for (int i = 0; tracks != null && i < tracks.length(); i++) {
                    String link = absolute(tracks.getJSONObject(i).getString("baseUrl"));
                    // fmt=vtt asks for WebVTT and ends the lang parameter that SubtitleWriter reads
                    captions.add(link.contains("&fmt=") ? link : link + "&fmt=vtt");
                }
                return details.optString("title", "");
            } catch (JSONException | ClassCastException | UnsupportedEncodingException e) {
                AppLog.error(LOG_TAG, "unreadable watch page -> ", e);
                return null;
            }
        }

        private void readFormats(JSONArray array, boolean progressive) throws JSONException, UnsupportedEncodingException {
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                Format f = new Format();
                f.url = json.has("url") ? json.getString("url") : decipher(json.optString("signatureCipher"));
                if (f.url == null) {
                    AppLog.warn("itag " + json.optInt("itag") + " skipped: no usable signature", LOG_TAG);
                    continue;
                }
                String mime = json.getString("mimeType");
                boolean audio = mime.startsWith("audio/");
                boolean webm = mime.contains("webm");
                f.size = json.optLong("contentLength");
                f.quality = audio ? json.optLong("bitrate") / 1000 + "k" : json.optString("qualityLabel");
                f.audioExt = webm ? ".ogg" : ".m4a";
                f.fileExt = audio ? (webm ? ".opus" : ".m4a") : (webm ? ".webm" : ".mp4");
                f.container = audio ? (webm ? "OPUS" : "M4A") : (webm ? "WEBM" : "MP4");
                if (audio) {
                    f.type = webm ? "AUDIO-ONLY-OPUS" : "AUDIO-ONLY";
                } else {
                    f.type = progressive ? "VIDEO" : "VIDEO-ONLY";
                }
                found.add(f);
                if (f.type.equals("AUDIO-ONLY")) {
                    // the same track, converted to mp3 once downloaded
                    Format mp3 = new Format();
                    mp3.type = "MP3-FF";
                    mp3.url = f.url;
                    mp3.size = f.size;
                    mp3.quality = f.quality;
                    mp3.audioExt = f.audioExt;
                    mp3.fileExt = f.fileExt;
                    mp3.container = "MP3";
                    found.add(mp3);
                }
            }
        }

        /** Rebuilds a signatureCipher's url with its deciphered signature; null when it fails. */
        private String decipher(String cipher) throws UnsupportedEncodingException {
            String s = "", sp = "signature", url = "";
            for (String param : cipher.split("&")) {
                String value = URLDecoder.decode(param.substring(param.indexOf('=') + 1), "UTF-8");
                if (param.startsWith("s=")) {
                    s = value;
                } else if (param.startsWith("sp=")) {
                    sp = value;
                } else if (param.startsWith("url=")) {
                    url = value;
                }
            }
            String script = YTD.playerPrefs.getString("jsPl", "");
            if (script.isEmpty()) {
                AppLog.debug("fetching the player script " + jsUrl, LOG_TAG);
                script = new ContentFetcher().fetch(absolute(jsUrl));
                if (!script.isEmpty()) {
                    YTD.playerPrefs.edit().putString("jsPl", script).apply();
                }
            }
            String sig = JsDecipher.decipherWithScript(s, script);
            return url.isEmpty() || sig.equals("e") ? null : url + "&" + sp + "=" + URLEncoder.encode(sig, "UTF-8");
        }

        @Override
        protected void onPostExecute(String videoTitle) {
            if (videoTitle == null || found.isEmpty()) {
                showState(false);
                PopUpDialog.create().show(YTD.getAppContext().getString(R.string.error),
                        YTD.getAppContext().getString(R.string.formats_scrape_error),
                        1, _MainActivity.mainActivity);
                return;
            }
            videoId = id;
            subtitleLinks = captions;
            if (!videoTitle.isEmpty()) {
                title = videoTitle;
            }
            // the 1080p and 480p video-only choices are muxed with the m4a audio track
            for (Format f : found) {
                if (f.type.equals("AUDIO-ONLY")) {
                    for (Format v : found) {
                        if (v.type.equals("VIDEO-ONLY") && (v.quality.equals("1080p") || v.quality.equals("480p"))) {
                            v.type = "VIDEO-FF-" + v.quality;
                            v.audioUrl = f.url;
                            v.audioSize = f.size;
                        }
                    }
                    break;
                }
            }
            formats.addAll(found);
            showState(false);
        }
    }

    static String absolute(String url) {
        return url.startsWith("/") ? SITE + url : url;
    }

    /** The download folder: the removable card, the chosen folder or the standard location. */
    static String folder() {
        String remSdcard = YTD.settings.getString("DOWNLOAD_DIR_REM_SDCARD", "");
        String chosen = YTD.settings.getString("DOWNLOAD_FOLDER", "");
        if (YTD.settings.getBoolean("rem_sdcard_location", false) && !remSdcard.isEmpty()) {
            return remSdcard;
        }
        if (!chosen.isEmpty()) {
            return chosen;
        }
        switch (YTD.settings.getString("standard_location", "DownloadDir")) {
            case "MoviesDir":
                return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getPath();
            case "MusicDir":
                return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath();
            default:
                return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
        }
    }

    void startDownload(int position) {
        if (ContextCompat.checkSelfPermission(YTD.getAppContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            StoragePermission.checkStoragePermission(_MainActivity.mainActivity);
            return;
        }
        Format f = formats.get(position);
        long id = System.currentTimeMillis();
        String dir = folder();
        new File(dir).mkdirs();
        String safeTitle = title.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        String name = safeTitle + "_" + (f.type.equals("MP3-FF") ? "mp3" : f.quality);
        String fileName = name + f.fileExt;
        // the chunks are appended to the file: one of the same name (the same format again) is replaced
        new File(dir, fileName).delete();
        // the mux pass names its output <baseName>_<quality>_MUX.mp4
        String baseName = f.type.startsWith("VIDEO-FF") ? safeTitle : name;
        int chunkCount = f.size > 0 ? CHUNKS : 1;
        long chunkSize = f.size / chunkCount;

        // the mux pass downloads the audio track and SubtitleWriter names the subtitles after the mux output
        if (f.type.startsWith("VIDEO-FF")) {
            audioToMuxSize = f.audioSize;
            YTD.muxQueuedIds.add(videoId);
        } else {
            YTD.muxQueuedIds.remove(videoId);
        }
        downloadDir = dir;
        subtitleBaseName = name;

        DownloadItem item = new DownloadItem(String.valueOf(id), f.type, videoId, position, "QUEUED", dir, fileName,
                baseName, f.audioExt, f.size, 0, 0, 0);
        DownloadTarget listener = DownloadTasks.createDownloadListener(item, true, true);
        Bundle bundle = new Bundle();
        bundle.putLongArray("down_size", new long[chunkCount]);
        bundle.putLongArray("net_sp", new long[chunkCount]);
        bundle.putLongArray("rem_time", new long[chunkCount]);
        DownloadChunk[] tasks = new DownloadChunk[chunkCount];
        try {
            DownloadPoolConfig pool = DownloadPoolConfig.createExecutor(MediaUtils.getThreadCount(), chunkCount);
            for (int i = 0; i < chunkCount; i++) {
                tasks[i] = new DownloadChunk(i, chunkCount, chunkSize, f.size, bundle, 10, id, f.url, f.audioUrl,
                        fileName, baseName, videoId, position, dir, f.audioExt, f.type, listener, false,
                        AppState.downloadHandler);
                tasks[i].executeOnExecutor(pool);
            }
        } catch (MalformedURLException e) {
            AppLog.error(LOG_TAG, "unable to start Download Manager -> ", e);
            return;
        }
        YTD.downloadPrefs.edit()
                .putString(id + "_link", f.url)
                .putString(id + "_ao-link", f.audioUrl)
                .putInt(id + "_chunksTotal", chunkCount)
                .putLong(id + "_chunksSizeL", chunkSize)
                .putLong(id + "_totalFileSizeL", f.size)
                .apply();
        DownloadRegistry.chunkMap.put(id, tasks);

        if (YTD.videoTypes.contains(f.type) && !subtitleLinks.isEmpty()) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new SubtitleWriter(videoId));
        }
        Toast.makeText(YTD.getAppContext(), YTD.getAppContext().getString(R.string.downloading) + ": " + fileName, Toast.LENGTH_SHORT).show();
        _MainActivity.scrollToPage(2, 250);
    }

    /** Stores the listed video's thumbnail as thumbs/<id>.png and its square copy, once per id. */
    public static void saveThumbnail(final String id) {
        final String ytid = videoId;
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                File thumb = new File(YTD.getAppContext().getDir("thumbs", Context.MODE_PRIVATE), id + ".png");
                if (thumb.exists() || ytid == null) {
                    return;
                }
                try (InputStream in = new URL("https://i.ytimg.com/vi/" + ytid + "/mqdefault.jpg").openStream();
                     OutputStream out = new FileOutputStream(thumb)) {
                    BitmapFactory.decodeStream(in).compress(Bitmap.CompressFormat.PNG, 90, out);
                } catch (Exception e) {
                    AppLog.warn("thumbnail of " + ytid + " not saved: " + e, LOG_TAG);
                    thumb.delete();
                    return;
                }
                Thumbnails.makeSquareThumbnail(id, thumb);
            }
        });
    }
}
