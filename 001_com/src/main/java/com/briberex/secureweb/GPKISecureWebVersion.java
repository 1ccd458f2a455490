/*
 * Holds the version string, readable within the package through getVersion.
 */
package com.briberex.secureweb;

public class GPKISecureWebVersion {
	final static String  version = "4.0.1.1";
	
	static String getVersion() {
		return version;
	}
}
