/*
 * Hands out the shared EventProducerImpl singleton outside this package.
 */
package com.velberia.support.stat.logic.event;

public class EventInstanceFactory {

    public static EventProducer getEventProducerInstance() {
        return EventProducerImpl.getInstance();
    }

}
