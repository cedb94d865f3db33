/*
 * Returns one Logger created when the class loads and shared by every caller.
 */
package app.logging;

public class LoggerProvider {
    private static Logger instance = new Logger();

    public static Logger getLogger() {
        return instance;
    }
}
