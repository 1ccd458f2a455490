/*
 * Response wrapper that gives out a single GPKIPrintWriter for each response, created on the first
 * getWriter call.
 */
package com.briberex.servlet;

import com.briberex.io.GPKIPrintWriter;
import com.briberex.secureweb.GPKIKeyInfo;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.http.HttpSession;

/**
 * getWriter()는 세션의 "GPKISession" 키로 암호화 태그 안을 암호화하는 GPKIPrintWriter를 반환한다.
 */
public class GPKIHttpServletResponse extends HttpServletResponseWrapper
{
	private HttpServletRequest req;
	private GPKIPrintWriter writer = null;

	public GPKIHttpServletResponse(HttpServletRequest req, HttpServletResponse res)
	{
		super(res);
		this.req = req;
	}

	public PrintWriter getWriter() throws IOException
	{
		// The key info is read from the session only at the first call. Without a session it is
		// null, and later session changes do not reach this writer. getSession(false) never
		// creates a session.
		if (writer == null)
		{
			HttpSession session = req.getSession(false);
			GPKIKeyInfo keyinfo = (session == null) ? null : (GPKIKeyInfo) session.getAttribute("GPKISession");
			writer = new GPKIPrintWriter(super.getWriter(), keyinfo);
			writer.setHttpServletRequest(req);
		}
		return writer;
	}
}
