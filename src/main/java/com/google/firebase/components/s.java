/*
 * A single shared instance, returned by a(), whose get returns whatever t.getNothing gives.
 */
package com.google.firebase.components;

import com.google.firebase.inject.Provider;

/**
 * Placeholder provider that t holds until f() supplies the real one. It gives null.
 */
final class s implements Provider {
    private static final s INSTANCE = new s();

    private s() {
    }

    public static Provider a() {
        return INSTANCE;
    }

    @Override
    public Object get() {
        return t.getNothing();
    }
}
