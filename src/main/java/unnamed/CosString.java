package unnamed;

/**
 * A literal or hexadecimal string, kept as its bytes.
 */
public final class CosString extends CosBase {
    public byte[] bytes;

    public CosString(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * Text strings that start with the byte order mark FE FF are UTF-16BE; all others are read as
     * Latin-1.
     */
    public final String getString() {
        int length = this.bytes.length;
        if (length >= 2 && (this.bytes[0] & 0xFF) == 0xFE && (this.bytes[1] & 0xFF) == 0xFF) {
            StringBuffer buffer = new StringBuffer(length / 2);
            // index + 1 < length drops a trailing odd byte; FE FF 00 41 gives "A".
            for (int index = 2; index + 1 < length; index += 2) {
                // High byte first.
                buffer.append((char) ((this.bytes[index] & 0xFF) << 8 | this.bytes[index + 1] & 0xFF));
            }

            return buffer.toString();
        }

        return PdfParser.latin1(this.bytes, 0, length);
    }
}
