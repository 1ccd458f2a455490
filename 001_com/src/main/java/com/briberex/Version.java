/*
 * Holds a fixed release string and an update note, each returned unchanged by its static getter.
 */
package com.briberex;

public class Version
{
	private static final String _version = "1.0.6.2";
	private static final String _update = "2013-04-03 by devteam";

	public static String getVersion()
	{
		return _version;
	}
	public static String getUpdate()
	{
		return _update;
	}
}
