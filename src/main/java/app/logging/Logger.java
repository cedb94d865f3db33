/*
 * Four log-level calls that take a message and arguments; each body is empty.
 */
package app.logging;

public class Logger {
    public void info(String s, Object... args) {

    }

    public void error(Throwable e, String s, Object... args) {

    }

    public void warn(String s, Object... args) {

    }
    public void debug(String s, Object... args) {

    }
}
