/*
 * Singleton holding a main-looper Handler and a registry of subscribers for each EventName.
 * subscribe and unsubscribe edit the registry under the object's lock. postEvent copies the
 * matching list under the same lock and then delivers outside it, running at once on the main
 * thread or posting to the handler from any other thread. post, postDelayed and removeCallbacks
 * expose the handler directly.
 */
package cn.norvavio.note.base.eventcenter;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Main-thread handler shared by the app, and a small event bus: subscribers of an EventName are
 * told on the main thread when postEvent is called with that name.
 */
public class EventCenter {
    /**
     * Volatile so the double-checked lock in getInstance publishes a fully built instance.
     */
    private static volatile EventCenter instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Lists stay in the map after their subscribers leave; postEvent treats an empty list like a
     * missing one.
     */
    private final Map<EventName, List<EventSubscriber>> subscribers = new EnumMap<>(EventName.class);

    private EventCenter() {
    }

    public static EventCenter getInstance() {
        if (instance == null) {
            synchronized (EventCenter.class) {
                if (instance == null) {
                    instance = new EventCenter();
                }
            }
        }
        return instance;
    }

    public boolean post(Runnable runnable) {
        return handler.post(runnable);
    }

    public boolean postDelayed(Runnable runnable, long delayMillis) {
        return handler.postDelayed(runnable, delayMillis);
    }

    public void removeCallbacks(Runnable runnable) {
        handler.removeCallbacks(runnable);
    }

    /**
     * A subscriber already registered for the name is not added twice.
     */
    public synchronized void subscribe(EventName name, EventSubscriber subscriber) {
        if (name == null || subscriber == null) {
            return;
        }
        List<EventSubscriber> list = subscribers.get(name);
        if (list == null) {
            list = new ArrayList<>();
            subscribers.put(name, list);
        }
        // contains uses equals, so subscribers that override it count as the same subscriber.
        if (!list.contains(subscriber)) {
            list.add(subscriber);
        }
    }

    public synchronized void unsubscribe(EventSubscriber subscriber) {
        for (List<EventSubscriber> list : subscribers.values()) {
            // Removes the subscriber from every name, since it is not told which one.
            list.remove(subscriber);
        }
    }

    /**
     * Delivers the event to the subscribers of the name on the main thread; the list is copied
     * first, so a subscriber may unsubscribe while it is told.
     */
    public void postEvent(final EventName name, final Object... params) {
        final List<EventSubscriber> targets;
        synchronized (this) {
            List<EventSubscriber> list = subscribers.get(name);
            if (list == null || list.isEmpty()) {
                return;
            }
            // Snapshot taken under the lock, so delivery never holds the lock and a subscriber may
            // subscribe or unsubscribe during its callback.
            targets = new ArrayList<>(list);
        }
        Runnable deliver = new Runnable() {
            @Override
            public void run() {
                for (EventSubscriber subscriber : targets) {
                    // Every subscriber gets the same params array and a fresh empty data array.
                    subscriber.onEvent(params, new Object[0]);
                }
            }
        };
        // On the main thread delivery is synchronous, so subscribers have run before postEvent
        // returns; on other threads it is queued.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver.run();
        } else {
            handler.post(deliver);
        }
    }
}
