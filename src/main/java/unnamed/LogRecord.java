package unnamed;

/**
 * One logged message with its level, logger name and optional throwable.
 */
public final class LogRecord 
{
	public LogLevel level;
	public String loggerName;
	public String message;
	/**
	 * Null for messages logged without a throwable.
	 */
	public Throwable thrown;

	public LogRecord(LogLevel level, String loggerName, String message, Throwable thrown) 
	{
		this.level = level;
		this.loggerName = loggerName;
		this.message = message;
		this.thrown = thrown;
	}
}
