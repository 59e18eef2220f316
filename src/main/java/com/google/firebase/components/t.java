package com.google.firebase.components;

import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

/**
 * Provider whose value may arrive later. delegate holds the placeholder EMPTY_PROVIDER until f()
 * supplies the real provider. Handlers registered before that are kept in pendingHandler and are
 * given the provider once.
 */
class t<T> implements Provider<T>, Deferred<T> {
    private static final Deferred.DeferredHandler<Object> NOOP_HANDLER = q.a();
    private static final Provider<Object> EMPTY_PROVIDER = s.a();
    private Deferred.DeferredHandler<T> pendingHandler;
    private volatile Provider<T> delegate;

    static void handleNothing(Provider provider) {
    }

    static Object getNothing() {
        return null;
    }

    // Passes the provider to both handlers in turn
    static void handleInTurn(Deferred.DeferredHandler first, Deferred.DeferredHandler second, Provider provider) {
        first.handle(provider);
        second.handle(provider);
    }

    private t(Deferred.DeferredHandler<T> handler, Provider<T> provider) {
        this.pendingHandler = handler;
        this.delegate = provider;
    }

    static <T> t<T> a() {
        return new t<>((Deferred.DeferredHandler<T>) NOOP_HANDLER, (Provider<T>) EMPTY_PROVIDER);
    }

    static <T> t<T> e(Provider<T> provider) {
        return new t<>(null, provider);
    }

    @Override // com.google.firebase.inject.Provider
    public T get() {
        return this.delegate.get();
    }

    void f(Provider<T> aProvider) {
        Deferred.DeferredHandler<T> localHandler;
        // Compares by identity against the placeholder, so a second f() call throws.
        if (this.delegate != EMPTY_PROVIDER) {
            throw new IllegalStateException("provide() can be called only once.");
        }
        synchronized (this) {
            localHandler = this.pendingHandler;
            this.pendingHandler = null;
            this.delegate = aProvider;
        }
        // Runs the stored handlers outside the lock, so they may call back into this object.
        localHandler.handle(aProvider);
    }

    @Override // com.google.firebase.inject.Deferred
    public void whenAvailable(Deferred.DeferredHandler<T> handler) {
        // Fast path uses a single volatile read. Once delegate is set, handlers run at once and are
        // not stored.
        Provider<T> localProvider = this.delegate;
        if (localProvider != EMPTY_PROVIDER) {
            handler.handle(localProvider);
            return;
        }
        Provider<T> providerToCall = null;
        synchronized (this) {
            // Checks again under the lock, because f() may have run between the first read and
            // here.
            if (this.delegate != EMPTY_PROVIDER) {
                providerToCall = this.delegate;
            } else {
                // Still unset: the handler is kept in pendingHandler, which f() later hands the
                // provider to.
                this.pendingHandler = p.a(this.pendingHandler, handler);
            }
        }
        if (providerToCall != null) {
            handler.handle(providerToCall);
        }
    }
}
