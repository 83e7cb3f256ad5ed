package app.storage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.content.pm.ProviderInfo;
import android.database.*;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import caldalio.youtube.downloader.YTD;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UriPathResolverTest {
    static final String STORAGE = "com.android.externalstorage.documents";
    static final String DOWNLOADS = "com.android.providers.downloads.documents";
    static final String MEDIA = "com.android.providers.media.documents";

    /** Answers a query with the _data "uri?first selection arg": what was asked. */
    public static class Echo extends ContentProvider {
        public Cursor query(Uri uri, String[] p, String s, String[] args, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"_data"});
            // With no selection arguments only the URI comes back, as in the lookup of a plain
            // number in downloads.
            c.addRow(new Object[]{uri + (args == null ? "" : "?" + args[0])});
            return c;
        }

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        ShadowPackageManager pm = shadowOf(YTD.getAppContext().getPackageManager());
        for (String authority : new String[]{STORAGE, DOWNLOADS, MEDIA}) {
            ProviderInfo info = new ProviderInfo();
            // One string serves as authority, package and class, so the ComponentName below names
            // this same provider.
            info.authority = info.packageName = info.name = authority;
            pm.addOrUpdateProvider(info);
            pm.addIntentFilterForProvider(new ComponentName(authority, authority), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        }
        Robolectric.setupContentProvider(Echo.class, "media");
        Robolectric.setupContentProvider(Echo.class, "downloads");
    }

    private static String doc(String authority, String id) {
        return UriPathResolver.getPathFromUri(DocumentsContract.buildDocumentUri(authority, id));
    }

    /** A device with a removable volume beside the primary one. */
    @Implements(className = "android.app.ContextImpl")
    public static class RemovableCard extends ShadowContextImpl {
        static File card;

        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            // The first entry comes from getExternalFilesDir; the second is the app's files folder
            // on the card.
            return new File[]{getExternalFilesDir(type), new File(card, "Android/data/caldalio.youtube.downloader/files")};
        }
    }

    @Test
    @Config(shadows = RemovableCard.class)
    public void storageDocumentGoesToPrimaryStorageOrTheRemovableCard() throws Exception {
        // A "primary" id resolves to the path after the colon, under the external storage
        // directory.
        assertEquals(Environment.getExternalStorageDirectory() + "/Movies/a.mp4", doc(STORAGE, "primary:Movies/a.mp4"));
        RemovableCard.card = ShadowEnvironment.addExternalDir("12AB-34CD");
        ((YTD) YTD.getAppContext()).onCreate(); // the app's start
        String card = RemovableCard.card.getCanonicalPath();
        assertTrue(YTD.settings.getString("DOWNLOAD_DIR_REM_SDCARD", "").startsWith(card + "/Android/"));
        // Any volume id other than "primary" resolves under the card's root.
        assertEquals(card + "/Music/b.mp3", doc(STORAGE, "12AB-34CD:Music/b.mp3"));
    }

    @Test
    public void downloadsDocumentIsLookedUpInDownloads() {
        // An "msf:" id is queried in the media downloads table with its number as the selection
        // argument; a plain number is queried under public_downloads with no argument; a "raw:" id
        // gives null.
        assertEquals("content://media/external/downloads?12", doc(DOWNLOADS, "msf:12"));
        assertEquals("content://downloads/public_downloads/34", doc(DOWNLOADS, "34"));
        assertNull(doc(DOWNLOADS, "raw:/x"));
    }

    @Test
    public void mediaDocumentIsLookedUpInItsTableById() {
        // The part before the colon picks the video or audio table, and the number after it is the
        // selection argument.
        assertEquals("content://media/external/video/media?42", doc(MEDIA, "video:42"));
        assertEquals("content://media/external/audio/media?7", doc(MEDIA, "audio:7"));
    }

    @Test
    public void contentAndFileUris() {
        // A content URI that is not a document URI is queried as it is, so Echo returns it
        // unchanged; a file URI is decoded, with %20 becoming a space.
        assertEquals("content://downloads/x", UriPathResolver.getPathFromUri(Uri.parse("content://downloads/x")));
        assertEquals(new File("/sdcard/a b"), UriPathResolver.uriToFile(Uri.parse("file:///sdcard/a%20b")));
    }
}
