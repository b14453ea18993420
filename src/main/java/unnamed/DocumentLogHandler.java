/*
 * Contract for receiving log messages, either as separate fields or as one record.
 */
package unnamed;

public interface DocumentLogHandler {
    public void publish(LogLevel level, String loggerName, String message, Throwable t);

    public void publish(LogRecord record);
}
