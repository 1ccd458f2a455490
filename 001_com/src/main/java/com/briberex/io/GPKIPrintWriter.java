/*
 * Passes each string through a CryptoTagFinder, which splits it into plain and to-be-encrypted
 * pieces, and writes the pieces in order to the wrapped writer. Every constructor builds the
 * finder once in init. The String and char-range write overrides and println all route through
 * print.
 */
package com.briberex.io;

import com.brisato.jdf.ConfigurationException;
import com.brisato.jdf.Logger;
import com.brisato.jdf.Utility;
import com.briberex.secureweb.GPKIKeyInfo;
import com.briberex.util.CryptoTagFinder;
import com.briberex.util.GPKIUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class GPKIPrintWriter extends PrintWriter {

	/**
	 * Only the Writer-and-key-info constructor sets this, so the other constructors build the
	 * finder with it null.
	 */
	GPKIKeyInfo keyinfo;
	private CryptoTagFinder finder;
	private HttpServletRequest req = null;

	public GPKIPrintWriter(Writer out, GPKIKeyInfo keyinfo) throws IOException {
		super(out);
		this.keyinfo = keyinfo;
		init();
	}

	public GPKIPrintWriter(OutputStream out, boolean autoFlush)
			throws IOException {
		super(out, autoFlush);
		init();
	}

	public GPKIPrintWriter(OutputStream out) throws IOException {
		super(out);
		init();
	}

	public GPKIPrintWriter(Writer out) throws IOException {
		super(out);
		init();
	}

	public GPKIPrintWriter(Writer out, boolean autoFlush) throws IOException {
		super(out, autoFlush);
		init();
	}

	private boolean isFinding = false;

	/**
	 * The null check keeps an existing finder; a ConfigurationException is logged and rethrown as
	 * an IOException carrying only its message, which is how the constructors report it.
	 */
	private void init() throws IOException {
		try {
                        if(finder == null){
                            Logger.debug.println(this,"[" + Thread.currentThread().getName()+"] GPKIPrintWriter keyinfo = " + keyinfo);

                            finder = new CryptoTagFinder(keyinfo);
                        }
		} catch (ConfigurationException e) {
			Logger.err.println(this, Utility.getStackTrace(e));
			throw new IOException(e.getMessage());
		}
	}


	/**
	 * Pieces go straight to the wrapped writer out, not to this object's write methods, which
	 * would call print again. Any exception from the finder or the writer is logged and not
	 * rethrown, so the caller sees no failure.
	 */
	public void print(String str) {

		List ret=null;

		try {
				// 암호화 전 평문은 로그에 남기지 않고 길이만 남긴다.
				Logger.debug.println(this,"[" + Thread.currentThread().getName()+"] 부분암호화 데이터 길이 : " + (str == null ? 0 : str.length()));

				// 평문과 암호화 구간을 나눈 문자열 목록
				ret = finder.getDelimStringForEncrypt(str);

                                    for(int i=0; i < ret.size(); i++) {
					String retString = (String)ret.get(i);

					// 각 조각을 write(char[]) 메소드로 하나씩 전송한다.
					out.write(retString.toCharArray());

                            Logger.debug.println(this,"[" + Thread.currentThread().getName()+"]" +
                                        "GPKIPrintWriter print : "+retString);
                            Logger.debug.println(this,"[" + Thread.currentThread().getName()+"] printerWriter ref= "+out.toString());
                            Logger.debug.println(this,"[" + Thread.currentThread().getName()+"] out.length= "+retString.length());
                                    }
		} catch (Exception ex) {
			try {
				Logger.err.println(this, Utility.getStackTrace(ex));
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The separator comes from PrintWriter's own println, added whenever isFinding is false.
	 */
	public void println(String x) {
		print(x);
		if (!isFinding)
			super.println();
	}

	/**
	 * If flushing fails, the error page text from GPKIUtil.goErrorPage is written before
	 * super.close; a failure of that write is only printed.
	 */
	public void close() {
		try {
			out.flush();
		} catch (IOException ex) {
			try {
				out.write(GPKIUtil.goErrorPage(ex));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		super.close();
	}

	/**
	 * Guards only on a null or empty array, so len 0 on a non-empty array still sends an empty
	 * string to print.
	 */
	public void write(char[] buf, int off, int len) {
		if (buf != null && buf.length > 0) {
                Logger.debug.println(this,"[" + Thread.currentThread().getName()+"]" +
                                        " write 탔음_3");
			print(new String(buf, off, len));
		}
	}

	/**
	 * Null and empty strings are dropped here without calling print.
	 */
	public void write(String s) {
		if (s != null && s.length() > 0) {
                Logger.debug.println(this,"[" + Thread.currentThread().getName()+"]" +
                                        " write 탔음_1");
			print(s);
		}
	}

	public void setHttpServletRequest(HttpServletRequest req){
		this.req = req;
	}

}
