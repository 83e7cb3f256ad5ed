package app.errors;

import java.io.IOException;

/**
 * A download was cancelled before its bytes were all written.
 */
public class DownloadAbortedException extends IOException {

    public DownloadAbortedException(String message) {
        super(message);
    }
}
