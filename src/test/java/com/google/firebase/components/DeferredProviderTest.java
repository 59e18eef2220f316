/*
 * JUnit tests that take a t through its lifecycle and record each handler call in a shared log.
 * They expect handlers added before f() to wait, then to run in the order they were added once f()
 * supplies the provider. A handler added afterwards runs at once, and get() returns null before
 * f() and the value after. A second f() must throw IllegalStateException and keep the first value,
 * and t.e must build one that already holds its provider.
 */
package com.google.firebase.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.google.firebase.inject.Provider;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The deferred provider t: handlers wait for f() to supply the provider, then run once. */
public class DeferredProviderTest {
    /**
     * Each handler appends here, so the list records both how many calls were made and their
     * order.
     */
    private final List<String> log = new ArrayList<>();
    private final Provider<String> value = () -> "value";

    @Test
    public void keptHandlersRunOnceWhenTheProviderArrivesAndLaterOnesAtOnce() {
        t<String> deferred = t.a();
        deferred.whenAvailable(provider -> log.add("first:" + provider.get()));
        deferred.whenAvailable(provider -> log.add("second:" + provider.get()));
        assertNull(deferred.get());
        assertEquals(List.of(), log);

        deferred.f(value);
        assertEquals(List.of("first:value", "second:value"), log);
        assertEquals("value", deferred.get());

        deferred.whenAvailable(provider -> log.add("later:" + provider.get()));
        assertEquals(List.of("first:value", "second:value", "later:value"), log);
    }

    @Test
    public void providingTwiceThrows() {
        t<String> deferred = t.a();
        deferred.f(value);
        try {
            // If the second f() returned normally, fail() would end the test.
            deferred.f(value);
            fail();
        } catch (IllegalStateException expected) {
            assertEquals("value", deferred.get());
        }
    }

    @Test
    public void aProviderGivenFromTheStartIsAvailable() {
        t<String> deferred = t.e(value);
        deferred.whenAvailable(provider -> log.add(provider.get()));
        assertEquals(List.of("value"), log);
        assertEquals("value", deferred.get());
    }
}
