/*
 * Symmetric-key form of the envelope. setKey must run first; it stores the full cipher
 * transformation and builds a SecretKey. After that, decrypt deciphers the parsed content bytes
 * and encrypt produces a tagged, script-wrapped ciphertext. encrypt appends a SHA-256 of the
 * plaintext before enciphering, and decrypt for type 0 checks that suffix, so both directions
 * share one payload format.
 */
package com.briberex.secureweb;

import com.brisato.jdf.Logger;
import com.brisato.jdf.Utility;
import com.briberex.gpkiapi.crypto.Cipher;
import com.briberex.gpkiapi.crypto.MessageDigest;
import com.briberex.gpkiapi.crypto.SecretKey;
import com.briberex.gpkiapi.util.Dump;
import com.briberex.util.GPKIUtil;

public class EncryptedData extends Base64ContentInfo
{
	/**
	 * This holds the full transformation string passed to Cipher.getInstance. It stays null until
	 * setKey runs, and both decrypt and encrypt depend on it.
	 */
	String algo = null;
	SecretKey KeyInfo;
	  
	public EncryptedData()
	{
		super();
	}
	
	public EncryptedData(String base64contentinfo)throws GPKISecureWEBException
	{
		super(base64contentinfo);	
	}
	
	public void setKey(String algo, byte[] Key,	byte[] IV)	throws GPKISecureWEBException
	{
		try
		{
			this.algo = algo;
			// Only the text before the first slash names the key, so "AES/CBC/PKCS5Padding" gives
			// SecretKey "AES" while algo keeps the whole string. A slash at index 0 is not
			// stripped.
			int index = algo.indexOf("/");
			String algorithm = algo;
			Logger.debug.println(this, "[" + Thread.currentThread().getName()+ "] " + "EncryptedData algo : "+ algo);
			Logger.debug.println(this, "[" + Thread.currentThread().getName()+ "] " + "EncryptedData Key length : "+ Key.length);
			Logger.debug.println(this, "[" + Thread.currentThread().getName()+ "] " + "EncryptedData IV : "+ GPKIUtil.toHexString(IV, 0, IV.length));
			if (index > 0)
			{
				algorithm = algo.substring(0, index);// 알고리즘 이름만 얻어오기
			}
			KeyInfo = new SecretKey(algorithm, Key, IV); 
		} catch (Exception e)
		{
			Logger.err.println(this, Utility.getStackTrace(e));
			throw new GPKISecureWEBException(e);
		}
	}
	public byte[] decrypt() throws GPKISecureWEBException
	{
		
		byte[] decrypted_data=null;
		byte[] decdata=null;
		
		try
		{
			Cipher cipher = Cipher.getInstance(algo);
			cipher.init(2, KeyInfo); // 복호화 모드
			decrypted_data = cipher.doFinal(contentInfo);
			Logger.debug.println(this,"[" + Thread.currentThread().getName()+ "] " + "ENCRYPTED_DATA decrypted_data length = " + decrypted_data.length);
			
			// Type 0 payloads end with a SHA-256 of the plaintext, and types 1 and 2 are parsed as
			// SignContentInfo. Any other type leaves decdata null, so null is returned.
			if(content_type == 0)
			{
				decdata = checkMessageDigest(decrypted_data);
				Logger.debug.println(this,"[" + Thread.currentThread().getName()+ "] " + "ENCRYPTED_DATA checkMessageDigest(decrypted_data) length = " + decdata.length);
			}
			else if(content_type == 1 || content_type == 2){
				SignContentInfo signContentInfo = new SignContentInfo(decrypted_data);
				decdata = signContentInfo.getSignData();
				Logger.debug.println(this,"[" + Thread.currentThread().getName()+ "] " + "ENCRYPTED_SIGNDATA decdata length = " + decdata.length);
			}
			return decdata;
		} catch (Exception e)
		{
			throw new GPKISecureWEBException(e);
		}
	}
	public String encrypt(String tobeEncData) throws GPKISecureWEBException
	{
		String encDataWithScript=null;
		StringBuffer encData = new StringBuffer(100);
		Cipher cipher = null;
		
		try
		{	
			
			MessageDigest sha256 = MessageDigest.getInstance("SHA256");
			// The same default-charset getBytes output is both hashed and encrypted, so a receiver
			// must decode with that charset for the text to match.
			byte[] myHash = sha256.digest(tobeEncData.getBytes());
			byte[] bin_tobeEncData = Utility.concat(tobeEncData.getBytes(), myHash);
			
			cipher = Cipher.getInstance(algo);
			cipher.init(1, KeyInfo); // 암호화 모드
			
			byte[] bin_encData = cipher.doFinal(bin_tobeEncData);
            Logger.debug.println(this,"[" + Thread.currentThread().getName()+ "] " + "bin_encData : "+ Dump.toHexString(bin_encData, 0, bin_encData.length));
            Logger.debug.println(this,"[" + Thread.currentThread().getName()+ "] " + "EncryptedData encrypt() major : " + getMajor());
            Logger.debug.println(this,"[" + Thread.currentThread().getName()+ "] " + "EncryptedData encrypt() minor : " + getMinor());
            Logger.debug.println(this,"[" + Thread.currentThread().getName()+ "] " + "EncryptedData encrypt() content_type : " + getContentType());
            // These tags are 21 and 22 characters, the lengths the parsing constructor strips
            // before decoding.
            encData.append("<gpki:ENCRYPTED DATA>");
            // The header bytes come from this object's fields. After the no-argument constructor
            // they are all 0, and decrypt reads 0 as the hash-suffixed type.
            encData.append(this.makeBase64ContentInfo(getMajor(), getMinor(), getContentType(),bin_encData));
            encData.append("</gpki:ENCRYPTED DATA>");

            encDataWithScript = Base64ContentInfo.Base64SrciptEncrypt(encData.toString());
            Logger.debug.println(this,"[" + Thread.currentThread().getName()+ "] " + "클라이언트로 보내주는 스크립트 포함한 데이터 : "+ encDataWithScript);
		    

		} catch (Exception e){
			Logger.err.println(this, Utility.getStackTrace(e));
			throw new GPKISecureWEBException(e);
		} 
		return encDataWithScript;
		} 
	
	/**
	 * Byte->Hex 변환
	 * @param byte[]
	 * @return Hex값
	 */
	public static String byteArrayToHex(byte[] ba){
		// Null or empty input returns null rather than an empty string.
		if(ba == null || ba.length == 0){
			return null;
		}
		
		StringBuffer sb = new StringBuffer(ba.length * 2);
		String hexNumber;
		for (int x = 0; x < ba.length; x++) {
		 // Prefixing "0" and keeping the last two characters gives every byte two lowercase
		 // digits: 0x0A becomes "0a" and 0xFF becomes "ff".
		 hexNumber = "0" + Integer.toHexString(0xff & ba[x]);

		 sb.append(hexNumber.substring(hexNumber.length() - 2));
		}
		return sb.toString();
	}

}
