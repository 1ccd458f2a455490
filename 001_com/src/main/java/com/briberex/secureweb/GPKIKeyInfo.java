package com.briberex.secureweb;

import com.brisato.jdf.Logger;
import com.briberex.gpkiapi.cert.X509Certificate;
import com.briberex.util.GPKIUtil;

import java.io.Serializable;

/**
 * Holds one session's parameters: the cipher algorithm, a challenge string, an authentication
 * flag, the signer certificate, and a write key and IV each for client and server. Every setter
 * except setAuthType throws GPKISecureWEBException on null and logs what it stored. Byte arrays
 * and the certificate are kept by reference, so changing a passed array afterwards changes what
 * this object returns.
 */
public class GPKIKeyInfo implements Serializable
{
	/**
	 * A fixed serialVersionUID keeps serialized instances readable after recompiling, as long as
	 * the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * The strings start empty and the flag starts false. Keys, IVs and the certificate stay null
	 * until their setters run, so the matching getters can return null before setup.
	 */
	private String algo = "";
	private String challenge = "";
	private boolean authType =false;
	private X509Certificate signerCert;
	private byte[] client_write_key;
	private byte[] client_write_iv;
	private byte[] server_write_key;
	private byte[] server_write_iv;

	public String getChallenge()
	{
		return challenge;
	}

	public byte[] getClientKey()
	{
		return client_write_key;
	}

	public byte[] getClientIV()
	{
		return client_write_iv;
	}

	public byte[] getServerKey()
	{
		return server_write_key;
	}

	public byte[] getServerIV()
	{
		return server_write_iv;
	}

	public String getAlgo()
	{
		return algo;
	}
	
	public boolean getAuthType(){
		return authType;
	}

	public X509Certificate getSignerCert()
	{
		return signerCert;
	}

	/**
	 * A null key throws and leaves any earlier value in place. Only the key length is logged, not
	 * its bytes.
	 */
	public void setClientKey(byte[] Key) throws GPKISecureWEBException
	{
		if (Key != null)
		{
			client_write_key = Key;
			Logger.debug.println(this, "[" + Thread.currentThread().getName()+ "] " + "GPKIKeyInfo에 세팅되는 client_write_key length : "+ Key.length);
		}
		else
		{
			throw new GPKISecureWEBException("Key value is not null!");
		}
	}
	
	/**
	 * The IV is logged in full as hex, unlike the key setters, which log only the length.
	 */
	public void setClientIV(byte[] IV) throws GPKISecureWEBException
	{
		if (IV != null)
		{
			client_write_iv = IV;
			Logger.debug.println(this, "[" + Thread.currentThread().getName()+ "] " + "GPKIKeyInfo에 세팅되는 client_write_iv : "+ GPKIUtil.toHexString(IV, 0, IV.length));
		}
		else
		{
			throw new GPKISecureWEBException("IV value is not null!");
		}
	}
	
	public void setServerKey(byte[] Key) throws GPKISecureWEBException
	{
		if (Key != null){
			server_write_key = Key;
			Logger.debug.println(this, "[" + Thread.currentThread().getName()+ "] " + "GPKIKeyInfo에 세팅되는 server_write_key length : "+ Key.length);
		}
		else
		{
			throw new GPKISecureWEBException("Key value is not null!");
		}
	}
	
	public void setServerIV(byte[] IV) throws GPKISecureWEBException
	{
		if (IV != null)
		{
			server_write_iv = IV;
			Logger.debug.println(this, "[" + Thread.currentThread().getName()+ "] " + "GPKIKeyInfo에 세팅되는 server_write_iv : "+ GPKIUtil.toHexString(IV, 0, IV.length));
		}
		else
		{
			throw new GPKISecureWEBException("IV value is not null!");
		}
	}
	
	public void setAlgo(String algo) throws GPKISecureWEBException
	{
		if (algo != null)
		{
			this.algo = algo;
			Logger.debug.println(this, "[" + Thread.currentThread().getName()+ "] " + "GPKIKeyInfo에 세팅되는 알고리즘 : "+ algo);
		}
		else
		{
			throw new GPKISecureWEBException("algo value is not null!");
		}
	}

	public void setChallenge(String challenge) throws GPKISecureWEBException
	{
		if (challenge != null)
		{
			this.challenge = challenge;
			Logger.debug.println(this, "[" + Thread.currentThread().getName()+ "] " + "GPKIKeyInfo에 세팅되는 challenge : "+ challenge);
		} 
		else
		{
			throw new GPKISecureWEBException("challenge value is not null!");
		}
	}
	
	/**
	 * Unlike the other setters, this one accepts any value and cannot fail.
	 */
	public void setAuthType(boolean authType){
		this.authType = authType;
		Logger.debug.println(this, "[" + Thread.currentThread().getName()+ "] " + "GPKIKeyInfo에 세팅되는 authType : "+ authType);
	}
	public void setSignerCert(X509Certificate signerCert) throws GPKISecureWEBException
	{
		if (signerCert != null)
		{
			this.signerCert = signerCert;
			// getCert is called twice here only to build the hex dump for the log; the stored
			// value is the certificate object passed in.
			Logger.debug.println(this, "[" + Thread.currentThread().getName()+ "] " + "GPKIKeyInfo에 세팅되는 signerCert : "+ GPKIUtil.toHexString(signerCert.getCert(), 0, signerCert.getCert().length));
			
		} else
		{
			throw new GPKISecureWEBException("signerCert value is not null!");
		}
	}
}
