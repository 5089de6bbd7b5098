// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Logs through java.util.logging; set -Dkd.log.level=FINE to see info lines. */
public class LogFactory {
    public static Log getLog(Class<?> clazz) {
        return getLog(clazz.getName());
    }

    public static Log getLog(String name) {
        Logger logger = Logger.getLogger(name);
        return new Log() {
            public void info(String msg) {
                // Info goes to java.util.logging FINE, which the default INFO threshold drops, so
                // info lines stay hidden unless the logger level is lowered, unlike warn and
                // error.
                logger.fine(msg);
            }

            public void info(String format, Object... args) {
                logger.fine(format(format, args));
            }

            public void warn(String msg) {
                logger.warning(msg);
            }

            public void warn(String msg, Throwable e) {
                logger.log(Level.WARNING, msg, e);
            }

            public void warn(Throwable e) {
                logger.log(Level.WARNING, String.valueOf(e), e);
            }

            public void warn(String format, Object... args) {
                logger.warning(format(format, args));
            }

            public void error(String format, Object... args) {
                logger.severe(format(format, args));
            }

            public void error(String msg) {
                logger.severe(msg);
            }

            public void error(Throwable e) {
                logger.log(Level.SEVERE, String.valueOf(e), e);
            }

            public void error(String msg, Throwable e) {
                logger.log(Level.SEVERE, msg, e);
            }

            public void debug(String msg) {
                logger.finest(msg);
            }

            public boolean isDebugEnabled() {
                return logger.isLoggable(Level.FINEST);
            }

            public boolean isInfoEnabled() {
                return logger.isLoggable(Level.FINE);
            }
        };
    }

    /** Replaces each {} with the next argument, as the host's logger does. */
    static String format(String format, Object... args) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = format.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            sb.append(format, from, at).append(arg);
            from = at + 2;
        }
        return sb.append(format.substring(from)).toString();
    }
}
