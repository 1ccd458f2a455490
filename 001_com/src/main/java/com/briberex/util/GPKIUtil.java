/*
 * Static helpers that pass stack traces and hex dumps to library utilities. They also build a
 * small HTML error page that shows the exception's class name and message.
 */
package com.briberex.util;

import com.brisato.jdf.Utility;
import com.briberex.gpkiapi.util.Dump;

public class GPKIUtil
{
	public static String getStackTrace(Throwable t)
	{
		return Utility.getStackTrace(t);
	}

	public static String toHexString(byte[] data, int off, int len)
	{
		return Dump.toHexString(data, off, len);
	}

	/**
	 * 오류를 알리는 짧은 HTML 페이지
	 */
	public static String goErrorPage(Exception e)
	{
		return "<html><head><title>GPKISecureWEB Error</title></head><body><h3>GPKISecureWEB Error</h3><p>"
			+ e.getClass().getName() + " : " + e.getMessage() + "</p></body></html>";
	}
}
