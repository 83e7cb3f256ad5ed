package app.dashboard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import caldalio.youtube.downloader.R;
import caldalio.youtube.downloader._MainActivity;
import videosite.VideoSite;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    static final String VID = "Xk3vN9pQ2aA";
    static VideoSite site;
    File dir;
    AppState d;

    @BeforeClass
    public static void startSite() {
        site = VideoSite.start();
    }

    @Before
    public void setUp() throws Exception {
        dir = Files.createTempDirectory("dash").toFile();
        _MainActivity a = Robolectric.buildActivity(_MainActivity.class).setup().get();
        ((ViewPager2) a.findViewById(R.id.main_pager)).setCurrentItem(2, false);
        idle();
        d = AppState.dashboard;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    File media(String name, int itag) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), site.mediaBytes(VID, itag));
        return f;
    }

    void importFiles(File... files) {
        Intent data = new Intent();
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(files[0]));
        for (int i = 1; i < files.length; i++) {
            clip.addItem(new ClipData.Item(Uri.fromFile(files[i])));
        }
        data.setClipData(clip);
        d.onActivityResult(102, Activity.RESULT_OK, data);
        idle();
    }

    String text(int pos, int id) {
        return ((TextView) d.recyclerView.findViewHolderForAdapterPosition(pos).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void smoke() throws Exception {
        assertTrue(d.isActive());
        importFiles(media("My song.mp4", 18), media("clip.m4a", 140));
        assertEquals(2, AppState.adapter.getItemCount());
        System.out.println("ROW0 " + text(0, R.id.filename) + " / " + text(0, R.id.status) + " / " + text(0, R.id.size) + " / " + d.recyclerView.getHeight());
    }
}
