package com.privinor.dir;

/**
 * Implemented by AudioCacheService. Nothing calls through it, so it declares no member.
 */
public interface AudioCacheController
{
}
