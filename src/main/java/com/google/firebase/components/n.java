/*
 * Keeps, for each exact event class, a concurrent map from handler to the executor that handler
 * runs on. subscribe and unsubscribe change that map while holding this object's monitor. publish
 * looks up the entries for the event's type and gives each its own m runnable on that entry's
 * executor, which ends in deliver. Events published before a() wait in a FIFO queue, and a() then
 * pushes them through publish in their original order.
 */
package com.google.firebase.components;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Event bus keyed by exact event type. While pendingEvents is non-null, published events are
 * buffered; a() replays them once and then switches to direct delivery.
 */
class n implements Subscriber, Publisher {
    private final Executor defaultExecutor;
    /**
     * The outer HashMap is read and written only under this monitor. The inner ConcurrentHashMap
     * has weakly consistent iterators, so publish can walk an entry set outside the lock while
     * subscribe or unsubscribe change it.
     */
    private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> handlerMap = new HashMap();
    /**
     * Starts non-null so early events are queued; a() sets it to null for good, after which
     * publish delivers directly.
     */
    private Queue<Event<?>> pendingEvents = new ArrayDeque();

    n(Executor executor) {
        this.defaultExecutor = executor;
    }

    // Delivers an event to the handler of a subscription entry
    static void deliver(Map.Entry entry, Event event) {
        ((EventHandler) entry.getKey()).handle(event);
    }

    /**
     * Takes the queue under the lock and replays it outside the lock, so handlers never run while
     * this monitor is held. Any later call finds pendingEvents null and does nothing.
     */
    void a() {
        Queue<Event<?>> localEvents;
        synchronized (this) {
            if (this.pendingEvents != null) {
                localEvents = this.pendingEvents;
                this.pendingEvents = null;
            } else {
                localEvents = null;
            }
        }
        if (localEvents != null) {
            Iterator<Event<?>> it = localEvents.iterator();
            while (it.hasNext()) {
                // Replay goes back through publish, which now finds pendingEvents null and
                // dispatches each event at once.
                publish(it.next());
            }
        }
    }

    @Override // com.google.firebase.events.Publisher
    public void publish(Event<?> event) {
        Preconditions.checkNotNull(event);
        synchronized (this) {
            if (this.pendingEvents != null) {
                this.pendingEvents.add(event);
                return;
            }
        }
        // The handler lookup happens after the lock is released, so a handler added or removed at
        // the same moment may or may not receive this event.
        for (Map.Entry<EventHandler<Object>, Executor> entry : getHandlers(event)) {
            entry.getValue().execute(m.a(entry, event));
        }
    }

    @Override // com.google.firebase.events.Subscriber
    public <T> void subscribe(Class<T> type, EventHandler<? super T> handler) {
        // Uses the executor given to the constructor.
        subscribe(type, this.defaultExecutor, handler);
    }

    @Override // com.google.firebase.events.Subscriber
    public synchronized <T> void subscribe(Class<T> type, Executor executor, EventHandler<? super T> handler) {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(handler);
        Preconditions.checkNotNull(executor);
        // Creates the per-type map the first time a type gets a handler.
        if (!this.handlerMap.containsKey(type)) {
            this.handlerMap.put(type, new ConcurrentHashMap<>());
        }
        // The handler is the map key, so subscribing the same handler again for a type replaces
        // its executor; it still runs once per event.
        this.handlerMap.get(type).put((EventHandler<Object>) handler, executor);
    }

    @Override // com.google.firebase.events.Subscriber
    public synchronized <T> void unsubscribe(Class<T> type, EventHandler<? super T> handler) {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(handler);
        if (this.handlerMap.containsKey(type)) {
            ConcurrentHashMap<EventHandler<Object>, Executor> handlers = this.handlerMap.get(type);
            handlers.remove(handler);
            // Drops a type's map once it is empty, and getHandlers then returns the empty set for
            // that type.
            if (handlers.isEmpty()) {
                this.handlerMap.remove(type);
            }
        }
    }

    private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> getHandlers(Event<?> event) {
        // Lookup is by the exact class from event.getType(); a handler subscribed to a supertype
        // is not reached. Example: a subscription to Object.class gets nothing for an event typed
        // String.class.
        Map<EventHandler<Object>, Executor> handlers = this.handlerMap.get(event.getType());
        if (handlers == null) {
            return Collections.emptySet();
        }
        // Returns the map's live entry view, not a snapshot.
        return handlers.entrySet();
    }
}
