package app.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import caldalio.youtube.downloader.YTD;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StorageFileUtilsTest {
    static final String AUTHORITY = "test.documents";
    static File store;

    /** A documents provider keeping document "primary:a/b" in store/a/b. */
    public static class Docs extends DocumentsProvider {
        static File file(String id) {
            return new File(store, id.substring(id.indexOf(':') + 1));
        }

        public boolean onCreate() { return true; }

        @Override // Robolectric's resolver queries in the pre-O form
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return query(uri, projection, (Bundle) null, null);
        }

        public Cursor queryRoots(String[] projection) { return new MatrixCursor(new String[0]); }

        public Cursor queryDocument(String id, String[] projection) {
            MatrixCursor c = new MatrixCursor(new String[]{Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME});
            c.addRow(new Object[]{id, file(id).getName()});
            return c;
        }

        public Cursor queryChildDocuments(String parent, String[] projection, String sort) {
            MatrixCursor c = new MatrixCursor(new String[]{Document.COLUMN_DOCUMENT_ID});
            for (String name : file(parent).list()) c.addRow(new Object[]{parent + "/" + name});
            return c;
        }

        public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal s)
                throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode));
        }

        public String createDocument(String parent, String mime, String name) throws FileNotFoundException {
            File f = new File(file(parent), name);
            try {
                if (!(Document.MIME_TYPE_DIR.equals(mime) ? f.mkdir() : f.createNewFile())) throw new IOException();
            } catch (IOException e) {
                throw new FileNotFoundException(name);
            }
            return parent + "/" + name;
        }

        public void deleteDocument(String id) { file(id).delete(); }
        public boolean isChildDocument(String parent, String id) { return id.startsWith(parent + "/"); }
    }

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File src;
    private File dst;
    private final String tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:Movies").toString();

    @Before
    public void setUp() throws IOException {
        YTD.settings.edit().putBoolean("enable_logging", true).commit(); // DEBUG
        store = tmp.newFolder("store");
        new File(store, "Movies").mkdir();
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(Docs.class).create(info);
        // The primary volume lies under a plain file: java.io cannot write there, only the tree can.
        File volume = new File(tmp.newFile("volume"), "0");
        shadowOf((StorageManager) YTD.getAppContext().getSystemService(Context.STORAGE_SERVICE)).addStorageVolume(
                new StorageVolumeBuilder("primary", volume, "Internal", UserHandle.CURRENT, "mounted")
                        .setIsPrimary(true).build());
        src = tmp.newFile("src.mp4");
        Files.write(src.toPath(), new byte[]{1, 2, 3});
        dst = new File(volume, "Movies/clips/a.mp4");
    }

    @Test
    public void copyGoesThroughTreeCreatingFolders() throws IOException {
        boolean r = StorageFileUtils.copyFile(tree, src, dst); for (org.robolectric.shadows.ShadowLog.LogItem l : org.robolectric.shadows.ShadowLog.getLogs()) System.out.println("LOG " + l.msg + " " + l.throwable); // DEBUG
        assertTrue(r);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(store, "Movies/clips/a.mp4").toPath()));
    }

    @Test
    public void deleteUsesTheTreeStoredForTheFolder() throws IOException {
        File kept = new File(store, "Movies/clips/a.mp4");
        kept.getParentFile().mkdir();
        kept.createNewFile();
        assertFalse(StorageFileUtils.deleteFile(dst));
        YTD.safTreeUris.edit().putString(dst.getParent(), tree).commit();
        assertTrue(StorageFileUtils.deleteFile(dst));
        assertFalse(kept.exists());
    }
}
