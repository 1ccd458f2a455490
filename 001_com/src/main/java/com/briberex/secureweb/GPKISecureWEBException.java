/*
 * Checked exception of the secure web layer, built from a text message or a wrapped exception.
 */
package com.briberex.secureweb;

public class GPKISecureWEBException extends Exception
{
	public GPKISecureWEBException(String message)
	{
		super(message);
	}

	public GPKISecureWEBException(Exception e)
	{
		super(e);
	}
}
