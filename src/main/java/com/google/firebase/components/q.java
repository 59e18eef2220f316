/*
 * Keeps a single shared instance, returned by a(), whose handle passes the provider straight to
 * t.handleNothing. The private constructor keeps INSTANCE the only one.
 */
package com.google.firebase.components;

import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

/**
 * Handler that does nothing: the start of the chain that t keeps until its provider arrives.
 */
final class q implements Deferred.DeferredHandler {
    private static final q INSTANCE = new q();

    private q() {
    }

    public static Deferred.DeferredHandler a() {
        return INSTANCE;
    }

    @Override
    public void handle(Provider provider) {
        t.handleNothing(provider);
    }
}
