/*
 * Wraps a key store in an X509 trust manager that is built once, in the constructor, and returned
 * unchanged by the getter. The store is passed to a TrustManagerFactory for the platform default
 * algorithm, and the first X509 manager it yields is kept.
 */
package com.ibm.cics.core.comm;

import com.ibm.cics.common.util.Debug;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class ExplorerTrustStore {
	private static final Debug debug = new Debug(ExplorerTrustStore.class);
	
	private X509TrustManager trustManager;
	
	public ExplorerTrustStore(KeyStore ks) throws GeneralSecurityException{
		 trustManager = initialiseTrustStore(ks);
	}
	
	public X509TrustManager getTrustManager() {
		return trustManager;
	}
	
	private X509TrustManager initialiseTrustStore(KeyStore ts) throws GeneralSecurityException {
		X509TrustManager defaultTrustManager = null;

		TrustManagerFactory defaultTrustManagerFactory = TrustManagerFactory
				.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		defaultTrustManagerFactory.init(ts);

		// Keeps only the first X509TrustManager; if the factory yields none, the result and
		// getTrustManager stay null.
		for (TrustManager trustmanager : defaultTrustManagerFactory.getTrustManagers()) {
			if ((trustmanager instanceof X509TrustManager) && (defaultTrustManager == null)) {
				defaultTrustManager = (X509TrustManager) trustmanager;
			}
		}

		debug.exit("initialiseTrustStore", defaultTrustManager);
		return defaultTrustManager;
	}
}
