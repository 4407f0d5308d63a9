// Stand-in for the host platform's Log: the logger the plug-ins write to.
package kd.bos.logging;

public interface Log {

    void info(String message);

    /** A message with {} placeholders filled by the arguments. */
    void info(String format, Object... args);

    void error(String message);

    void error(Throwable error);

    void error(String message, Throwable error);

    /** A message with {} placeholders filled by the arguments in order. */
    void error(String format, Object... args);
}
