/*
 * Event built by ReportBuilder, from an event name with or without a parameter map.
 */
package app.report;

import java.util.HashMap;

public class ReportEvent extends BaseEvent {
    public ReportEvent(String event, HashMap<String, String> params) {
    }

    public ReportEvent(String event) {
    }

    public ReportEvent(String eventid, String type) {
    }
}
