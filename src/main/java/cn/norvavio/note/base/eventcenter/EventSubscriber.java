/*
 * Base for event subscribers that register on construction under the name getEventName returns.
 */
package cn.norvavio.note.base.eventcenter;

/**
 * Receives one named event from EventCenter on the main thread. A subscriber subscribes itself
 * when it is created and stays subscribed until EventCenter.unsubscribe is called with it.
 */
public abstract class EventSubscriber {

    public EventSubscriber() {
        // getEventName runs here, before a subclass's own fields are initialised, so those fields
        // still hold their defaults at this point.
        EventCenter.getInstance().subscribe(getEventName(), this);
    }

    public abstract EventName getEventName();

    /**
     * @param params the arguments given to postEvent
     * @param data   unused by the senders so far, an empty array
     */
    public abstract void onEvent(Object[] params, Object[] data);
}
