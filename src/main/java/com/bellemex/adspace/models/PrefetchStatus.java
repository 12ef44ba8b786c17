/*
 * Three outcomes, with no data beyond their names.
 */
package com.bellemex.adspace.models;

/**
 * Outcome of a prefetched ad's media: cached, not cached, or the ad has none.
 */
public enum PrefetchStatus
{
	MEDIA_CACHED,
	MEDIA_NOT_CACHED,
	NO_MEDIA
}
