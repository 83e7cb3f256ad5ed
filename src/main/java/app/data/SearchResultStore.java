package app.data;

import caldalio.youtube.downloader.YTD;

import app.logging.AppLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/* The saved search results list (a JSON file); the "SEARCH_DB_SAVED" preference says whether it is current */

public class SearchResultStore {
    private static final String logTag = "r";

    private File file() {
        return new File(YTD.getAppContext().getFilesDir(), "search_results.json");
    }

    public List<SearchResult> load() {
        List<SearchResult> results = new ArrayList<>();
        File file = file();
        if (!file.exists()) return results;
        try {
            JSONArray array = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                SearchResult result = new SearchResult(o.getString("title"), o.getString("url"), o.getString("id"),
                        o.getString("duration"), o.getString("uploader"), o.getString("views"), o.getBoolean("header"));
                result.setPublishedDate(o.getString("date"));
                results.add(result);
            }
        } catch (IOException | JSONException e) {
            AppLog.warn("saved search results unreadable: " + e.getMessage(), logTag);
            results.clear();
        }
        return results;
    }

    public void save(List items) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        for (Object item : items) {
            SearchResult r = (SearchResult) item;
            array.put(new JSONObject()
                    .put("title", r.getTitle())
                    .put("url", r.getUrl())
                    .put("id", r.getVideoId())
                    .put("duration", r.getDuration())
                    .put("uploader", r.getUploader())
                    .put("views", r.getViews())
                    .put("header", r.isHeader())
                    .put("date", r.getPublishedDate()));
        }
        Files.write(file().toPath(), array.toString().getBytes(StandardCharsets.UTF_8));
    }

    public void clear() {
        if (file().delete()) AppLog.debug("saved search results deleted", logTag);
    }
}
