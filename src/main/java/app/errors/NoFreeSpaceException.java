package app.errors;

import java.io.IOException;

/**
 * The target storage has no room for the bytes still to write.
 */
public class NoFreeSpaceException extends IOException {

    public NoFreeSpaceException(String message) {
        super(message);
    }
}
