package com.briberex.secureweb;

/**
 * Marker of the GPKISecureWEB message classes.
 */
public interface GPKISecureWEBDefine
{
}
