package app.net.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;

@RunWith(RobolectricTestRunner.class)
public class TimeoutInputStreamTest {
    private static ByteArrayInputStream bytes(int n) {
        return new ByteArrayInputStream(new byte[n]);
    }

    @Test
    public void limitCapsBytesAndWrapKeepsAnExistingStream() throws IOException {
        TimeoutInputStream in = TimeoutInputStream.wrap(bytes(100), 16, 10);
        assertSame(in, TimeoutInputStream.wrap(in, 1, 0));
        assertEquals(10, in.readToBuffer(0).remaining());
    }

    @Test
    public void readToBufferStopsAtMaxSize() throws IOException {
        assertEquals(7, TimeoutInputStream.wrap(bytes(100), 16, 0).readToBuffer(7).remaining());
    }

    @Test(expected = SocketTimeoutException.class)
    public void readAfterDeadlineThrows() throws IOException {
        TimeoutInputStream.wrap(bytes(10), 16, 0)
                .setTimeouts(System.nanoTime() - 2_000_000_000L, 1000)
                .read(new byte[4]);
    }

    @Test
    public void resetGivesBackTheAllowance() throws IOException {
        TimeoutInputStream in = TimeoutInputStream.wrap(bytes(100), 64, 10);
        assertEquals(3, in.read(new byte[3]));
        in.mark(64);
        assertEquals(6, in.read(new byte[6]));
        in.reset();
        assertEquals(7, in.readToBuffer(0).remaining());
    }
}
