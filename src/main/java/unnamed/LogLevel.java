package unnamed;

/**
 * A logging level; a message passes when its value is at least the logger's threshold.
 */
public final class LogLevel 
{
	/**
	 * Values rise with severity and isEnabled compares them, so any new level must keep this order
	 * with OFF highest.
	 */
	public static final LogLevel TRACE = new LogLevel("TRACE", 0);
	public static final LogLevel INFO = new LogLevel("INFO", 1);
	public static final LogLevel WARN = new LogLevel("WARN", 2);
	public static final LogLevel ERROR = new LogLevel("ERROR", 3);
	public static final LogLevel OFF = new LogLevel("OFF", 4);

	public final String name;
	public final int value;

	private LogLevel(String name, int value) 
	{
		this.name = name;
		this.value = value;
	}
}
