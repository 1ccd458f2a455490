/*
 * Public-key form of the envelope. decrypt picks a decoder by content type and opens the parsed
 * content with the server certificate and private key from GPKISecureWEBConfig. It then either
 * checks the trailing SHA-256 or parses a signed structure. Each handled type stores the recovered
 * session key in the public secretkey field for callers to use afterwards.
 */
package com.briberex.secureweb;

import com.brisato.jdf.Logger;
import com.briberex.gpkiapi.cms.EnvelopedData;
import com.briberex.gpkiapi.cms.WapEnvelopedData;
import com.briberex.gpkiapi.crypto.SecretKey;
import com.briberex.util.GPKIUtil;

public class EnvelopData extends Base64ContentInfo
{
	/**
	 * This is set only by the signed branches of decrypt (types 22, 23, 32 and 33), and
	 * getPrivateKeyRandom reads it.
	 */
	private SignContentInfo signContentInfo ;
	public SecretKey secretkey;
	
	public EnvelopData(String base64contentinto)throws GPKISecureWEBException{
			super(base64contentinto);	 		
	}
	
	
	public byte[] decrypt() throws GPKISecureWEBException{
		byte[] decrypted_data=null;
		byte[] decdata=null;
		
		try
		{
			// Types 21, 22 and 23 use EnvelopedData, which takes the certificate and key in
			// process. Types 31, 32 and 33 use WapEnvelopedData, which needs setMyCert before
			// process. Types 21 and 31 end in checkMessageDigest. Any unlisted type returns null
			// and leaves secretkey unchanged.
			if(content_type == 21){
				EnvelopedData envdata = new EnvelopedData();
				decrypted_data =   
				envdata.process(contentInfo, GPKISecureWEBConfig.getServerCert(),GPKISecureWEBConfig.getPrivateKey());
				
				decdata = checkMessageDigest(decrypted_data);
				Logger.debug.println(this,"[" + Thread.currentThread().getName()+ "] " + "EnvelopData decdata length : "+ decdata.length); 
				//EnvelopedData의 secretkey를 가져온다.
				secretkey = envdata.getSecretKey();
				Logger.debug.println(this,"[" + Thread.currentThread().getName()+ "] " + "EnvelopData secertkey의 알고리즘  : "+ secretkey.getKeyAlg());
			}
			else if(content_type == 31){
				WapEnvelopedData envdata = new WapEnvelopedData();
				envdata.setMyCert(GPKISecureWEBConfig.getServerCert(), GPKISecureWEBConfig.getPrivateKey());
				decrypted_data = 
				envdata.process(contentInfo);
				

				decdata = checkMessageDigest(decrypted_data);
				Logger.debug.println(this,"[" + Thread.currentThread().getName()+ "] " + "EnvelopData decdata length : "+ decdata.length); 
				secretkey = envdata.getSecretKey();
			}
			else if(content_type == 22
			|| content_type == 23
			|| content_type == 32
			|| content_type == 33){
				if(content_type == 32 || content_type == 33){
					WapEnvelopedData envdata = new WapEnvelopedData();
					envdata.setMyCert(GPKISecureWEBConfig.getServerCert(), GPKISecureWEBConfig.getPrivateKey());
					Logger.debug.println(this,"EnvelopData setMyCert 완료");
					decrypted_data = 
						envdata.process(contentInfo);
					Logger.debug.println(this,"ENVELOP_WAPSIGN_DATA decrypted_data length : " + decrypted_data.length);
					secretkey = envdata.getSecretKey();
				}else{
					EnvelopedData envdata = new EnvelopedData();
					decrypted_data = 
						envdata.process(contentInfo, GPKISecureWEBConfig.getServerCert(),GPKISecureWEBConfig.getPrivateKey());
					Logger.debug.println(this,"(LOGIN_)ENVELOP_SIGN_DATA decrypted_data length : "+ decrypted_data.length);
                    secretkey = envdata.getSecretKey();
				}
				// Signed payloads carry no hash suffix here; SignContentInfo parses the whole
				// decrypted buffer and yields the signed content.
				signContentInfo = new SignContentInfo(decrypted_data);
				decdata = signContentInfo.getSignData();
				Logger.debug.println(this,"[" + Thread.currentThread().getName()+ "] " + "EnvelopData process에 넣을 decdata length : " + decdata.length);
                			
			}
			return decdata;
			
		} catch (Exception e){
			Logger.err.println(this, GPKIUtil.getStackTrace(e));
			throw new GPKISecureWEBException(e);
		}
	}
	
	/**
	 * This throws NullPointerException unless decrypt last ran on this object with type 22, 23, 32
	 * or 33, because signContentInfo is otherwise null.
	 */
	public byte[] getPrivateKeyRandom(){
		return signContentInfo.getPrivatekeyRandom();
	}
	
}
