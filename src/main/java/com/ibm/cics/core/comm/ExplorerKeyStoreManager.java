/*
 * Builds smartcard keystores, checks trust and key store files, and wraps an ExplorerTrustStore as
 * an X509 trust manager. getWindowsSmartCardProvider and getPkcs11Provider create a provider by
 * reflection and return a one-entry map from keystore type to provider. getSmartcardKeyStore
 * registers that provider with Security and loads the keystore with a PIN. Providers it registers
 * go into a shared static list, which removeAllSmartcardProviders empties. The validate methods
 * load a store file and initialise the default JSSE factory, returning "" on success or an error
 * message.
 */
package com.ibm.cics.core.comm;

import com.ibm.cics.common.util.Debug;
import com.ibm.cics.common.util.StringUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Provides utility methods for dealing with keystores and certificates
 * 
 */
public class ExplorerKeyStoreManager {

	static final String COPYRIGHT ="Licensed Materials - Property of Examplesoft" + " 5655EX1 (c) Copyright Examplesoft 2017, 2024" + " All Rights Reserved. US Government Users Restricted Rights - " + "Use, duplication or disclosure restricted by GSA ADP Schedule " + "Contract with Examplesoft.";
	
	private static final Debug debug = new Debug(ExplorerKeyStoreManager.class);

	/**
	 * Holds only the providers that this class added to Security itself, so removal leaves
	 * providers that were already installed alone.
	 */
	private static List<Provider> addedProviders = new ArrayList<Provider>();

	/**
	 * Uses only the first map entry: its key is the keystore type and its value is the provider.
	 * Each provider factory here returns exactly one entry. An empty map gives null, not an
	 * exception.
	 */
	static KeyStore getSmartcardKeyStore(Map<String, Provider> p, char[] pin)
			throws IOException, GeneralSecurityException {
		if (!p.isEmpty()) {
			Map.Entry<String, Provider> provider = p.entrySet().iterator().next();
			Provider providerInstance = provider.getValue();
			// If the provider is not yet registered, add it. Otherwise look up the installed
			// provider of the same name and use that instance.
			if (!Arrays.asList(Security.getProviders()).contains(
					providerInstance)) {
				// addProvider returns -1 when a provider with this name is already installed. The
				// installed one is then used, and the new instance is not recorded for removal.
				if (Security.addProvider(provider.getValue()) == -1) {
					Provider originalProvider = Security.getProvider(providerInstance.getName());
					if (originalProvider != null){
						providerInstance = originalProvider;
					}
				} else {
					debug.event("getSmartcardKeyStore", provider.getKey(), provider.getValue());
					// Only providers that were actually registered are recorded, so later removal
					// never drops a provider this class did not add.
					addedProviders.add(provider.getValue());
				}
			} else {
				Provider originalProvider = Security.getProvider(providerInstance.getName());
				if (originalProvider != null){
					providerInstance = originalProvider;
				}
			}
			KeyStore ks = KeyStore.getInstance(provider.getKey(), providerInstance);
			// A null stream makes the provider read entries from the token itself. The PIN is the
			// keystore password.
			ks.load(null, pin);
			return ks;
		} else {
			return null;
		}
	}

	/**
	 * Removes all of the smartcard providers that were added by us
	 */
	public static void removeAllSmartcardProviders() {
		// Removal is by name, so it removes whichever provider holds that name at the time.
		// Clearing the list afterwards makes a second call do nothing.
		for (Provider provider : addedProviders) {
			Security.removeProvider(provider.getName());
		}
		addedProviders.clear();
	}

	/**
	 * Prefers the IBM CAC provider class when the system class loader can find it. If the class is
	 * absent, it falls back to the already registered SunMSCAPI provider. If neither is available,
	 * it throws CertificateException. "Windows-MY" becomes the keystore type in
	 * getSmartcardKeyStore.
	 */
	static Map<String,Provider> getWindowsSmartCardProvider() throws CertificateException {
		Map<String,Provider> p = new HashMap<String,Provider>();
		try {
			Class<?> ibmcac = ClassLoader.getSystemClassLoader().loadClass(
					"com.ibm.security.capi.IBMCAC"); //$NON-NLS-1$
			Constructor<?> constructor = ibmcac.getConstructor();
			p.put("Windows-MY", (Provider)constructor.newInstance()); //$NON-NLS-1$
		} catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException
				| IllegalArgumentException | InvocationTargetException e) {
			// Reflection failures wrap the real error, so the deepest cause is attached to the
			// reported exception.
			Throwable moreInfo = findRootCauseException(e);
			CertificateException ce = new CertificateException(
					Messages.ExplorerKeyStoreManager_couldntConfigureIBMCAC, moreInfo);
			debug.error("getWindowsSmartCardProvider", ce);
			throw ce;
		} catch (ClassNotFoundException e) {
			Provider sunmsc = Security.getProvider("SunMSCAPI"); //$NON-NLS-1$
			if (sunmsc == null) {
				CertificateException ce = new CertificateException(
						Messages.ExplorerKeyStoreManager_couldntLoadCAC);
				debug.error("getWindowsSmartCardProvider", ce);
				throw ce;
			} else {
				p.put("Windows-MY", sunmsc);
			}
		}
		debug.event("getWindowsSmartCardProvider", p);
		return p;
	}


	/**
	 * A path that is empty or only whitespace is rejected before any class loading. It tries the
	 * IBM PKCS11 class first, which takes a BufferedReader config and is keyed "PKCS11IMPLKS". If
	 * that class is absent, it tries the Sun class, which takes an InputStream config and is keyed
	 * "PKCS11". Failures are rethrown as CertificateException.
	 */
	static Map<String,Provider> getPkcs11Provider(String pkcs11LibraryPath) throws CertificateException {
		Map<String,Provider> provider = new HashMap<String,Provider>();
		if (pkcs11LibraryPath.trim().isEmpty()){
			CertificateException ce =  new CertificateException(
		    		Messages.ExplorerKeyStoreManager_CouldntConfigureNoDriverPath);
			debug.error("getPkcs11Provider", ce);
			throw ce;
		}
		// The config is two lines, "library = <path>" and "name = Smartcard". The path is inserted
		// as given, without trimming.
		String config = "library = " + pkcs11LibraryPath + "\nname = Smartcard\n"; //$NON-NLS-1$ //$NON-NLS-2$
		try {
			Class<?> ibmPkcs11 = ClassLoader.getSystemClassLoader().loadClass("com.ibm.crypto.pkcs11impl.provider.IBMPKCS11Impl"); //$NON-NLS-1$
			BufferedReader bufferedReader = new BufferedReader(new StringReader(config));
			Constructor<?> constructor = ibmPkcs11.getConstructor(BufferedReader.class);
			Provider p = (Provider)constructor.newInstance(bufferedReader);
			provider.put("PKCS11IMPLKS", p); //$NON-NLS-1$
		} catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException
				| IllegalArgumentException | InvocationTargetException e) {
			Throwable moreInfo = findRootCauseException(e);
			CertificateException ce = new CertificateException(
					Messages.ExplorerKeyStoreManager_couldntConfigureIBMPKCS11, moreInfo);
			debug.error("getPkcs11Provider", ce);
			throw ce;
		} catch (ClassNotFoundException cnfe) {
			try {
				Class<?> sunPkcs11 = ClassLoader.getSystemClassLoader().loadClass("sun.security.pkcs11.SunPKCS11"); //$NON-NLS-1$
				// getBytes() encodes the config, including the library path, in the platform
				// default charset.
				ByteArrayInputStream bais = new ByteArrayInputStream(config.getBytes());
				Constructor<?> constructor = sunPkcs11.getConstructor(InputStream.class);
				Provider p = (Provider)constructor.newInstance(bais);
				provider.put("PKCS11", p); //$NON-NLS-1$
			} catch (ClassNotFoundException cnfeSun) {
				CertificateException ce = new CertificateException(
						Messages.ExplorerKeyStoreManager_couldntLoadPKCS11, cnfeSun);
				debug.error("getPkcs11Provider", ce);
				throw ce;
			} catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException
					| IllegalArgumentException | InvocationTargetException e) {
				Throwable moreInfo = findRootCauseException(e);
				CertificateException ce = new CertificateException(
						Messages.ExplorerKeyStoreManager_couldntConfigureSunPKCS11, moreInfo);
				debug.error("getPkcs11Provider", ce);
				throw ce;
			}
		}
		debug.event("getPkcs11Provider", provider);
		return provider;
	}

	/**
	 * Follows the target of an InvocationTargetException, or otherwise getCause(), recursively
	 * until a throwable has no further cause, then returns that deepest one. For example, an
	 * InvocationTargetException wrapping a ProviderException caused by an IOException returns the
	 * IOException. A throwable with no cause is returned itself.
	 */
	private static Throwable findRootCauseException(Throwable t) {
		Throwable moreInfo = t;
		if (t instanceof InvocationTargetException) {
			InvocationTargetException ite = (InvocationTargetException) t;
		    if (ite.getTargetException() != null) {
		    	moreInfo = ite.getTargetException();
		    }
		} else if (t.getCause() != null){
			moreInfo = t.getCause();
		}
		if (moreInfo != t){
			moreInfo = findRootCauseException(moreInfo);
		}
		return moreInfo;
	}
	
	/**
	 * Validates that we can write the specified trust store
	 * @param dbType the type of the database (e.g. "JKS")
	 * @param tsfileString the path to the trust store
	 * @param tspassPhrase the password for the trust store
	 * 
	 * @return either "" for no problems or an error message
	 */
	public static String validateCanWriteTrustStore(String dbType, String tsfileString, char[] tspassPhrase) {
		// Loads the store, initialises a default TrustManagerFactory with it, then writes the
		// store back to the same path with the same password to prove it can be written. The catch
		// clause for FileNotFoundException must come before the IOException clause because it is a
		// subclass.
		debug.enter("validateTrustStoreDetail");
		String response="";
		KeyStore ts;
		try {
			ts = KeyStore.getInstance(dbType);
			try (FileInputStream in = new FileInputStream(tsfileString)) {
				ts.load(in, tspassPhrase);
			}
			TrustManagerFactory defaultTrustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			defaultTrustManagerFactory.init(ts);
			
			File f = new File(tsfileString);
			// If we can't write the file then try making it writable
			if (!f.canWrite()) {
				f.setWritable(true);
				try (FileOutputStream out = new FileOutputStream(tsfileString)) {
					ts.store(out, tspassPhrase);
				}
				f.setWritable(false);
			} else {
				try (FileOutputStream out = new FileOutputStream(tsfileString)) {
					ts.store(out, tspassPhrase);
				}
			}
		} catch (GeneralSecurityException gsex) {
			response = gsex.getMessage();
		} catch (FileNotFoundException ex) {
			response = ex.getMessage();
			if (response.length()==0) {
				response = ex.toString();
			}
		} catch (IOException ioe) {
			response = ioe.getMessage();
			if (!StringUtil.hasContent(response)) {
				response = ioe.toString();
			}
			// An IOException whose message starts with "DerInputStream" gets the invalid-type hint
			// appended to its text.
			if (response.startsWith("DerInputStream")) { //$NON-NLS-1$
				response += "- possible invalid DB type"; //$NON-NLS-1$
			}
		}
		debug.exit("validateTrustStoreDetail", response);
		return response;
	}
	/**
	 * Validates the trust store (and key store if provided)
	 * 
	 * @param tsfileString the path to the trust store
	 * @param tspassPhrase the password for the trust store
	 * @param tsdbType the type of the trust store (e.g. "JKS")
	 * @param ksfileString the path to the key store
	 * @param kspassPhrase the password for the key store
	 * @param ksdbType  the type of the key store
	 * @return either "" for no problems or an error message
	 */
	public static String validateKeyAndTrustStore(String tsfileString, String tspassPhrase, String tsdbType, String ksfileString, String kspassPhrase, String ksdbType) {
		// Passwords arrive as Strings and are converted to char arrays for loading. A store that
		// loads but holds no entries is treated as an error by throwing an IOException carrying a
		// fixed message string.
		debug.enter("validateStoreDetail");
		String response="";
		KeyStore ts;
		try {
			ts = KeyStore.getInstance(tsdbType);
			try (FileInputStream in = new FileInputStream(tsfileString)) {
				ts.load(in, tspassPhrase.toCharArray());
			}
			TrustManagerFactory defaultTrustManagerFactory = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
					defaultTrustManagerFactory.init(ts);
			if (ts.size() == 0){
				throw new IOException("Invalid_store_format_message");
			}
		} catch (GeneralSecurityException gsex) {
			response = gsex.getMessage();
		} catch (FileNotFoundException ex) {
			response = ex.getMessage();
			if (response.length()==0) {
				response = ex.toString();
			}
		} catch (EOFException eofe) {
			response = eofe.getMessage();
			if (!StringUtil.hasContent(response)) {
				response = eofe.toString();
			}
		} catch (IOException ioe){
			response = ioe.getMessage();
			if (!StringUtil.hasContent(response)) {
				response = ioe.toString();
			}
		}
		// The key store is checked only when the trust store produced no error and a key store
		// path was given, so only the first problem found is reported.
		if (response.isEmpty() && !ksfileString.isEmpty()){
			response = validateKeyStore(ksfileString, kspassPhrase, ksdbType);
		}
		debug.exit("validateStoreDetail", response);
		return response;
	}

	/**
	 * Works like the trust store check, but initialises a KeyManagerFactory with the same password
	 * as the store. A key protected by a different password therefore fails during init, and the
	 * resulting GeneralSecurityException message is returned.
	 */
	public static String validateKeyStore(String ksfileString, String kspassPhrase, String ksdbType) {
		String response = ""; //$NON-NLS-1$
		KeyStore ks;
		try {
			ks = KeyStore.getInstance(ksdbType);
			try (FileInputStream in = new FileInputStream(ksfileString)) {
				ks.load(in, kspassPhrase.toCharArray());
			}
			KeyManagerFactory defaultKeyManagerFactory = KeyManagerFactory
					.getInstance(KeyManagerFactory.getDefaultAlgorithm());
					defaultKeyManagerFactory.init(ks, kspassPhrase.toCharArray());
			if (ks.size() == 0){
				throw new IOException("Invalid_store_format_message");
			}
		} catch (GeneralSecurityException gsex) {
			response = gsex.getMessage();
		} catch (FileNotFoundException ex) {
			response = ex.getMessage();
			if (response.length()==0) {
				response = ex.toString();
			}
		} catch (EOFException eofe) {
			response = eofe.getMessage();
			if (!StringUtil.hasContent(response)) {
				response = eofe.toString();
			}
		} catch (IOException ioe){
			response = ioe.getMessage();
			if (!StringUtil.hasContent(response)) {
				response = ioe.toString();
			}
		}
		return response;
	}
	/**
	 * Provides an X509 trust manager that delegates to the given trust store
	 * @param name the name of the connection
	 * @param host the host being checked for trust
	 * @param trustStore the store we are checking
	 * @return the trust manager
	 */
	public static X509TrustManager getTrustManager(final String name, final String host, final ExplorerTrustStore trustStore) {
		// Each check fetches trustStore.getTrustManager() at call time rather than once, so a
		// trust manager replaced in the store is used by later checks.
		return new X509TrustManager() {

			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				debug.enter("checkClientTrusted", chain, authType);
				trustStore.getTrustManager().checkClientTrusted(chain, authType);
				debug.exit("checkClientTrusted");
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				debug.enter("checkServerTrusted", chain, authType);
				try {
					trustStore.getTrustManager().checkServerTrusted(chain, authType);
				} catch (CertificateException cex) {
					// Server-side failures are rethrown with the original exception, the rejected
					// chain, the connection name and the host attached. Client-side failures
					// propagate unchanged.
					throw new SecureCertificateException(cex, chain, name, host);
				}
				debug.exit("checkServerTrusted");
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				debug.enter("getAcceptedIssuers");
				X509Certificate[] resp = trustStore.getTrustManager().getAcceptedIssuers();
				// The cast passes the array's elements as the varargs values instead of passing
				// the array as a single argument.
				debug.exit("getAcceptedIssuers", (Object[])resp);
				return resp;
			}

		};
	}

}
