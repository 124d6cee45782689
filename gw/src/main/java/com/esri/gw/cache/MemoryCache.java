/*
 * Declares clear, which empties the implementing cache.
 */
package com.esri.gw.cache;

/** A cache the gateway can empty. */
public interface MemoryCache {
    void clear();
}
