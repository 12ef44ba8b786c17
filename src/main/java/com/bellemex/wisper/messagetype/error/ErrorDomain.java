/*
 * Names the origin that an error message reports. RPCErrorMessage writes the constant's name as
 * text, so renaming a constant changes what is sent.
 */
package com.bellemex.wisper.messagetype.error;

/**
 * Where an error arose: in the native code a call reached (NATIVE), or in routing the message to it
 * (RPC).
 */
public enum ErrorDomain
{
	NATIVE,
	RPC
}
