package app.errors;

import java.io.IOException;

/**
 * The server refused a download link (expired or not valid): the link must be refreshed.
 */
public class InvalidLinkException extends IOException {

    public InvalidLinkException(String message) {
        super(message);
    }
}
