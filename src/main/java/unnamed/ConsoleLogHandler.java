/*
 * Prints each log record to standard output as one line of level, logger name and message, then
 * the stack trace when a throwable is attached.
 */
package unnamed;

/**
 * Prints each log record on the console.
 */
public final class ConsoleLogHandler implements DocumentLogHandler 
{
	public void publish(LogLevel level, String loggerName, String message, Throwable t) 
	{
		publish(new LogRecord(level, loggerName, message, t));
	}

	public void publish(LogRecord record) 
	{
		System.out.println(new StringBuffer().append(record.level.name).append(' ').append(record.loggerName).append(": ").append(record.message).toString());
		if (record.thrown != null)
			record.thrown.printStackTrace();
	}
}
