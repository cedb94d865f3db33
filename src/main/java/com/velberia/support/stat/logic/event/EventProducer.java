package com.velberia.support.stat.logic.event;

import com.velberia.support.stat.logic.model.EventRecord;

/**
 * Event Producer
 */
public interface EventProducer {

    /**
     * produce one event and do somethings
     *
     * @param eventParcel {@link com.velberia.support.stat.logic.model.EventRecord}
     */
    public void produce(EventRecord eventParcel);

}
