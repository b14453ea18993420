/*
 * Keeps one logger per name in a shared registry and forwards messages to one static handler when
 * the level allows it. A logger's effective threshold is the level of the nearest logger that has
 * one set, either itself or an ancestor. Ancestors are found by cutting the name at its last
 * separator character until a registered prefix turns up, ending at the root, which is registered
 * under the empty name. Parent links are cached and recomputed whenever the registry size has
 * changed since the last lookup. Nothing is published until setHandler has supplied a handler.
 */
package unnamed;

import java.util.Hashtable;

public final class Logger {
    private static Hashtable registry = new Hashtable();
    private static Logger root = new Logger("");
    public LogLevel level;
    private String name;
    private Logger parent;
    private int registrySizeAtLookup;
    private static DocumentLogHandler handler = null;

    private Logger(String name) {
        this.name = name;
    }

    /**
     * Throws ClassCastException unless o is a Class; the logger is keyed by that class's fully
     * qualified name.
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
     * The walk stops at the first logger in the chain that has a level. OFF rejects everything,
     * and otherwise a message passes only when its value is at least the threshold's value.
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

    public final Logger getParent() {
        // Registry size serves as a cheap change marker, because a logger registered since the
        // last lookup may be a closer ancestor.
        if (registry.size() != this.registrySizeAtLookup) {
            this.setParent(findParent(this.name));
        }

        return this.parent;
    }

    private Logger findParent(String loggerName) {
        if (loggerName != null && loggerName.length() != 0) {
            synchronized (registry) {
                while (true) {
                    int lastDot;
                    // With no separator left, no registered prefix exists, so the root becomes the
                    // parent.
                    if ((lastDot = loggerName.lastIndexOf(46)) < 0) {
                        return root;
                    }

                    String prefix = loggerName.substring(0, lastDot);
                    Logger logger;
                    if ((logger = (Logger) registry.get(prefix)) != null) {
                        return logger;
                    }

                    loggerName = prefix;
                }
            }
        } else {
            // Only the root has an empty name, so it gets no parent.
            return null;
        }
    }

    public final void setParent(Logger parent) {
        this.parent = parent;
        this.registrySizeAtLookup = registry.size();
    }

    public static final void setHandler(DocumentLogHandler handler) {
        Logger.handler = handler;
    }

    public final void trace(String message) {
        this.log(LogLevel.TRACE, message);
    }

    public final void info(String message) {
        this.log(LogLevel.INFO, message);
    }

    public final void warn(String message) {
        this.log(LogLevel.WARN, message);
    }

    public final void error(String message) {
        this.log(LogLevel.ERROR, message);
    }

    public final void error(String message, Throwable e) {
        this.log(LogLevel.ERROR, message, e);
    }

    private void log(LogLevel logLevel, String message) {
        this.log(logLevel, message, null);
    }

    private void log(LogLevel logLevel, String message, Throwable e) {
        // With no handler set, messages are dropped before the level check is even made.
        if (handler == null) {
            return;
        }

        if (!this.isEnabled(logLevel)) {
            return;
        }

        handler.publish(logLevel, this.name, message, e);
    }

    static {
        // root is already built by its field initializer, which runs before this block. Its TRACE
        // level becomes the threshold for any logger whose chain sets no level of its own.
        registry.put("", root);
        root.setParent(null);
        root.level = LogLevel.TRACE;
    }
}
