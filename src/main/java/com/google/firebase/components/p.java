/*
 * Holds two handlers and, when handed a provider, passes both of them with it to t.handleInTurn.
 * The constructor is private, so the static a is the only way to build one.
 */
package com.google.firebase.components;

import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

/**
 * Handler that chains two handlers, so every handler kept before the provider arrives is given it
 * once, in the order they were added.
 */
final class p implements Deferred.DeferredHandler {
    /**
     * Fixed at construction and never reassigned, so one p always forwards the same pair in the
     * same order.
     */
    private final Deferred.DeferredHandler first;
    private final Deferred.DeferredHandler second;

    private p(Deferred.DeferredHandler first, Deferred.DeferredHandler second) {
        this.first = first;
        this.second = second;
    }

    public static Deferred.DeferredHandler a(Deferred.DeferredHandler first, Deferred.DeferredHandler second) {
        return new p(first, second);
    }

    @Override
    public void handle(Provider provider) {
        t.handleInTurn(first, second, provider);
    }
}
