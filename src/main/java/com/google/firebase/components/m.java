/*
 * Wraps one handler subscription and one event in a Runnable, so an executor can run the delivery
 * later; n.publish builds one per handler, and run() hands both to n.deliver.
 */
package com.google.firebase.components;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

import java.util.Map;
import java.util.concurrent.Executor;

final class m implements Runnable {
    private final Map.Entry<EventHandler<Object>, Executor> handler;
    private final Event<?> event;

    private m(Map.Entry<EventHandler<Object>, Executor> handler, Event<?> event) {
        this.handler = handler;
        this.event = event;
    }

    public static Runnable a(Map.Entry<EventHandler<Object>, Executor> handler, Event<?> event) {
        return new m(handler, event);
    }

    @Override
    public void run() {
        n.deliver(handler, event);
    }
}
