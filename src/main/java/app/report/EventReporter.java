/*
 * Holds one shared reporter instance, created eagerly and returned by getInstance.
 */
package app.report;

public class EventReporter {

    private static EventReporter instance = new EventReporter();

    public static EventReporter getInstance() {
        return instance;
    }

    public void report(BaseEvent event) {

    }
}
