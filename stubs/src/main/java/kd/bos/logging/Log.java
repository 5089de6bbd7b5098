// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void info(String format, Object... args);

    void warn(String msg);

    void warn(String msg, Throwable e);

    void warn(Throwable e);

    void warn(String format, Object... args);

    void error(String msg);

    void error(Throwable e);

    void error(String msg, Throwable e);

    void error(String format, Object... args);

    void debug(String msg);

    boolean isDebugEnabled();

    boolean isInfoEnabled();
}
