/*
 * Stand-in for AdMob's mediation adapter (ad services are not rebuilt here): only the key under
 * which an ad request carries AdMob's extras.
 */
package com.google.ads.mediation.admob;

/**
 * Empty here: the real class is a working mediation adapter, and this one serves only as a class
 * key.
 */
public class AdMobAdapter {
}
