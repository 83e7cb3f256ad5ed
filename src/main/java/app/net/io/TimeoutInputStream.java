/*
 * Wraps a stream with buffering, an optional byte limit, a deadline for the whole read, and a stop
 * on thread interrupt. Every read path goes through read(byte[], int, int), which enforces these
 * checks in a fixed order. readToBuffer drains the stream into a ByteBuffer under its own size
 * cap, and mark and reset keep the byte allowance in step with the buffered position.
 */
package app.net.io;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

import validation.Preconditions;

public final class TimeoutInputStream extends BufferedInputStream
{
    /**
     * A limit of 0 means no byte limit at all; remaining counts down from the limit as bytes are
     * read.
     */
    private final int limit;
    private final boolean limited;
    private int remaining;
    /**
     * A timeout of 0 disables the deadline check; setTimeouts turns it on.
     */
    private long timeoutNanos = 0;
    private long startNanos;
    private boolean eof;
    // the allowance left when mark was called, which reset gives back
    private int markRemaining;

    private TimeoutInputStream(InputStream in, int size, int limit)
    {
        super(in, size);

        Preconditions.checkArgument(limit >= 0);
        this.limit = limit;
        remaining = limit;
        limited = limit != 0;

        startNanos = System.nanoTime();
    }

    private boolean timedOut()
    {
        if (timeoutNanos == 0)
        {
            return false;
        }
        return System.nanoTime() - startNanos > timeoutNanos;
    }

    /**
     * Wrap the given input stream if it is not already an instance of TimeoutInputStream
     */
    public static TimeoutInputStream wrap(InputStream in, int size, int limit)
    {
        // An existing instance is returned as is, and the size and limit given here are then
        // ignored.
        return in instanceof TimeoutInputStream ?
            (TimeoutInputStream) in : new TimeoutInputStream(in, size, limit);
    }

    public ByteBuffer readToBuffer(int maxSize) throws IOException
    {
        Preconditions.checkArgument(maxSize >= 0, "maxSize must be 0 (unlimited) or larger");
        boolean limitReached = maxSize > 0;
        // A maxSize of 0 reads until end of stream in 32 KiB chunks; a smaller maxSize such as 100
        // sizes the buffer to exactly 100 bytes.
        int triggerSize = !limitReached || maxSize >= 32768 ? 32768 : maxSize; // 32 KiB
        byte[] buffer = new byte[triggerSize];
        ByteArrayOutputStream out = new ByteArrayOutputStream(triggerSize);
        for (;;)
        {
            // read(byte[]) is routed into the overridden three-argument read, so the limit,
            // interrupt and deadline checks apply here too. A read of 0 after a socket timeout
            // just loops again.
            final int read = read(buffer);
            if (read == -1)
            {
                break;
            }
            else if (limitReached)
            {
                // With maxSize 50000, a first read of 32768 leaves 17232; a next read of 20000
                // then writes only 17232 bytes and stops.
                if (read >= maxSize)
                {
                    out.write(buffer, 0, maxSize);
                    break;
                }
                maxSize -= read;
            }
            out.write(buffer, 0, read);
        }
        return ByteBuffer.wrap(out.toByteArray());
    }

    public TimeoutInputStream setTimeouts(long startTimeNanos, long timeoutMillis)
    {
        // The start time comes from the caller, so time spent before wrapping counts toward the
        // deadline; 5000 ms becomes 5,000,000,000 ns.
        this.startNanos = startTimeNanos;
        this.timeoutNanos = timeoutMillis * 1000000L; // ms to ns
        return this;
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException
    {
        if (eof || (limited && remaining <= 0))
        {
            return -1;
        }
        // Thread.interrupted clears the interrupt flag, and eof makes every later read return -1
        // without reading.
        if (Thread.interrupted())
        {
            eof = true;
            return -1;
        }
        if (timedOut())
        {
            throw new SocketTimeoutException("Read timeout");
        }
        // The request is cut to the remaining allowance: with 10 bytes left, a request of 4096
        // reads at most 10.
        if (limited && count > remaining)
        {
            count = remaining;
        }
        try
        {
            final int read = super.read(buffer, offset, count);
            remaining -= read;
            return read;
        }
        catch (SocketTimeoutException e)
        {
            // A socket timeout on a single read returns 0 instead of failing; the overall deadline
            // check above throws once it has passed.
            return 0;
        }
    }

    @Override
    public synchronized void mark(int readlimit)
    {
        super.mark(readlimit);
        markRemaining = remaining;
    }

    @Override
    public void reset() throws IOException
    {
        super.reset();
        // Restoring the allowance saved at mark means bytes read again after reset are not charged
        // twice: with limit 100 marked at 60, reading 20 and then resetting gives back 60.
        remaining = markRemaining;
    }
}
