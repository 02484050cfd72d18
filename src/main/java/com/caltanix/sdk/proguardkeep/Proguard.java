package com.caltanix.sdk.proguardkeep;

/**
 * Marker for types whose names must survive obfuscation (the game reaches them by name).
 */
public interface Proguard {
}
