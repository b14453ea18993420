package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * A stream object: its dictionary and its data, kept in memory. Data read from the file is
 * decoded by getInputStream as its /Filter says; data written through createOutputStream is
 * already decoded and is read back as it is.
 */
public final class CosStream extends CosBase {
    public CosDictionary dictionary;
    public FileOutput source;
    /**
     * The number of bytes of the data as the file holds it.
     */
    public int length;
    private byte[] data;
    private ByteArrayOutputStream output = null;

    public CosStream(CosDictionary dictionary, FileOutput source) {
        this.dictionary = dictionary;
        this.source = source;
    }

    CosStream(CosDictionary dictionary, byte[] data) {
        this.dictionary = dictionary;
        this.data = data;
        // Data given in memory is taken as the file's bytes, so length is its size.
        this.length = data.length;
    }

    /**
     * Replaces the data with what is written; it can be read before the stream is closed.
     */
    public final OutputStream createOutputStream() {
        // Each call drops whatever was written through an earlier output stream.
        this.output = new ByteArrayOutputStream();
        return this.output;
    }

    public final InputStream getInputStream() throws IOException {
        // Written data takes precedence over the source data and is never decoded.
        if (this.output != null) {
            return new ByteArrayInputStream(this.output.toByteArray());
        }

        // Decoding runs again on every call; each call gets a new stream over fresh bytes.
        return new ByteArrayInputStream(this.decode());
    }

    /**
     * Applies the filters in order; FlateDecode is the only one known, and any other fails.
     */
    private byte[] decode() throws IOException {
        byte[] bytes = this.data;
        // Filter may be a single name or an array of names; without it the data is returned as it
        // is.
        CosBase filter = this.dictionary.getItem("Filter");
        CosArray filters = new CosArray();
        if (filter instanceof CosArray) {
            filters = (CosArray) filter;
        } else if (filter != null) {
            filters.add(filter);
        }

        for (int index = 0; index < filters.size(); ++index) {
            CosBase name = CosObject.resolve(filters.get(index));
            // Names are interned, so comparing by reference works; Fl is the abbreviated form of
            // FlateDecode.
            if (name != CosName.getPdfName("FlateDecode") && name != CosName.getPdfName("Fl")) {
                throw new IOException(new StringBuffer().append("Unsupported filter ").append(name).toString());
            }

            // Each filter decodes the output of the one before it.
            bytes = inflate(bytes);
        }

        return bytes;
    }

    private static byte[] inflate(byte[] bytes) throws IOException {
        Inflater inflater = new Inflater();
        inflater.setInput(bytes);
        // Starts at four times the compressed size to limit regrowth; the buffer still grows as
        // needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length * 4);
        byte[] buffer = new byte[4096];
        try {
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                // inflate returns 0 while it waits for input or a dictionary, so without this test
                // the loop would never end.
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    // Truncated data: keep what was decoded.
                    break;
                }

                out.write(buffer, 0, count);
            }
        } catch (DataFormatException e) {
            throw new IOException(new StringBuffer().append("FlateDecode: ").append(e.getMessage()).toString());
        } finally {
            // Frees the inflater's native memory whether decoding succeeds or fails.
            inflater.end();
        }

        return out.toByteArray();
    }
}
