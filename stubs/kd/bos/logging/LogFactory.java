/*
 * Stand-in for the platform's log factory: messages go to standard error.
 */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> owner) {
        return new Log() {
            @Override
            public void info(String message) {
                System.err.println("INFO " + owner.getSimpleName() + ": " + message);
            }

            @Override
            public void error(String message, Throwable error) {
                System.err.println("ERROR " + owner.getSimpleName() + ": " + message + " " + error);
            }
        };
    }
}
