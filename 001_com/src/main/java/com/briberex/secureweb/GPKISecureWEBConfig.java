/*
 * Reads the web security module's settings from a shared Configuration object and turns them into
 * what callers need: the server's encryption and signing certificates and private keys loaded from
 * disk, the cipher name, policy strings, the challenge flag, the certificate check methods and the
 * trusted root certificates. The getters that read settings use the static conf field, which is
 * only assigned when an instance is built, so getInstance or the constructor must run before any
 * of them. Most getters wrap any failure in GPKISecureWEBException; getVerifyCertMethod catches
 * nothing.
 */
package com.briberex.secureweb;

import com.brisato.jdf.Config;
import com.brisato.jdf.Configuration;
import com.brisato.jdf.ConfigurationException;
import com.brisato.jdf.Logger;
import com.briberex.gpkiapi.cert.X509Certificate;
import com.briberex.gpkiapi.crypto.PrivateKey;
import com.briberex.gpkiapi.storage.Disk;
import com.briberex.util.GPKIUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * 
 * GPKISecureWEB 제품에 대한 환경설정을 담당하는 클래스이다.
 * 
 */
public class GPKISecureWEBConfig {

	/**
	 * Created on the first getInstance call and reused after that, while conf is the field the
	 * static getters actually read.
	 */
	private static GPKISecureWEBConfig gpkiConf = null;
	private static Config conf = null;
	
	/**
	 * Builds the shared instance only when none exists yet; a constructor failure, already a
	 * GPKISecureWEBException, is wrapped once more.
	 */
	public static GPKISecureWEBConfig getInstance() throws GPKISecureWEBException {
		try {
			if(gpkiConf==null) gpkiConf = new GPKISecureWEBConfig();
		}
		catch (Exception e) {
			throw new GPKISecureWEBException(e);
		}
		return gpkiConf;
	}
	
	/**
	 * Every construction, including a direct new call, replaces the static conf with a fresh
	 * Configuration that all static getters read afterwards. A ConfigurationException is logged
	 * with its stack trace before being rethrown wrapped.
	 */
	public GPKISecureWEBConfig() throws GPKISecureWEBException {
		try {
			conf = new Configuration();
		}
		catch (ConfigurationException cfe) {
			Logger.err.println(this, GPKIUtil.getStackTrace(cfe));
			throw new GPKISecureWEBException(cfe);
		}
	}
	
	/**
	 * Loads the certificate from the path under GPKISecureWeb.CertFilePathName; a lookup or read
	 * failure is wrapped.
	 */
	public static X509Certificate getServerCert() throws GPKISecureWEBException{
		X509Certificate cert = null;
		try {
			cert = Disk.readCert(conf.getString("GPKISecureWeb.CertFilePathName"));
		}
		catch (Exception e) {
			throw new GPKISecureWEBException(e);
		}
		return cert;
	}
	
	/**
	 * Passes the file path setting and the password setting together to Disk.readPriKey.
	 */
	public static PrivateKey getPrivateKey() throws GPKISecureWEBException {
		
		try {
			
			PrivateKey prikey = Disk.readPriKey(
				conf.getString("GPKISecureWeb.PrivateKeyFilePathName"),
				conf.getString("GPKISecureWeb.PrivateKeyPasswd")
			);
			return prikey;
		}
		catch (Exception e) {
			throw new GPKISecureWEBException(e);
		}
	}

	/**
	 * Like getServerCert, but the signing certificate is kept under its own setting, apart from
	 * the encryption certificate.
	 */
	public static X509Certificate getServerSignCert() throws GPKISecureWEBException{
		X509Certificate cert = null;
		try {
			cert = Disk.readCert(conf.getString("GPKISecureWeb.SignCertFilePathName"));
		}
		catch (Exception e) {
			throw new GPKISecureWEBException(e);
		}
		return cert;
	}

	/**
	 * Signing counterpart of getPrivateKey, with its own path and password settings.
	 */
	public static PrivateKey getSignPrivateKey() throws GPKISecureWEBException {
		try {
			PrivateKey prikey = Disk.readPriKey(
				conf.getString("GPKISecureWeb.SignPrivateKeyFilePathName"),
				conf.getString("GPKISecureWeb.SignPrivateKeyPasswd")
			);
			return prikey;
		}
		catch (Exception e) {
			throw new GPKISecureWEBException(e);
		}
	}

	/**
	 * Always returns null after logging that the function is not used; it never reads the
	 * configuration.
	 */
	public static X509Certificate getNPKIServerCert() throws GPKISecureWEBException{
		Logger.info.println(GPKISecureWEBConfig.class, "[" + Thread.currentThread().getName() + "] getNPKIServerCert() 함수는 사용되지 않습니다.");
		return null;
	}
	
	/**
	 * Same behaviour as getNPKIServerCert: a log line, then null.
	 */
	public static PrivateKey getNPKIPrivateKey() throws GPKISecureWEBException {
		Logger.info.println(GPKISecureWEBConfig.class, "[" + Thread.currentThread().getName() + "] getNPKIPrivateKey() 함수는 사용되지 않습니다.");
		return null;
	}
	
	/**
	 * Returned as written; KDF accepts only NEAT/CBC, SEED/CBC or ARIA/CBC, matched exactly.
	 */
	public static String getAlgo() throws GPKISecureWEBException {
		try {
			return conf.getString("GPKISecureWeb.crypto.algo");
		}
		catch (Exception e) {
			throw new GPKISecureWEBException(e);
		}
	}
	
	/**
	 * 환경설정 파일에 정의된 GPKI API 설정파일 경로를 반환한다.
	 * 
	 * @return GPKI API 설정파일 경로
	 * @throws GPKISecureWEBException
	 */
	public static String getGPKIAPIConfFilePath() throws GPKISecureWEBException {
		String GPKIConfFilePath = null;
		try {
			GPKIConfFilePath = conf.getString("GPKISecureWeb.gpkiapi.ConfFilePath");
		}
		catch (Exception e) {
			throw new GPKISecureWEBException(e);
		}
		return GPKIConfFilePath;
	}
	
	/**
	 * 환경설정 변수 내 모든 인증정책을 허용하기 위해 설정하는 anyPolicy 값을 반환한다.
	 * 
	 * @return anyPolicy
	 * @throws GPKISecureWEBException
	 */
	public static String getAnyPolicy() throws GPKISecureWEBException {
		String anyPolicy = null;
		try {
			anyPolicy = conf.getString("GPKISecureWeb.AnyPolicy");
		}
		catch (Exception e) {
			throw new GPKISecureWEBException(e);
		}
		return anyPolicy;
	}
	
	/**
	 * 인증서에 유효성검사 작업시 유효한 인증정책으로 추가할 인증정책을 반환한다.
	 * 
	 * @return 인증정책 스트링
	 * @throws GPKISecureWEBException
	 */
	public static String getPolicies() throws GPKISecureWEBException {
		String policies = null;
		try {
			policies = conf.getString("GPKISecureWeb.Policy");
		}
		catch (Exception e) {
			throw new GPKISecureWEBException(e);
		}
		return policies;
	}
	
	/**
	 * 클라이언트 인증시 챌린지 확인여부를 반환한다.
	 * @return 챌린지 확인여부 설정값
	 * @throws GPKISecureWEBException
	 */
	public static String getCheckChallenge() throws GPKISecureWEBException {
		String confChallenge = null;
		try {
			confChallenge = conf.getString("GPKISecureWeb.CheckChallenge");
		}
		catch (Exception e) {
			throw new GPKISecureWEBException(e);
		}
		return confChallenge;
	}
	
	/**
	 * 클라이언트 인증서 검증방법을 반환한다.
	 * 
	 * @return 클라이언트 인증서 검증방법
	 */
	public static String[] getVerifyCertMethod() {
		// Splits the setting on | and upper-cases each trimmed token, keeping only CRL, OCSP, IVS
		// and NONE in written order. For example "crl| ocsp | |foo" yields {"CRL","OCSP"}: the
		// blank token is skipped silently and FOO is logged as a warning. Duplicates are kept, and
		// a value with no valid token gives an empty array.
		List verifyCertMethodList = new ArrayList(3);
		String verifyCertMethod = conf.getString("GPKISecureWeb.VerifyCertMethod");
		StringTokenizer st = new StringTokenizer(verifyCertMethod, "|");
		boolean hasCRL = false;
		while (st.hasMoreTokens()) {
			String tmp = st.nextToken().trim().toUpperCase();
			if (tmp.length() == 0)
				continue;
			if (tmp.equals("CRL") || tmp.equals("OCSP") || tmp.equals("IVS") || tmp.equals("NONE")) {
				verifyCertMethodList.add(tmp);
			} else {
				Logger.warn.println(gpkiConf, "[" + Thread.currentThread().getName() + "] 환경설정 파일 내 인증서 검증항목(GPKISecureWeb.VerifyCertMethod) 내 값이 올바르지 않습니다. (" + tmp + ")");
			}
		}
		String[] verifyCertMethodArray = new String[verifyCertMethodList.size()];
		for (int i = 0; i < verifyCertMethodArray.length; i++)
			verifyCertMethodArray[i] = (String) verifyCertMethodList.get(i);
		return verifyCertMethodArray;
	}
	
	/**
	 * 최상위 신뢰기관 인증서 리스트를 반환한다.
	 * 
	 * @return 최상위 신뢰기관 인증서 리스트
	 * @throws GPKISecureWEBException
	 */
	public static X509Certificate[] getTrustedRootCert() throws GPKISecureWEBException {
		X509Certificate cert[] = null;
		List oCertList = new ArrayList(4);
		try {
			// 등록된 최상위 신뢰기관 인증서의 갯수 확인
			int cnt = 0;
			// The count must be a non-empty positive integer; each of these failures is thrown
			// here and then wrapped again by the outer catch.
			String sCount = conf.getString("GPKISecureWeb.TrustedROOTCACert.count");
			if(sCount.length() == 0) throw new GPKISecureWEBException("환경설정 변수 내 최상위 인증기관 인증서의 갯수(GPKISecureWeb.TrustedROOTCACert.count)의 값이 비어 있습니다.");
			try {
				cnt = Integer.parseInt(sCount);
			} catch (NumberFormatException e) {
				throw new GPKISecureWEBException("환경설정 변수 내 최상위 인증기관 인증서의 갯수(GPKISecureWeb.TrustedROOTCACert.count)의 값이 숫자가 아닙니다.");
			}
			Logger.debug.println(getInstance(), "[" + Thread.currentThread().getName() + "] GPKISecureWeb.TrustedROOTCACert.count = " + cnt);
			// 등록된 인증서 갯수가 0 이하이면 예외 발생
			if(cnt <= 0) {
				Logger.warn.println(getInstance(), "[" + Thread.currentThread().getName() + "] 환경설정 변수 내 최상위 인증기관 인증서의 갯수(GPKISecureWeb.TrustedROOTCACert.count)의 값이 비어 있습니다.");
				throw new GPKISecureWEBException("환경설정 변수 내 최상위 인증기관 인증서의 갯수(GPKISecureWeb.TrustedROOTCACert.count)의 값이 비어 있습니다.");
			}
			// 등록된 최상위 신뢰기관 인증서 read
			int idx = 1; // 등록된 파일 index
			// idx starts at 1 and rises once per pass on every branch, so it always equals i + 1
			// and the keys read are FilePathName.1 through FilePathName.count.
			for (int i = 0; i < cnt; i++) {
				String sFilePath = null; // 등록된 최상위 신뢰기관 인증서 파일 경로
				// 최상위 신뢰기관 인증서 파일 경로 획득
				try {
					sFilePath = conf.getString("GPKISecureWeb.TrustedROOTCACert.FilePathName." + idx); // FilePathName 읽기
				} catch (Exception e) {
					// property 안의 속성이 없는 경우 넘어가도록 하기 위해 catch 문에서 처리
					Logger.warn.println(getInstance(), "[" + Thread.currentThread().getName() + "] GPKISecureWeb.TrustedROOTCACert.FilePathName." + idx + " 항목이 정의되어 있지 않습니다.");
					idx++;
					continue;
				}
				if (sFilePath.length() == 0) {
					// 해당 속성이 있으나 값이 없는 경우 넘어가도록 하기 위해 if문에서 처리
					Logger.warn.println(getInstance(), "[" + Thread.currentThread().getName() + "] GPKISecureWeb.TrustedROOTCACert.FilePathName." + idx + " 의 값이 비어 있습니다.");
					idx++;
					continue;
				}
				// 해당 파일 존재 여부 확인
				File oFile = new File(sFilePath);
				// A missing file is skipped just like a missing or empty setting, so the result
				// can hold fewer certificates than count, even none. With count 3 and
				// FilePathName.2 empty, only files 1 and 3 come back.
				if (!oFile.exists()) {
					Logger.warn.println(getInstance(), "[" + Thread.currentThread().getName() + "] GPKISecureWeb.TrustedROOTCACert.FilePathName." + idx + " 에 대한 파일이 존재하지 않습니다. (" + sFilePath + ")");
					idx++;
					continue;
				}

				// 최상위 신뢰기관 인증서 read
				oCertList.add(Disk.readCert(sFilePath));
				Logger.debug.println(getInstance(), "[" + Thread.currentThread().getName() + "] GPKISecureWeb.TrustedROOTCACert.FilePathName." + idx + " = " + sFilePath);
				// index 증가
				idx++;
			}
			// The array keeps the order of the numbered settings. A file that exists but cannot be
			// read is not skipped: its exception aborts the whole call through the outer catch.
			cert = new X509Certificate[oCertList.size()];
			for(int i = 0; i < cert.length; i++) cert[i] = (X509Certificate) oCertList.get(i);
		} catch (Exception e) {
			throw new GPKISecureWEBException(e);
		}
		return cert;
	}

}
