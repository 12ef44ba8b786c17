/*
 * READY is the only constant, so any non-null state is READY.
 */
package com.bellemex.adspace.models;

/**
 * State of the ad space's run task.
 */
public enum RunTaskState
{
	READY
}
