/*
 * Derives client and server keys from a secret key and an envelope byte array. setBaseKey must run
 * first: it joins the secret key's key and IV bytes into master_secret and hashes the envelope
 * with SHA-256 into client_message. getGPKIKeyInfo then builds a 128-byte key block from those two
 * values and cuts it into client and server keys and IVs for the configured cipher. It caches the
 * result on the instance, so later setBaseKey calls do not change what it returns.
 */
package com.briberex.secureweb;

import com.brisato.jdf.Logger;
import com.brisato.jdf.Utility;
import com.briberex.gpkiapi.crypto.MessageDigest;
import com.briberex.gpkiapi.crypto.SecretKey;
import com.briberex.gpkiapi.util.Dump;
import com.briberex.util.GPKIUtil;

public class KDF {

	/**
	 * Key bytes followed by IV bytes; a 16-byte key and a 16-byte IV give 32 bytes.
	 */
	private byte[] master_secret;
	/**
	 * SHA-256 of the envelope, so 32 bytes.
	 */
	private byte[] client_message;
	/**
	 * Concatenated 32-byte digest blocks, 128 bytes after getGPKIKeyInfo.
	 */
	private byte[] keyblock;
	private GPKIKeyInfo keyinfo;
	
	public KDF(){
		
	}

	/**
	 * Overwrites master_secret and client_message. A null envelope fails in the debug dump and is
	 * wrapped.
	 */
	public void setBaseKey(SecretKey master_key, byte[] envelopData) throws GPKISecureWEBException {
		try {
			byte[] key = master_key.getKey();
			Logger.debug.println(this, "[" + Thread.currentThread().getName() + "] KDF key length : " + key.length);
			
			byte[] iv = master_key.getIv();
			Logger.debug.println(this, "[" + Thread.currentThread().getName() + "] KDF iv length : " + iv.length);

			master_secret = new byte[key.length+iv.length];
			System.arraycopy(key,0,master_secret,0,key.length);
			System.arraycopy(iv,0,master_secret,key.length,iv.length);
			Logger.debug.println(this, "[" + Thread.currentThread().getName() + "] KDF master_secret length : " + master_secret.length);
			
			Logger.debug.println(this, "[" + Thread.currentThread().getName() + "] KDF client_message_before : " +  Dump.toHexString(envelopData,0,envelopData.length));
			client_message = MessageDigest.getInstance("SHA256").digest(envelopData);
			Logger.debug.println(this, "[" + Thread.currentThread().getName() + "] client_message : " +  Dump.toHexString(client_message,0,client_message.length));
			
		} catch (Exception e) {
			Logger.err.println(this, GPKIUtil.getStackTrace(e));
			throw new GPKISecureWEBException(e);
		}
	}
	
	/*
	 * Key 생성을 위한 키블럭을 생성한다.
	 * 
	 * @param block_size int 블럭 사이즈
	 */
	private void generateKeyBlock(int block_size) throws GPKISecureWEBException {
		try {
			MessageDigest sha1 = MessageDigest.getInstance("SHA1");
			MessageDigest sha256 = MessageDigest.getInstance("SHA256");
			String[] labels = {"A","BB","CCC","DDDD"};
			byte[] block = null;
			// Each pass adds one 32-byte SHA-256 block, so 128 gives four passes using labels A to
			// DDDD. A size above 128 runs past the four labels, and a remainder below 32 is
			// dropped.
			int loop = block_size / 32;
			for(int i = 0 ; i < loop; i++) {
				// block = SHA256(SHA256(master_secret || SHA1(label || master_secret ||
				// client_message))); the label changes per pass so each block differs.
				block = sha256.digest(sha256.digest(Utility.concat(master_secret,sha1.digest(Utility.concat(labels[i].getBytes(),Utility.concat(master_secret,client_message))))));
				// The first block replaces any earlier keyblock rather than appending to it.
				if(i == 0){
					keyblock = block;
				}else{
					keyblock = Utility.concat(keyblock,block);
				}
			}
		
			Logger.debug.println(this, "[" + Thread.currentThread().getName() + "] keyblock length : " + keyblock.length);
			
		} catch (Exception e) {
			throw new GPKISecureWEBException(e);
		}	
	}
	
	/*
	 * Key 생성을 위한 키블럭을 생성하여 GPKIKeyInfo를 반환한다.
	 */
	public GPKIKeyInfo getGPKIKeyInfo() throws GPKISecureWEBException {
		try {
			// Returns the cached value even if setBaseKey has been called again since.
			if(keyinfo != null) {
				return keyinfo;
			}
			// 128 bytes covers the 64 bytes the CBC ciphers take; bytes 64 to 127 are never read.
			generateKeyBlock(128);
			keyinfo = new GPKIKeyInfo();
			keyblock2GPKIKeyInfo(keyinfo, GPKISecureWEBConfig.getAlgo());
		} catch (Exception e) {
			throw new GPKISecureWEBException(e);
		}
		return keyinfo;
	}
	
	/*
	 * 키블럭을 클라이언트/서버 키와 IV로 나누어 GPKIKeyInfo에 설정한다.
	 * 
	 * @param keyinfo 키와 IV를 설정할 GPKIKeyInfo
	 * @param algo 알고리즘
	 */
	private void keyblock2GPKIKeyInfo(GPKIKeyInfo keyinfo, String algo) throws GPKISecureWEBException {
		try {
			byte[] ckey = null;
			byte[] civ = null;
			byte[] skey = null;
			byte[] siv = null;
			Logger.debug.println(this, "[" + Thread.currentThread().getName() + "] config에 세팅되어 있는  algo = " + algo);
			// Exact, case-sensitive match. Each of these ciphers takes 16-byte pieces in order:
			// bytes 0-15 client key, 16-31 client IV, 32-47 server key, 48-63 server IV.
			if (algo.equals("NEAT/CBC") || algo.equals("SEED/CBC") || algo.equals("ARIA/CBC")) {
				ckey = new byte[16];
				civ = new byte[16];
				skey = new byte[16];
				siv = new byte[16];
				System.arraycopy(keyblock, 0, ckey, 0, ckey.length);
				System.arraycopy(keyblock, ckey.length, civ, 0, civ.length);
				keyinfo.setClientKey(ckey);
				keyinfo.setClientIV(civ);
				Logger.debug.println(this, "[" + Thread.currentThread().getName() + "] KDF keyinfo.getClientKey() length : " + keyinfo.getClientKey().length);
				Logger.debug.println(this, "[" + Thread.currentThread().getName() + "] KDF keyinfo.getClientIV() length : " + keyinfo.getClientIV().length);
				System.arraycopy(keyblock, ckey.length+civ.length, skey, 0, skey.length);
				System.arraycopy(keyblock, ckey.length+civ.length+skey.length, siv, 0, siv.length);
				keyinfo.setServerKey(skey);
				keyinfo.setServerIV(siv);
				keyinfo.setAlgo(algo);
				Logger.debug.println(this, "[" + Thread.currentThread().getName() + "] KDF keyinfo.getServerKey() length : " + keyinfo.getServerKey().length);
				Logger.debug.println(this, "[" + Thread.currentThread().getName() + "] KDF keyinfo.getServerIV() length : " + keyinfo.getServerIV().length);
			}else{
				// Thrown inside the try, so the outer catch wraps this message in a second
				// GPKISecureWEBException.
				throw new GPKISecureWEBException("Not Supported Algorithm"
					+ " - " + GPKISecureWEBConfig.getGPKIAPIConfFilePath()
					+ "GPKISecureWeb.properties file in algo"
					+ " ::: " + "algo : " + algo);
			}		
		} catch (Exception e) {
			throw new GPKISecureWEBException(e);
		}
	}
		
}
