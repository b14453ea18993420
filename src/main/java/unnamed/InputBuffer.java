package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * The bytes of a file, read from its stream only when the parser asks for them, so a file that is
 * too big is turned down before it is read.
 */
public final class InputBuffer {
    private InputStream input;

    public InputBuffer(InputStream input) {
        this.input = input;
    }

    /**
     * Reads the whole stream; size is the expected length, used as the first buffer size.
     */
    public final byte[] readAll(long size) throws IOException {
        // A size of 0 or less, as for an unknown length, starts with 4096 bytes.
        byte[] buffer = new byte[size > 0 ? (int) size : 4096];
        int length = 0;
        while (true) {
            if (length == buffer.length) {
                // Full: grow only if the stream has more.
                int next = this.input.read();
                if (next == -1) {
                    return buffer;
                }

                // Doubles the buffer, for example from 4096 to 8192 bytes; the probed byte is
                // stored first.
                byte[] larger = new byte[buffer.length * 2];
                System.arraycopy(buffer, 0, larger, 0, length);
                buffer = larger;
                buffer[length++] = (byte) next;
            }

            int count = this.input.read(buffer, length, buffer.length - length);
            if (count == -1) {
                break;
            }

            length += count;
        }

        // Trims to the bytes read: 5000 bytes read into an 8192-byte buffer give a 5000-byte
        // array.
        byte[] bytes = new byte[length];
        System.arraycopy(buffer, 0, bytes, 0, length);
        return bytes;
    }

    /**
     * Can be called more than once.
     */
    public final void close() throws IOException {
        if (this.input != null) {
            InputStream stream = this.input;
            // Cleared before closing, so a close that throws is not tried again.
            this.input = null;
            stream.close();
        }
    }
}
