/*
 * Exercises TimeoutInputStream. The third argument of wrap caps how many bytes may be read in all,
 * and 0 sets no cap, as the 7-byte read shows. readToBuffer(n) reads up to n bytes, with 0 meaning
 * up to the cap. setTimeouts makes reads fail once a deadline has passed, and mark and reset give
 * back the used cap.
 */
package app.net.io;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.*;
import java.net.SocketTimeoutException;

@RunWith(RobolectricTestRunner.class)
public class TimeoutInputStreamTest {
    /**
     * JUnit makes a new test instance for each test, so each test gets a fresh 100-byte stream.
     */
    private final InputStream hundred = new ByteArrayInputStream(new byte[100]);

    @Test
    public void limitCapsBytesAndWrapKeepsAnExistingStream() throws IOException {
        TimeoutInputStream in = TimeoutInputStream.wrap(hundred, 16, 10);
        // Wrapping an already wrapped stream returns it unchanged with its old arguments, so the
        // cap of 10 still holds.
        assertSame(in, TimeoutInputStream.wrap(in, 1, 0));
        assertEquals(10, in.readToBuffer(0).remaining());
    }

    @Test
    public void readToBufferStopsAtMaxSize() throws IOException {
        assertEquals(7, TimeoutInputStream.wrap(hundred, 16, 0).readToBuffer(7).remaining());
    }

    @Test(expected = IllegalArgumentException.class)
    public void negativeMaxSizeIsRefused() throws IOException {
        TimeoutInputStream.wrap(hundred, 16, 0).readToBuffer(-1);
    }

    @Test(expected = SocketTimeoutException.class)
    public void readAfterDeadlineThrows() throws IOException {
        // The start time lies two seconds before now, so the first read already finds the deadline
        // passed.
        TimeoutInputStream.wrap(hundred, 16, 0).setTimeouts(System.nanoTime() - 2000000000L, 1000).read(new byte[4]);
    }

    @Test
    public void resetGivesBackTheAllowanceReadSinceMark() throws IOException {
        TimeoutInputStream in = TimeoutInputStream.wrap(hundred, 64, 10);
        // With a cap of 10, reading 3 leaves 7 and the 6 read after the mark leave 1; reset brings
        // back 7, which readToBuffer(0) then reads.
        in.read(new byte[3]);
        in.mark(64);
        in.read(new byte[6]);
        in.reset();
        assertEquals(7, in.readToBuffer(0).remaining());
    }
}
