package unnamed;

/**
 * The document's store for stream data during extraction (the source of its pages and streams).
 * The streams keep their data in memory, so there is nothing to write to the file system and
 * nothing to release on close.
 */
public final class FileOutput {
    /**
     * The path is ignored; no file is created or opened.
     */
    public FileOutput(String filePath) {
    }

    public final void close() {
    }
}
