/*
 * Wraps a request and, in the constructor, decrypts a query string that carries an encrypted-data
 * message. The decoded parameters then take precedence over the wrapped request's own. An envelope
 * request stores the derived key info in the session, and both later requests and
 * GPKIHttpServletResponse read it. So an envelope must come before any encrypted-data request in
 * the same session. Any other query string is left alone.
 */
package com.briberex.servlet;

import com.brisato.jdf.Logger;
import com.briberex.secureweb.Base64ContentInfo;
import com.briberex.secureweb.EncryptedData;
import com.briberex.secureweb.EnvelopData;
import com.briberex.secureweb.GPKIKeyInfo;
import com.briberex.secureweb.GPKISecureWEBConfig;
import com.briberex.secureweb.GPKISecureWEBException;
import com.briberex.secureweb.KDF;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

/**
 * 쿼리 스트링이 <gpki:ENCRYPTED DATA> 메시지이면 복호화하여 파라메터로 제공한다.
 * 봉투(21, 22, 23, 31, 32, 33)는 세션을 열어 KDF로 만든 GPKIKeyInfo를 "GPKISession"에 넣고,
 * 암호화 데이터(0, 1, 2)는 그 세션의 클라이언트 키로 복호화한다.
 */
public class GPKIHttpServletRequest extends HttpServletRequestWrapper
{
	private Hashtable params = new Hashtable();

	public GPKIHttpServletRequest(HttpServletRequest req) throws GPKISecureWEBException
	{
		super(req);
		GPKISecureWEBConfig.getInstance();
		try
		{
			if (req.getQueryString() == null)
				return;
			// The whole query string is URL-decoded before the prefix check, so an encoded tag is
			// also recognised.
			String message = URLDecoder.decode(req.getQueryString(), "UTF-8");
			if (!message.startsWith("<gpki:ENCRYPTED DATA>"))
				return;

			byte[] decdata = null;
			// The header is read here only to pick the branch; the class chosen below parses the
			// message again.
			byte content_type = new Base64ContentInfo(message).getContentType();
			if (content_type == 21 || content_type == 22 || content_type == 23
				|| content_type == 31 || content_type == 32 || content_type == 33)
			{
				EnvelopData env = new EnvelopData(message);
				decdata = env.decrypt();
				KDF kdf = new KDF();
				// The key is derived from the envelope's secret key and its content info. The
				// result replaces any key info already in the session, and getSession() creates a
				// session if none exists.
				kdf.setBaseKey(env.secretkey, env.getContentInfo());
				getSession().setAttribute("GPKISession", kdf.getGPKIKeyInfo());
			}
			else
			{
				// getSession(false) never creates a session, so an encrypted-data request that has
				// no earlier envelope fails here.
				HttpSession session = getSession(false);
				GPKIKeyInfo keyinfo = (session == null) ? null : (GPKIKeyInfo) session.getAttribute("GPKISession");
				if (keyinfo == null)
					throw new GPKISecureWEBException("GPKISession does not exist!");
				EncryptedData encdata = new EncryptedData(message);
				encdata.setKey(keyinfo.getAlgo(), keyinfo.getClientKey(), keyinfo.getClientIV());
				decdata = encdata.decrypt();
			}

			// Example: "a=1&b" gives a="1" and b="". Names and values are URL-decoded separately,
			// and a repeated name keeps its last value.
			StringTokenizer st = new StringTokenizer(new String(decdata, "UTF-8"), "&");
			while (st.hasMoreTokens())
			{
				String param = st.nextToken();
				int index = param.indexOf("=");
				if (index < 0)
					params.put(URLDecoder.decode(param, "UTF-8"), "");
				else
					params.put(URLDecoder.decode(param.substring(0, index), "UTF-8"),
						URLDecoder.decode(param.substring(index + 1), "UTF-8"));
			}
			Logger.debug.println(this, "[" + Thread.currentThread().getName() + "] 복호화된 파라메타 : " + params.keySet());
		}
		catch (UnsupportedEncodingException e)
		{
			throw new GPKISecureWEBException(e);
		}
	}

	public String getParameter(String name)
	{
		// A decrypted value wins. A name that is absent from the decrypted parameters falls back
		// to the wrapped request.
		String value = (String) params.get(name);
		if (value != null)
			return value;
		return super.getParameter(name);
	}

	/**
	 * 복호화된 파라메타가 있으면 그 이름들을 반환한다.
	 */
	public Enumeration getParameterNames()
	{
		// Once decrypted parameters exist, only their names are listed and the wrapped request's
		// names are hidden.
		if (params.isEmpty())
			return super.getParameterNames();
		return params.keys();
	}
}
