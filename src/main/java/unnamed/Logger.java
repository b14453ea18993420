package unnamed;

import java.util.Hashtable;

public final class Logger {
    private static Hashtable registry = new Hashtable();
    private static Logger root = new Logger("");
    public LogLevel level;
    private String name;
    private Logger parent;
    private int parentCount;
    private static DocumentLogHandler handler = null;

    private Logger(String name) {
        this.name = name;
    }

    /**
     * The argument must be a Class; any other object fails the cast.
     */
    public static final synchronized Logger forClass(Object o) {
        return forName(((Class) o).getName());
    }

    public static final synchronized Logger forName(String name) {
        Logger logger;
        if ((logger = (Logger) registry.get(name)) == null) {
            logger = new Logger(name);
            registry.put(name, logger);
        }

        return logger;
    }

    /**
     * The nearest ancestor with a level decides; OFF disables everything, and a level passes when
     * its value is at least the threshold.
     */
    public final boolean isEnabled(LogLevel logLevel) {
        if (logLevel == null) {
            return false;
        } else {
            Logger logger = this;

            while (logger != null) {
                LogLevel threshold;
                if ((threshold = logger.level) != null) {
                    if (threshold == LogLevel.OFF) {
                        return false;
                    }

                    if (logLevel.value >= threshold.value) {
                        return true;
                    }

                    return false;
                }

                logger = logger.getParent();
            }

            return false;
        }
    }

    /**
     * The parent is cached and looked up again only when the registry size has changed since the
     * last lookup, so a logger registered later in between is found.
     */
    public final Logger getParent() {
        if (registry.size() != this.parentCount) {
            this.setParent(findParent(this.name));
        }

        return this.parent;
    }

    /**
     * Walks the dot-separated prefixes of the name, from longest to shortest, to the first
     * registered logger; root sits above all names, and root itself has none.
     */
    private Logger findParent(String s) {
        if (s != null && s.length() != 0) {
            synchronized (registry) {
                while (true) {
                    int lastIndexOf;
                    if ((lastIndexOf = s.lastIndexOf(46)) < 0) {
                        return root;
                    }

                    String s1 = s.substring(0, lastIndexOf);
                    Logger logger;
                    if ((logger = (Logger) registry.get(s1)) != null) {
                        return logger;
                    }

                    s = s1;
                }
            }
        } else {
            return null;
        }
    }

    public final void setParent(Logger parent) {
        this.parent = parent;
        this.parentCount = registry.size();
    }

    public static final void setHandler(DocumentLogHandler handler) {
        Logger.handler = handler;
    }

    public final void trace(String s) {
        this.log(LogLevel.TRACE, s);
    }

    public final void info(String s) {
        this.log(LogLevel.INFO, s);
    }

    public final void warn(String s) {
        this.log(LogLevel.WARN, s);
    }

    public final void error(String s) {
        this.log(LogLevel.ERROR, s);
    }

    public final void error(String s, Throwable e) {
        this.log(LogLevel.ERROR, s, e);
    }

    private void log(LogLevel logLevel, String s) {
        this.log(logLevel, s, null);
    }

    /**
     * With no handler set, all logging is silently dropped.
     */
    private void log(LogLevel logLevel, String s, Throwable e) {
        if (handler == null) {
            return;
        }

        if (!this.isEnabled(logLevel)) {
            return;
        }

        handler.publish(logLevel, this.name, s, e);
    }

    static {
        registry.put("", root);
        root.setParent(null);
        root.level = LogLevel.TRACE;
    }
}
