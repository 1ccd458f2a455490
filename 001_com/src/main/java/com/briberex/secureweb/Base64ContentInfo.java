/*
 * Parses and builds a Base64 envelope held in a tagged string. The constructor strips a fixed
 * start tag and end tag and Base64-decodes the body. It then splits the result into a 7-byte
 * header (major, minor, content type and a 4-byte length) and the content bytes that follow, which
 * subclasses decrypt. makeBase64ContentInfo does the reverse, putting the same header in front of
 * a payload and Base64-encoding it, and Base64SrciptEncrypt wraps a result in a script block.
 * checkMessageDigest is the shared integrity step: a payload ends with a 32-byte SHA-256 digest,
 * which is recomputed and compared.
 */
package com.briberex.secureweb;

import com.brisato.jdf.Configuration;
import com.brisato.jdf.Logger;
import com.brisato.jdf.Utility;
import com.briberex.gpkiapi.crypto.MessageDigest;
import com.briberex.gpkiapi.util.Base64;
import com.briberex.gpkiapi.util.Dump;
import com.briberex.util.GPKIUtil;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Base64ContentInfo는 base64로 디코딩된 ContentInfo형태를 구성한다.
 *
 */

public class Base64ContentInfo implements GPKISecureWEBDefine
{
	// SHA256_LENGTH 만큼 데이터의 마지막에 SHA256 해쉬값을 포함하고
	// 데이터를 받았을 때 해쉬값을 다시 계산하여 문서무결성을 체크한다.
	protected static int SHA256_LENGTH = 32;
	
	/**
	 * The header bytes come from decoded positions 0, 1 and 2, and makeBase64ContentInfo writes
	 * them back through the getters; they stay 0 after the no-argument constructor.
	 */
	protected byte major;
	protected byte minor;
	protected byte content_type;
	/**
	 * This is header bytes 3 to 6 as converted by Utility.ntoh. It is only logged and never limits
	 * how many bytes go into contentInfo.
	 */
	protected int length;
	/**
	 * After parsing, this holds every decoded byte from offset 7 onward. After
	 * makeBase64ContentInfo it holds the whole record, header included.
	 */
	protected byte[] contentInfo;

	public Base64ContentInfo()
	{
	}
	/**
	 * DATA를 서명, 암호화한 후 생성된 Base64디코딩된 데이터에서 
	 * Major, Minor, content_type, contentInfo를 가지고 오는 Base64ContentInfo parser
	 */
	public Base64ContentInfo(String TAG_Base64InfoStr)throws GPKISecureWEBException
	{  
		try 
		{
			Logger.debug.println(this, "[" + Thread.currentThread().getName() + "] QUERY_STRING  " +TAG_Base64InfoStr);
			// Null or empty input is rejected before any substring arithmetic. The catch below
			// logs this exception and wraps it again.
			if(TAG_Base64InfoStr==null || TAG_Base64InfoStr.equals("")) 
			{
				Logger.err.println(this,"[" + Thread.currentThread().getName()+ "] " + "암호화 데이터가 존재하지 않습니다.");
				throw new GPKISecureWEBException("EncryptedData is Not Exist!");
			}
			int startIndex = 0;
			int endIndex = 0;
			int base64InfoStrlen = TAG_Base64InfoStr.length();		
			
			new Configuration();

				// 시작 태그(<gpki:ENCRYPTED DATA>)와 끝 태그(</gpki:ENCRYPTED DATA>)의 길이
				int startTag = 21;
				int endTag = 22;
			
			startIndex = startTag;
			endIndex = base64InfoStrlen - endTag;
			//substring은 0부터 8까지 가져와서 8은 포함안시킨다.
			String Base64InfoStr = TAG_Base64InfoStr.substring(startIndex, endIndex);
			byte[] decodeBase64 = new Base64().decode(Base64InfoStr);
			Logger.debug.println(this,"[" + Thread.currentThread().getName()+ "] " + "Base64로 디코드한 데이터 "+ Dump.toHexString(decodeBase64, 0, decodeBase64.length)); 
			// Eight bytes is the 7-byte header plus at least one content byte, so contentInfo is
			// never empty. For example, 40 decoded bytes give 33 content bytes.
			if(decodeBase64.length < 8){
				throw new GPKISecureWEBException("Header size error : Header size is so short!");
			}
			major = decodeBase64[0]; //0
			minor = decodeBase64[1]; //1
			content_type = decodeBase64[2];//2
			Logger.debug.println(this,"[" + Thread.currentThread().getName()+ "] " + "받았을때의 major : "+ major);
			Logger.debug.println(this,"[" + Thread.currentThread().getName()+ "] " + "받았을때의 minor : "+ minor);
			Logger.debug.println(this,"[" + Thread.currentThread().getName()+ "] " + "받았을때의 content_type : "+ content_type);
			//length
			byte[] len = new byte [4];
			System.arraycopy(decodeBase64, 3, len, 0, 4);//3,4,5,6 
			length = Utility.ntoh(len);
			//contentInfo 
			contentInfo = new byte[decodeBase64.length-7];
			System.arraycopy(decodeBase64, 7, contentInfo, 0, decodeBase64.length-7);
			Logger.debug.println(this,"[" + Thread.currentThread().getName()+ "] " + "contentInfo : " + GPKIUtil.toHexString(contentInfo, 0, contentInfo.length));
		}
		catch (Exception e) {
			Logger.err.println(
				this, Utility.getStackTrace(e));
			throw new GPKISecureWEBException(e);
		}
	}

	/**
	 * Base64Info 생성 메소드
	 */
	
	public String makeBase64ContentInfo(byte major,byte minor,byte content_type,byte[] tobeBase64Info)throws GPKISecureWEBException
	{
		// 전달받은 값 대신 현재 객체의 값을 사용한다.
		major = getMajor();
		minor = getMinor();
		content_type = getContentType();
		// The length field counts only the payload. A 48-byte payload gets htonl(48), and the
		// record becomes 7 + 48 = 55 bytes before Base64.
		byte[] len = Utility.htonl(tobeBase64Info.length);
		Logger.debug.println(this,"[" + Thread.currentThread().getName()+ "] " + "보낼때 major : "+ this.major);
		Logger.debug.println(this,"[" + Thread.currentThread().getName()+ "] " + "보낼때 minor : "+ this.minor);
		Logger.debug.println(this,"[" + Thread.currentThread().getName()+ "] " + "보낼때 content_type : "+ this.content_type);
		String base64ContentInfo = null;
		try {
			// The nested concat yields major, minor, content_type, the four length bytes and then
			// the payload, the layout the parsing constructor reads. The result overwrites
			// contentInfo.
			contentInfo = Utility.concat(new byte[] {major}, Utility.concat(new byte[] {minor},Utility.concat(new byte[] {content_type}, Utility.concat(len, tobeBase64Info))));
			base64ContentInfo = new Base64().encode(contentInfo);
			
			Logger.debug.println(this,"[" + Thread.currentThread().getName()+ "] " + "major : "+new byte[] {major});
			Logger.debug.println(this,"[" + Thread.currentThread().getName()+ "] " + "minor : "+new byte[] {minor});
			Logger.debug.println(this,"[" + Thread.currentThread().getName()+ "] " + "content_type : "+new byte[] {content_type});
			Logger.debug.println(this,"[" + Thread.currentThread().getName()+ "] " + "len : "+len);
			Logger.debug.println(this,"[" + Thread.currentThread().getName()+ "] " + "tobeBase64Info : "+tobeBase64Info);
			Logger.debug.println(this,"[" + Thread.currentThread().getName()+ "] " + "base64ContentInfo = "+base64ContentInfo);
		} catch (Exception e) {
			Logger.err.println(
				this, Utility.getStackTrace(e));
				throw new GPKISecureWEBException(e);		
		}
		
		return base64ContentInfo;
	}
	
	/**
	 * script 생성 메소드
	 */
	public static String Base64SrciptEncrypt(String raw) throws GPKISecureWEBException{
		
		// Each piece becomes one quoted JavaScript literal, and the literals are joined with +. A
		// null or empty raw gives a single empty piece, so the script assigns data = ''.
		String[] rawArr  = splitByByte(raw, 80);
		StringBuffer buf = null;
		
		try {
			buf = new StringBuffer();
			
			buf.append("<script language ='javaScript'>\n");
			buf.append("var data = '';\n");
			buf.append("data = '").append(rawArr[0]).append("'");
			for(int i=1; i<rawArr.length; i++){
				buf.append("\n     + '").append(rawArr[i]).append("'");
			}
			buf.append(";\n");
			// The generated page passes the assembled string to a Decrypt function in page scope
			// and writes the return value into the document.
			buf.append("document.write(Decrypt(data));\n");
			buf.append("</script>\n");
		} catch (Exception e) {
			throw new GPKISecureWEBException(e);
		}
		
		return buf.toString();
	}

	private static String[] splitByByte(String raw, int aLineLength) {
		if(raw == null || raw.length() == 0) {
			return new String[]{""};
		}
		
		int strLength = raw.length();
		ArrayList al = new ArrayList();
		int index = 0;
		
		// The loop takes full 80-character pieces while more text follows. A 200-character input
		// gives 0-80 and 80-160, and the tail 160-200 is appended after the loop. A 160-character
		// input stops at index 80, so its tail is the full piece 80-160.
		for(index=0; index+aLineLength < strLength; index+=aLineLength) {
			al.add(raw.substring(index, index+aLineLength));
		}
		
		//남은 마지막 조각을 추가한다.
		if((index+1)%aLineLength > 0)
			al.add(raw.substring(index));
		
		return (String[]) al.toArray(new String[0]);
	}

	public byte getContentType()
	{
		return content_type;
	}
	
	public byte[] getContentInfo()
	{
		return contentInfo;
	}
	
	public byte getMajor()
	{
		return major;
	}
	
	public byte getMinor()
	{
		return minor;
	}


	
	/**
	 * The last 32 bytes are the expected SHA-256, and the digest is recomputed over everything
	 * before them. For a 100-byte input, bytes 0 to 67 are hashed, compared with bytes 68 to 99
	 * and returned. Input needs at least 33 bytes, and a mismatch throws with both digests in hex.
	 */
	public byte[] checkMessageDigest(byte[] tobeHashed_data) throws GPKISecureWEBException
	{
		byte[] decdata = new byte[tobeHashed_data.length - SHA256_LENGTH];
		byte[] hash = new byte[SHA256_LENGTH];
		try
		{
			Logger.debug.println(this, "[" + Thread.currentThread().getName()+ "] " + "checkMessageDigest length : " + this.length);
			Logger.debug.println(this, "[" + Thread.currentThread().getName()+ "] " + "checkMessageDigest tobeHashed_data : " + tobeHashed_data.length);
			
			if (tobeHashed_data.length < SHA256_LENGTH + 1)
				throw new GPKISecureWEBException("EncryptedData size is so short!");
			
			int content_length = tobeHashed_data.length - SHA256_LENGTH;
			
			System.arraycopy(tobeHashed_data, 0, decdata, 0, content_length);
			System.arraycopy(tobeHashed_data, content_length, hash, 0, SHA256_LENGTH);
			
			MessageDigest sha256 = MessageDigest.getInstance("SHA256");
			byte[] myHash = sha256.digest(decdata);
			
			if(!Arrays.equals(myHash, hash)){
				throw new GPKISecureWEBException ("EncryptData Integrity Error"
													+ "hash = " + Dump.toHexString(hash, 0, hash.length) + ", "
													+ "myHash = " + Dump.toHexString(myHash, 0, myHash.length));
			}
			
			return decdata;

		} catch (Exception e)
		{
			Logger.err.println(this, GPKIUtil.getStackTrace(e));
			throw new GPKISecureWEBException(e);
		}
	}
}
