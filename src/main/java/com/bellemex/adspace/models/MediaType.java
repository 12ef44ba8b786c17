/*
 * Two media kinds, with no data beyond their names.
 */
package com.bellemex.adspace.models;

/**
 * The kind of media that a media event is about.
 */
public enum MediaType
{
	AUDIO,
	VIDEO
}
