/*
 * Restarts downloads that stopped on a network failure once a usable connection is back. On each
 * connectivity broadcast it checks whether the current network is acceptable under the "wifi_only"
 * setting, then walks every entry of the stored download history JSON. Each entry that carries the
 * network-failure flag and has a saved link is rebuilt as a paused item and split again into its
 * saved number of chunks. Those chunks are started on executors and registered in
 * DownloadRegistry.chunkMap, and the flag is then cleared.
 */
package caldalio.youtube.downloader.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;

import caldalio.youtube.downloader.YTD;

import app.storage.DownloadHistory;
import app.storage.MediaUtils;

import java.net.MalformedURLException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import app.dashboard.AppState;
import app.dashboard.DownloadItem;

import app.manager.DownloadPoolConfig;
import app.manager.DownloadChunk;
import app.manager.DownloadTarget;
import app.manager.DownloadRegistry;

import app.download.DownloadTasks;

import app.logging.AppLog;

public class NetworkReceiver extends BroadcastReceiver {
	private static final String logTag = NetworkReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		boolean wifiOnly = YTD.settings.getBoolean("wifi_only", false);
		
		// isWiFi stays false when there is no active or connected network, so with "wifi_only" set
		// nothing resumes.
		boolean isWiFi = false;
		if (activeNetwork != null && activeNetwork.isConnected()) {
			isWiFi = activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
		}
		
		boolean isConnected = false;
		if (activeNetwork != null) { 
		    isConnected = activeNetwork.isConnected();
		}

		// Either side of this test implies a non-null activeNetwork, so the log line below cannot
		// hit a null. Example: wifi_only true on a connected mobile network gives false here, and
		// only the verbose log runs.
		if ((!wifiOnly && isConnected) || (wifiOnly && isWiFi)) {
			AppLog.info("active network type: " + activeNetwork.getTypeName() + "; subtype: " + activeNetwork.getSubtypeName() + "; use wifi only: " + wifiOnly, logTag);

			JSONObject jsonObj;
			JSONObject singleItem;
			String jsonStr = DownloadHistory.loadJson();

			try {
				jsonObj = new JSONObject(jsonStr);

				Iterator<String> iter = jsonObj.keys();
				while (iter.hasNext()) {
					String key = iter.next();
					// Only downloads marked with the network-failure flag are resumed; keys
					// without it are skipped.
					if (YTD.settings.getBoolean(key+ DownloadTasks.networkFailureKey, false) ) {
						if (!TextUtils.isEmpty(YTD.downloadPrefs.getString(key + "_link", ""))) {

							String link = YTD.downloadPrefs.getString(key + "_link", "");
							String aoLink = YTD.downloadPrefs.getString(key + "_ao-link", "");
							singleItem = jsonObj.getJSONObject(key);
							// The history key doubles as the numeric download id; Long.parseLong
							// requires it to be a decimal number.
							long id = Long.parseLong(key);
							String filename = singleItem.getString("filename");
							String basename = singleItem.getString("basename");
							String ytid = singleItem.getString("ytid");
							int pos = singleItem.getInt("pos");
							String path = singleItem.getString("path");
							String aoPath = singleItem.getString("audio_ext");
							String mode = singleItem.getString("type");

							// The item is rebuilt in the PAUSED state with all four counters at
							// zero.
							DownloadItem refItem = new DownloadItem(key, mode, ytid, pos, "PAUSED", path, filename, basename, aoPath, 0, 0, 0, 0);
							DownloadTarget refObject = DownloadTasks.createDownloadListener(refItem, false, false);

							// Chunk layout saved for this download: the count defaults to 1 and
							// both sizes to 0 when nothing was stored.
							int chunksTotal = YTD.downloadPrefs.getInt(key + "_chunksTotal", 1);
							long chunksSize = YTD.downloadPrefs.getLong(key + "_chunksSizeL", 0);
							long totalFileSize = YTD.downloadPrefs.getLong(key + "_totalFileSizeL", 0);

							AppLog.info("id: " + key + " retrieved chunksTotal " + chunksTotal, logTag);
							AppLog.info("id: " + key + " retrieved chunksSize " + chunksSize, logTag);

							DownloadChunk[] tasks = new DownloadChunk[chunksTotal];

							long[] downloaded_chunks = new long[chunksTotal];
							long[] speed_chunks = new long[chunksTotal];
							long[] time_chunks = new long[chunksTotal];

							// One Bundle of three zero-filled arrays, one slot per chunk, is
							// shared by every chunk task of this download.
							Bundle b = new Bundle();
							b.putLongArray(("down_size"), downloaded_chunks);
							b.putLongArray(("net_sp"), speed_chunks);
							b.putLongArray(("rem_time"), time_chunks);

							try {
								for (int i = 0; i < chunksTotal; i++) {
									tasks[i] = new DownloadChunk(i, chunksTotal, chunksSize, totalFileSize, b, 1, id, link, aoLink, filename, basename, ytid, pos, path, aoPath, mode, refObject, true, AppState.downloadHandler);

									// A new executor is created for each chunk, sized from the
									// configured thread count and the chunk total.
									DownloadPoolConfig mConfig = DownloadPoolConfig.createExecutor(MediaUtils.getThreadCount(), chunksTotal);

									tasks[i].executeOnExecutor(mConfig);
								}
								// Reached only after every chunk has started; if a
								// MalformedURLException stops the loop, the map entry and flag
								// removal are skipped, so the flag stays set for the next
								// broadcast.
								DownloadRegistry.chunkMap.put(id, tasks);
								YTD.settings.edit().remove(key + DownloadTasks.networkFailureKey).apply();

							} catch (MalformedURLException e) {
								AppLog.error(logTag, "unable to start Download Manager -> " + e.getMessage(), e);
							}
						}
					}
				}
			} catch (JSONException e) {
				// A JSON error, including a missing field in one entry, ends the walk for all
				// remaining entries.
				AppLog.error(logTag, "JSONException @ parseJson: ", e);
			}
		} else {
			AppLog.verbose("No connection to selected network", logTag);
		}
	}
}
