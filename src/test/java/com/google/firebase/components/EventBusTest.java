/*
 * Tests build an n around a recording default executor, call a() to start delivery, subscribe
 * EventHandlers for String events, publish Events and then read the shared log. Each recording
 * executor logs its name and then runs the command inline, so every delivery leaves the executor's
 * name followed by the handler's entry. That lets a test see which executor carried each event
 * without any waiting. The tests expect events published before a() to be held and delivered once,
 * only handlers of the exact payload class to be reached, and a second subscription of the same
 * handler to keep only the newer executor.
 */
package com.google.firebase.components;

import static org.junit.Assert.assertEquals;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/** The event bus n: handlers by exact event type, each on its own executor, with early events queued. */
public class EventBusTest {
    private final List<String> log = new ArrayList<>();

    /** An executor that runs at once and notes its name before each run. */
    private Executor executor(String name) {
        // The command runs on the calling thread, so publish has finished every delivery by the
        // time it returns.
        return command -> {
            log.add(name);
            command.run();
        };
    }

    private EventHandler<String> handler(String name) {
        return event -> log.add(name + ":" + event.getPayload());
    }

    private static Event<String> event(String payload) {
        return new Event<>(String.class, payload);
    }

    @Test
    public void publishDeliversToEachHandlerOnItsExecutor() {
        n bus = new n(executor("default"));
        bus.a();
        bus.subscribe(String.class, handler("first"));
        bus.subscribe(String.class, executor("given"), handler("second"));
        bus.publish(event("hi"));
        // The two handlers may be reached in either order, so sorting fixes the expected list:
        // each executor name sorts just before its own handler's entry, giving default, first:hi,
        // given, second:hi.
        log.sort(null);
        assertEquals(List.of("default", "first:hi", "given", "second:hi"), log);
    }

    @Test
    public void eventsPublishedBeforeStartAreReplayedOnce() {
        n bus = new n(executor("default"));
        bus.subscribe(String.class, handler("h"));
        bus.publish(event("early"));
        assertEquals(List.of(), log);
        bus.a();
        // Calling a() a second time must not replay the held event again, so it shows up once.
        bus.a();
        assertEquals(List.of("default", "h:early"), log);
    }

    @Test
    public void onlyTheExactEventTypeIsDelivered() {
        n bus = new n(executor("default"));
        bus.a();
        // CharSequence is a supertype of String, and the log stays empty because delivery matches
        // the exact class only.
        bus.subscribe(CharSequence.class, event -> log.add("supertype"));
        bus.publish(event("hi"));
        assertEquals(List.of(), log);
    }

    @Test
    public void subscribingAgainReplacesTheExecutor() {
        n bus = new n(executor("default"));
        bus.a();
        EventHandler<String> handler = handler("h");
        bus.subscribe(String.class, executor("old"), handler);
        bus.subscribe(String.class, executor("new"), handler);
        bus.publish(event("hi"));
        assertEquals(List.of("new", "h:hi"), log);
    }

    @Test
    public void unsubscribingTheLastHandlerStopsDeliveryUntilSubscribedAgain() {
        n bus = new n(executor("default"));
        bus.a();
        EventHandler<String> handler = handler("h");
        bus.subscribe(String.class, handler);
        // After the only handler is removed, the dropped event must not reach it later on, even
        // once it is subscribed again.
        bus.unsubscribe(String.class, handler);
        bus.publish(event("dropped"));
        assertEquals(List.of(), log);
        bus.subscribe(String.class, handler);
        bus.publish(event("hi"));
        assertEquals(List.of("default", "h:hi"), log);
    }
}
