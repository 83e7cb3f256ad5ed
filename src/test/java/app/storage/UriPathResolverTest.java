package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import caldalio.youtube.downloader.YTD;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UriPathResolverTest {
    static final String EXT = "com.android.externalstorage.documents";

    /** Answers every query with one _data row telling what was asked: "uri?first selection arg". */
    public static class EchoProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
            cursor.addRow(new Object[]{uri + (args == null ? "" : "?" + args[0])});
            return cursor;
        }

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        // the three document providers as the device has them, so their URIs count as documents
        ShadowPackageManager pm = shadowOf(YTD.getAppContext().getPackageManager());
        for (String authority : new String[]{EXT, "com.android.providers.downloads.documents",
                "com.android.providers.media.documents"}) {
            ProviderInfo info = new ProviderInfo();
            info.authority = authority;
            info.packageName = authority;
            info.name = "Docs";
            pm.addOrUpdateProvider(info);
            pm.addIntentFilterForProvider(new ComponentName(authority, "Docs"),
                    new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        }
        Robolectric.setupContentProvider(EchoProvider.class, "media");
        Robolectric.setupContentProvider(EchoProvider.class, "downloads");
    }

    private static String doc(String authority, String id) {
        return UriPathResolver.getPathFromUri(DocumentsContract.buildDocumentUri(authority, id));
    }

    @Test
    public void storageDocumentGoesToPrimaryStorageOrStoredCard() {
        assertEquals(Environment.getExternalStorageDirectory() + "/Movies/a.mp4", doc(EXT, "primary:Movies/a.mp4"));
        YTD.settings.edit().putString("REM_SDCARD_UUID", "12AB-34CD")
                .putString("STORAGE_ROOT_REM_SDCARD", "/storage/12AB-34CD/").commit();
        assertEquals("/storage/12AB-34CD/Music/b.mp3", doc(EXT, "12AB-34CD:Music/b.mp3"));
    }

    @Test
    public void downloadsDocumentIsLookedUpInDownloads() {
        String downloads = "com.android.providers.downloads.documents";
        assertEquals("content://media/external/downloads?12", doc(downloads, "msf:12"));
        assertEquals("content://downloads/public_downloads/34", doc(downloads, "34"));
        assertNull(doc(downloads, "raw:/x"));
    }

    @Test
    public void mediaDocumentIsLookedUpInItsTableById() {
        String media = "com.android.providers.media.documents";
        assertEquals("content://media/external/video/media?42", doc(media, "video:42"));
        assertEquals("content://media/external/audio/media?7", doc(media, "audio:7"));
    }

    @Test
    public void contentAndFileUris() {
        assertEquals("content://downloads/x", UriPathResolver.getPathFromUri(Uri.parse("content://downloads/x")));
        assertEquals(new File("/sdcard/a b.txt"), UriPathResolver.uriToFile(Uri.parse("file:///sdcard/a%20b.txt")));
    }
}
