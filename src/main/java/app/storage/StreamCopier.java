/*
 * Concatenates files into a destination by appending each source, in array order, through one
 * buffered append stream. The copy uses 4096-byte chunks, and existing content of the destination
 * is kept. Each source is opened, copied and closed before the next one.
 */
package app.storage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamCopier {
	
	/**
	 * Reads until read returns -1 and returns the total byte count. appendFileTo ignores that
	 * count.
	 */
	private static long copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        long length = 0;
        int count;
        while (-1 != (count = in.read(buffer))) {
            out.write(buffer, 0, count);
            length += count;
        }
        return length;
    }
	
    /**
     * Closes only the input. out stays open so the next file can be appended.
     */
    private static void appendFileTo(OutputStream out, File file) throws IOException {
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            copyStream(in, out);
        } finally {
            closeQuietly(in);
        }
    }
    
    /**
     * The true flag opens dest in append mode, so earlier bytes stay in front.
     */
    private static BufferedOutputStream openAppendStream(File file) throws FileNotFoundException {
        return new BufferedOutputStream(new FileOutputStream(file, true));
    }
    
    /**
     * A failing close is printed, not thrown, so it never masks an exception from the copy.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * A failure on any source stops the loop and is thrown. Sources copied before it stay
     * appended, because the stream is still closed in finally.
     */
    public static void concatenateFiles(File[] files, File dest) throws IOException {
        BufferedOutputStream out = null;
        try {
            out = openAppendStream(dest);
            for (File file : files) {
                appendFileTo(out, file);
            }
            // the last buffered bytes are written here, so that a failure (a full disk) is thrown
            out.flush();
        } finally {
            closeQuietly(out);
        }
    }
    
}
