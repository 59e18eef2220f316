/*
 * Stand-in for the Consent SDK's consent status (its server can't be had here).
 */
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
