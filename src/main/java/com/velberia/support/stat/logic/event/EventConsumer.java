package com.velberia.support.stat.logic.event;

import com.velberia.support.stat.logic.model.EventRecord;

/**
 * Event Consumer
 */
public interface EventConsumer {

    /**
     * do something with event
     *
     * @param eventParcel {@link com.velberia.support.stat.logic.model.EventRecord}
     */
    public void consumer(EventRecord eventParcel);
}
