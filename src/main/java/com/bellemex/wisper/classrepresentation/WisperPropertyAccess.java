/*
 * Remote set events on READ_ONLY properties are only logged.
 */
package com.bellemex.wisper.classrepresentation;

/**
 * Whether the remote side may set a property, or only read it.
 */
public enum WisperPropertyAccess
{
	READ_ONLY,
	READ_WRITE
}
