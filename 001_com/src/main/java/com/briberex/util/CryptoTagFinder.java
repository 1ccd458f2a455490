/*
 * Splits a string into plain pieces and encrypted pieces: text between the configured start and
 * end tags is encrypted with the server key from a GPKIKeyInfo, and everything else is kept as it
 * is. The tags are read from the configuration once per construction, and a missing key throws
 * IllegalArgumentException from Config.
 */
package com.briberex.util;

import com.brisato.jdf.Config;
import com.brisato.jdf.Configuration;
import com.brisato.jdf.ConfigurationException;
import com.briberex.secureweb.EncryptedData;
import com.briberex.secureweb.GPKIKeyInfo;
import com.briberex.secureweb.GPKISecureWEBException;

import java.util.ArrayList;
import java.util.List;

/**
 * 문자열을 암호화 태그 밖의 평문과, 태그 안을 서버 키로 암호화한 스크립트로 나눈다.
 */
public class CryptoTagFinder
{
	private GPKIKeyInfo keyinfo;
	private String startTag;
	private String endTag;

	public CryptoTagFinder(GPKIKeyInfo keyinfo) throws ConfigurationException
	{
		this.keyinfo = keyinfo;
		Config conf = new Configuration();
		startTag = conf.getString("GPKISecureWeb.CryptoTag.Start");
		endTag = conf.getString("GPKISecureWeb.CryptoTag.End");
	}

	/**
	 * 평문과 암호화된 조각을 순서대로 반환한다. 끝 태그가 없는 시작 태그는 평문으로 남는다.
	 */
	public List getDelimStringForEncrypt(String str) throws GPKISecureWEBException
	{
		List ret = new ArrayList();
		int from = 0;
		int start;
		int end;
		// The end tag is searched only after the start tag, so the two cannot overlap. Example
		// with tags "<e>" and "</e>": "a<e>b</e>c" gives "a", encrypt("b"), "c". Each loop adds
		// two items and the tail adds one, so the list size is odd and the list ends with plain
		// text.
		while ((start = str.indexOf(startTag, from)) > -1
			&& (end = str.indexOf(endTag, start + startTag.length())) > -1)
		{
			ret.add(str.substring(from, start));
			// Each encrypted piece gets a fresh EncryptedData, and its key is set before encrypt
			// is called.
			EncryptedData encdata = new EncryptedData();
			encdata.setKey(keyinfo.getAlgo(), keyinfo.getServerKey(), keyinfo.getServerIV());
			ret.add(encdata.encrypt(str.substring(start + startTag.length(), end)));
			from = end + endTag.length();
		}
		ret.add(str.substring(from));
		return ret;
	}
}
