/*
 * Tests StorageFileUtils.copyFile and deleteFile for targets that java.io cannot write, so the
 * work must go through a document tree URI. Docs is registered as the content provider for
 * authority "docs" and maps each document id onto a file under store, while the primary volume is
 * registered at a path below a plain file. copyFile must turn the path of dst into a document
 * under the tree, create missing folders and write the bytes, which then show up in store.
 * deleteFile finds its tree in YTD.safTreeUris, keyed by the file's folder.
 */
package app.storage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.*;
import android.net.Uri;
import android.os.*;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import caldalio.youtube.downloader.YTD;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.*;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StorageFileUtilsTest {
    /**
     * Static because Robolectric creates the provider itself and file() reaches the folder from
     * there; setUp sets a new one for each test.
     */
    static File store;

    /** Stands in for the storage's documents provider: document "primary:a/b" is the file store/a/b. */
    public static class Docs extends UriPathResolverTest.Echo {
        static File file(Uri uri) {
            String id = DocumentsContract.getDocumentId(uri);
            // Only the part after the first colon counts, so "primary:Movies/clips" maps to
            // store/Movies/clips, and a tree on any other volume id lands in the same folder.
            return new File(store, id.substring(id.indexOf(':') + 1));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(projection);
            String id = DocumentsContract.getDocumentId(uri);
            // A URI ending in /children lists the folder, one row per entry with the id
            // "parent/name"; any other URI gets one row for the document itself.
            boolean children = uri.getPath().endsWith("/children");
            for (String name : children ? file(uri).list() : new String[]{file(uri).getName()}) {
                c.newRow().add(Document.COLUMN_DOCUMENT_ID, children ? id + "/" + name : id)
                        .add(Document.COLUMN_DISPLAY_NAME, name);
            }
            return c;
        }

        @Override // create (a file comes into being when opened) and delete
        public Bundle call(String method, String arg, Bundle in) {
            Uri uri = in.getParcelable("uri");
            String name = in.getString(Document.COLUMN_DISPLAY_NAME);
            // No display name means delete, and a directory MIME type makes the folder; any other
            // name creates nothing until openFile is called.
            if (name == null) file(uri).delete();
            else if (Document.MIME_TYPE_DIR.equals(in.getString(Document.COLUMN_MIME_TYPE))) new File(file(uri), name).mkdir();
            Bundle out = new Bundle();
            // The returned URI is the parent's id plus "/" plus the name, under the same tree.
            out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getDocumentId(uri) + "/" + name));
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // A write mode such as "w" includes create, so opening a new document makes its file.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Its root is store/Movies, the only folder made in setUp, so the copy has to create clips
     * itself.
     */
    private final String tree = DocumentsContract.buildTreeDocumentUri("docs", "primary:Movies").toString();
    private File stored;
    private File dst;

    @Before
    public void setUp() throws IOException {
        store = tmp.newFolder();
        new File(store, "Movies").mkdir();
        stored = new File(store, "Movies/clips/a.mp4");
        Robolectric.setupContentProvider(Docs.class, "docs");
        // The primary volume lies under a plain file: java.io cannot write there, only the tree can.
        File volume = new File(tmp.newFile(), "0");
        shadowOf(YTD.getAppContext().getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("primary", volume, "", UserHandle.CURRENT, "mounted").setIsPrimary(true).build());
        // This is the path the app sees; below the volume it is Movies/clips/a.mp4, which the tree
        // maps to stored.
        dst = new File(volume, "Movies/clips/a.mp4");
    }

    /** How many descriptors of this process are open on file. */
    static long openOn(File file) throws IOException {
        long n = 0;
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                n += Files.readSymbolicLink(fd.toPath()).equals(file.getCanonicalFile().toPath()) ? 1 : 0;
            } catch (IOException closedMeanwhile) {
                // not open any more
            }
        }
        return n;
    }

    @Test
    public void copyGoesThroughTheTreeCreatingFolders() throws IOException {
        File src = tmp.newFile();
        Files.write(src.toPath(), new byte[]{1, 2, 3});
        // Only the tree can reach dst, so success and the bytes in stored show the copy went
        // through Docs, with clips created by the provider call.
        assertTrue(StorageFileUtils.copyFile(tree, src, dst));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(stored.toPath()));
        assertEquals(0, openOn(stored));
        File direct = tmp.newFile();
        // With no tree, the copy writes the file directly.
        assertTrue(StorageFileUtils.copyFile(null, src, direct));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(direct.toPath()));
        assertEquals(0, openOn(direct));
        // a tree on a volume not found (and no removable card) leads nowhere
        String unknown = DocumentsContract.buildTreeDocumentUri("docs", "12AB-34CD:Movies").toString();
        // The copy fails, and the listing below shows no new entry was made in Movies.
        assertFalse(StorageFileUtils.copyFile(unknown, src, new File(dst.getParent(), "b.mp4")));
        assertArrayEquals(new String[]{"clips"}, new File(store, "Movies").list());
    }

    @Test
    @Config(shadows = UriPathResolverTest.RemovableCard.class)
    public void copyToTheCardTakesThePathFromTheTreeFolder() throws IOException {
        // the card lies under a plain file too, and its volume is not listed: its root is found
        // from the app's folder on it
        File card = new File(tmp.newFile(), "card");
        UriPathResolverTest.RemovableCard.card = card;
        File src = tmp.newFile();
        Files.write(src.toPath(), new byte[]{4});
        String cardTree = DocumentsContract.buildTreeDocumentUri("docs", "12AB-34CD:Movies").toString();
        // Movies/clips/a.mp4 on the card falls inside the tree's Movies folder; Docs ignores the
        // volume id, so the bytes land in stored.
        assertTrue(StorageFileUtils.copyFile(cardTree, src, new File(card, "Movies/clips/a.mp4")));
        assertArrayEquals(new byte[]{4}, Files.readAllBytes(stored.toPath()));
        // Music lies outside the tree's Movies folder, so this copy is refused.
        assertFalse(StorageFileUtils.copyFile(cardTree, src, new File(card, "Music/b.mp3")));
    }

    @Test
    public void deleteUsesTheTreeStoredForTheFolder() throws IOException {
        stored.getParentFile().mkdir();
        stored.createNewFile();
        // With no tree stored for the folder, java.io cannot reach dst and the delete fails.
        assertFalse(StorageFileUtils.deleteFile(dst));
        // commit writes synchronously, so deleteFile sees the entry keyed by the folder of dst.
        YTD.safTreeUris.edit().putString(dst.getParent(), tree).commit();
        assertTrue(StorageFileUtils.deleteFile(dst));
        assertFalse(stored.exists());
    }
}
