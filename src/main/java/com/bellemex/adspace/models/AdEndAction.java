/*
 * Two end actions, carrying no data beyond their names.
 */
package com.bellemex.adspace.models;

/**
 * What an ad does when it ends, as reported to the ad's script through wisp.ctrl.
 */
public enum AdEndAction
{
	COLLAPSE,
	DESTROY
}
