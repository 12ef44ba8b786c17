/*
 * Three states, with UNDEFINED as the starting point until one is reported.
 */
package com.bellemex.adspace.models;

/**
 * Whether the ad space has been paused or resumed; UNDEFINED before either happens.
 */
public enum AdState
{
	UNDEFINED,
	PAUSED,
	RESUMED
}
