/*
 * Common abstract base type for events handed to EventReporter.
 */
package app.report;

public abstract class BaseEvent {
    public BaseEvent() {
    }
}
