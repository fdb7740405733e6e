package com.mivorio.dev653868.app1073537;

/**
 * The side of {@link AudioCacheService} a bound section holds while it is connected; a section
 * drops its reference when the connection goes.
 */
public interface CacheSession {
}
