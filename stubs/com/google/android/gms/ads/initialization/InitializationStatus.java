/*
 * Stand-in for the Google Mobile Ads SDK's initialization status (ad services are not rebuilt
 * here): nothing in the app reads it.
 */
package com.google.android.gms.ads.initialization;

/**
 * Empty here, while the real interface reports each adapter's status.
 */
public interface InitializationStatus {
}
