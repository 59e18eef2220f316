package com.google.firebase.components;

import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

/**
 * Handler that chains two handlers, so every handler kept before the provider arrives is given it
 * once, in the order they were added.
 */
final class p implements Deferred.DeferredHandler {
    private final Deferred.DeferredHandler a;
    private final Deferred.DeferredHandler b;

    private p(Deferred.DeferredHandler first, Deferred.DeferredHandler second) {
        this.a = first;
        this.b = second;
    }

    public static Deferred.DeferredHandler a(Deferred.DeferredHandler first, Deferred.DeferredHandler second) {
        return new p(first, second);
    }

    @Override
    public void handle(Provider provider) {
        t.access$1300(a, b, provider);
    }
}
