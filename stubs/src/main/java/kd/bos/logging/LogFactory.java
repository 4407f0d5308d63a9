// Stand-in for the host platform's LogFactory: loggers that write to standard error.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            @Override
            public void info(String message) {
                System.err.println("INFO " + name + ": " + message);
            }

            @Override
            public void info(String format, Object... args) {
                String message = format;
                for (Object arg : args) {
                    message = message.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
                }
                info(message);
            }

            @Override
            public void error(String message) {
                System.err.println("ERROR " + name + ": " + message);
            }

            @Override
            public void error(Throwable error) {
                System.err.println("ERROR " + name + ": " + error);
            }

            @Override
            public void error(String message, Throwable error) {
                System.err.println("ERROR " + name + ": " + message + " " + error);
            }

            @Override
            public void error(String format, Object... args) {
                StringBuilder message = new StringBuilder(format);
                for (Object arg : args) {
                    int at = message.indexOf("{}");
                    if (at >= 0) {
                        message.replace(at, at + 2, String.valueOf(arg));
                    }
                }
                error(message.toString());
            }
        };
    }
}
