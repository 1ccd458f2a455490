/*
 * Parses a length-prefixed byte layout into two fields: a 2-byte length and that many private key
 * random bytes, then a 4-byte length and that many signed data bytes. Both lengths are decoded
 * with Utility.ntoh. Any parsing failure is logged and rethrown wrapped.
 */
package com.briberex.secureweb;

import com.brisato.jdf.Logger;
import com.brisato.jdf.Utility;
import com.briberex.util.GPKIUtil;

public class SignContentInfo {

	/**
	 * Empty, not null, when priLen is zero; null only after the no-argument constructor.
	 */
	protected byte[] privatekey_random;
	protected byte[] signData;
	protected int priLen;
	protected int signDataLen;
	
	/**
	 * Leaves both arrays null and both lengths zero.
	 */
	public SignContentInfo() throws GPKISecureWEBException {
	}
	
	/*
	 * 서명정보 객체의 생성자, 서명정보 content 바이트배열을 이용해 서명정보 객체를 생성한다.
	 * 
	 * @param oSignData content(서명정보) 바이트배열
	 */	
	public SignContentInfo(byte[] oSignData) throws GPKISecureWEBException {
		try {
			Logger.debug.println(this, "[" + Thread.currentThread().getName() + "] 파라메타로 받은 데이터 길이 = " + oSignData.length);

			/*
			 * privatekey_random의 길이를 결정하기 위해 oSignData내 priLen값을 저장할 임시 바이트배열
			 */
			byte[] plen = new byte[2];
			System.arraycopy(oSignData, 0, plen, 0, 2);
			priLen = Utility.ntoh(plen);
			Logger.debug.println(this, "[" + Thread.currentThread().getName() + "] privatekey_random의 길이 = " + priLen);

			/*
			 * privatekey_random정보를 저장할 임시 바이트배열
			 */
			if (priLen > 0) {
				// With priLen 3, the random bytes sit at 2-4, the 4-byte length at 5-8 and the
				// data from 9, which is 6 + priLen. A priLen reaching past the array makes
				// arraycopy throw, and the catch wraps that.
				byte[] prlen = new byte[priLen];
				System.arraycopy(oSignData, 2, prlen, 0, priLen);
				privatekey_random = prlen;
			} else {
				privatekey_random = "".getBytes();
			}
			
			/*
			 * signData의 길이를 결정하기 위해 oSignData내 signDataLen값을 저장할 임시 바이트배열
			 */
			byte[] slen = new byte[4];
			System.arraycopy(oSignData, 2 + priLen, slen, 0, 4);
			signDataLen = Utility.ntoh(slen);
			Logger.debug.println(this, "[" + Thread.currentThread().getName() + "] signData의 길이 = " + signDataLen);

			/*
			 * signData정보를 저장할 임시 바이트배열
			 */
			if (signDataLen < 0 || signDataLen > oSignData.length - 6 - priLen) {
				throw new GPKISecureWEBException("signData의 길이가 올바르지 않습니다. (" + signDataLen + ")");
			}
			byte[] sdLen = new byte[signDataLen];
			System.arraycopy(oSignData, 6 + priLen, sdLen, 0, signDataLen);
			signData = sdLen;
			Logger.debug.println(this, "[" + Thread.currentThread().getName() + "] signData의 값 길이 = " + signData.length);
		} catch (Exception e) {
			Logger.err.println(this, GPKIUtil.getStackTrace(e));
			throw new GPKISecureWEBException(e);
		}
	}
	
	/**
	 * Returns the stored array itself, so a caller's changes show up here.
	 */
	public byte[] getSignData() {
		return signData;
	}
	
	public byte[] getPrivatekeyRandom() {
		return privatekey_random;
	}
}
