/*
 * Splits a string into tokens separated by any character from a delimiter set, and can also return
 * each delimiter as a one-character token. hasMoreTokens finds the start of the next token and
 * caches it, and the following nextToken uses that cache once instead of scanning again.
 * maxDelimiter lets both scans reject characters above the largest delimiter without searching the
 * set.
 */
package unnamed;

public final class StringTokenizer {
    private int pos = 0;
    private int nextTokenStart = -1;
    private int length;
    private String str;
    private String delimiters;
    private boolean returnDelimiters;
    private boolean skipCached = false;
    private char maxDelimiter;

    private void computeMaxDelimiter() {
        if (this.delimiters == null) {
            this.maxDelimiter = 0;
        } else {
            char max = 0;

            for (int index = 0; index < this.delimiters.length(); ++index) {
                char ch = this.delimiters.charAt(index);
                if (max < ch) {
                    max = ch;
                }
            }

            this.maxDelimiter = max;
        }
    }

    public StringTokenizer(String str, String delimiters, boolean returnDelimiters) {
        this.str = str;
        this.length = str.length();
        this.delimiters = delimiters;
        this.returnDelimiters = returnDelimiters;
        this.computeMaxDelimiter();
    }

    public StringTokenizer(String str) {
        this(str, " \t\n\r\f", false);
    }

    /**
     * With returnDelimiters set nothing is skipped, since delimiters are then tokens themselves. A
     * null delimiter set throws here.
     */
    private int skipDelimiters(int startPos) {
        if (this.delimiters == null) {
            throw new NullPointerException();
        } else {
            int position;
            char ch;
            for (position = startPos; !this.returnDelimiters && position < this.length && (ch = this.str.charAt(position)) <= this.maxDelimiter && this.delimiters.indexOf(ch) >= 0; ++position) {
            }

            return position;
        }
    }

    private int scanToken(int startPos) {
        int position;
        char ch;
        for (position = startPos; position < this.length && ((ch = this.str.charAt(position)) > this.maxDelimiter || this.delimiters.indexOf(ch) < 0); ++position) {
        }

        char delimiterCh;
        // When returnDelimiters is set and the scan stops at once on a delimiter, that single
        // character becomes the token, so "a,,b" with "," yields a, ",", "," and b.
        if (this.returnDelimiters && startPos == position && (delimiterCh = this.str.charAt(position)) <= this.maxDelimiter && this.delimiters.indexOf(delimiterCh) >= 0) {
            ++position;
        }

        return position;
    }

    public final boolean hasMoreTokens() {
        this.nextTokenStart = this.skipDelimiters(this.pos);
        return this.nextTokenStart < this.length;
    }

    public final String nextToken() {
        this.pos = this.nextTokenStart >= 0 && !this.skipCached ? this.nextTokenStart : this.skipDelimiters(this.pos);
        this.skipCached = false;
        this.nextTokenStart = -1;
        // Throws NoMoreTokensException once only delimiters, or nothing at all, remain.
        if (this.pos >= this.length) {
            throw new NoMoreTokensException();
        } else {
            int start = this.pos;
            this.pos = this.scanToken(this.pos);
            return this.str.substring(start, this.pos);
        }
    }
}
