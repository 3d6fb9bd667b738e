package com.pelverel.lagubaliunited;

/**
 * Handle of a pending cache load. The audio screens only declare a field of this type and clear it
 * when the cache service disconnects; nothing is ever created or called through it.
 */
public class AudioCacheConnection {
}
