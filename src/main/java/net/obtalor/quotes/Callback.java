/*
 * Untyped result callback; every call in BaseActivity passes one Boolean.
 */
package net.obtalor.quotes;

public interface Callback {
    void call(Object ... args);
}
