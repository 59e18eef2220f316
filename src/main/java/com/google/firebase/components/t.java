package com.google.firebase.components;

import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

/**
 * Provider whose value may arrive later. b holds the placeholder d until f() supplies the real
 * provider. Handlers registered before that are kept in a and are given the provider once.
 */
class t<T> implements Provider<T>, Deferred<T> {
    private static final Deferred.DeferredHandler<Object> c = q.a();
    private static final Provider<Object> d = s.a();
    private Deferred.DeferredHandler<T> a;
    private volatile Provider<T> b;

    static void access$1000(Provider provider) {
    }

    static Object access$1200() {
        return null;
    }

    // Passes the provider to both handlers in turn
    static void access$1300(Deferred.DeferredHandler first, Deferred.DeferredHandler second, Provider provider) {
        first.handle(provider);
        second.handle(provider);
    }

    private t(Deferred.DeferredHandler<T> handler, Provider<T> provider) {
        this.a = handler;
        this.b = provider;
    }

    static <T> t<T> a() {
        Deferred.DeferredHandler<Object> deferredHandler = c;
        Provider<Object> provider = d;
        return new t<>((Deferred.DeferredHandler<T>) deferredHandler, (Provider<T>) provider);
    }

    static <T> t<T> e(Provider<T> provider) {
        return new t<>(null, provider);
    }

    @Override // com.google.firebase.inject.Provider
    public T get() {
        return this.b.get();
    }

    void f(Provider<T> aProvider) {
        Deferred.DeferredHandler<T> localHandler;
        // Compares by identity against the placeholder, so a second f() call throws.
        if (this.b != d) {
            throw new IllegalStateException("provide() can be called only once.");
        }
        synchronized (this) {
            localHandler = this.a;
            this.a = null;
            this.b = aProvider;
        }
        // Runs the stored handlers outside the lock, so they may call back into this object.
        localHandler.handle(aProvider);
    }

    @Override // com.google.firebase.inject.Deferred
    public void whenAvailable(Deferred.DeferredHandler<T> handler) {
        // Fast path uses a single volatile read. Once b is set, handlers run at once and are not
        // stored.
        Provider<T> localProvider = this.b;
        Provider<Object> noProvider = d;
        if (localProvider != noProvider) {
            handler.handle(localProvider);
            return;
        }
        Provider<T> providerToCall = null;
        synchronized (this) {
            // Checks again under the lock, because f() may have run between the first read and
            // here.
            if (this.b != noProvider) {
                providerToCall = this.b;
            } else {
                // Still unset: the handler is kept in a, which f() later hands the provider to.
                this.a = p.a(this.a, handler);
            }
        }
        if (providerToCall != null) {
            handler.handle(providerToCall);
        }
    }
}
