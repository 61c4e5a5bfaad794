/*
 * Builds SSL contexts and socket factories for outgoing connections. It draws on a keystore and
 * truststore whose paths and types, and the protocol, come from a replaceable preferences adapter,
 * while passphrases and the smartcard PIN come from a static passphrase manager. getSSLContext
 * picks a protocol and gets a key manager (only when a certificate is given) and a trust manager
 * from getKeyAndTrustManagers, then initialises the context. The socket factory methods wrap that
 * context's factory in a decorator told whether extra TLS protocols may be enabled. Both static
 * fields are shared by every caller: the store passphrase getters fall back to a default when no
 * manager is set, but the smartcard PIN methods need setPassphraseManager to have been called.
 */
package com.ibm.cics.core.comm;

import com.ibm.cics.common.util.Debug;
import com.ibm.cics.common.util.StringUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

import org.eclipse.core.runtime.Platform;

public class ExplorerSecurityHelper {

	static final String COPYRIGHT = "Licensed Materials - Property of Example Corp. 5655EX1 (c) Copyright Example Corp. 2012, 2023 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp."; //$NON-NLS-1$

	private static final Debug debug = new Debug(ExplorerSecurityHelper.class);
	
	/**
	 * Supplies store passphrases and the smartcard PIN; null until setPassphraseManager is called,
	 * and a null value here makes the store passphrase getters return the default password.
	 */
	private static IPassphraseManager passphraseManager;
	
	/**
	 * Source of every store path, type, protocol and flag read in this class; the package-level
	 * setter below swaps it for all later calls, since nothing caches the values it returns.
	 */
	private static KeystorePreferencesAdapter preferenceSource = new KeystorePreferencesAdapter();
	
	/**
	 * Replaces the adapter used to read the keystore preferences.
	 * @param source preferences source used for reading the keystore preferences
	 */
	static void setKeyStorePreferenceSource(KeystorePreferencesAdapter source){
		preferenceSource = source;
	}
	
	@Deprecated
	public ExplorerSecurityHelper() {
		super();
	}

	public static ExplorerTrustStore getTrustStore() throws GeneralSecurityException, IOException{
		// Loads the truststore file from the current preference path, type and truststore
		// passphrase on each call; no store instance is kept between calls.
		return new ExplorerTrustStore(getFileBasedKeyStore(true));
	}
	
	/**
	 * Only the exact string SOURCE_CARD selects a smartcard, any other value loads the file
	 * keystore, and a null source throws NullPointerException from equals. For the card, the
	 * PKCS#11 route uses the configured driver path and the PIN from the passphrase manager, while
	 * the Windows provider route passes a null PIN. The passphrase handed to ExplorerKeyStore
	 * stays null for a card and is the keystore passphrase for a file.
	 */
	public static ExplorerKeyStore getKeyStore(final String source) throws GeneralSecurityException, IOException{
		KeyStore ks;
		char[] passphrase = null;
		if (source.equals("SOURCE_CARD")){ //$NON-NLS-1$
			char[] pin = null;
			Map<String,Provider> p;
			if(preferenceSource.isUsePkcs11()){
				p = ExplorerKeyStoreManager.getPkcs11Provider(preferenceSource.getPkcs11DriverPath());
				pin = getSmartcardPinAsCharArray();
			} else {
				p = ExplorerKeyStoreManager.getWindowsSmartCardProvider(); 
			}
			ks = ExplorerKeyStoreManager.getSmartcardKeyStore(p,pin);
		} else {
			ks = getFileBasedKeyStore(false);
			passphrase = getCurrentKeyStorePassphraseAsCharArray();
		}
		return new ExplorerKeyStore(source, ks, passphrase);
	}

	

	/**
	 * Shared loader for both stores: the flag picks path, passphrase and type together, so all
	 * three always come from the same store. A missing or unreadable file throws from the stream,
	 * and try-with-resources closes the stream once load returns or fails.
	 */
	private static KeyStore getFileBasedKeyStore(boolean isTrustStoreType) throws GeneralSecurityException, IOException{
		String ksfileString = isTrustStoreType ? getCurrentTrustStore() : getCurrentKeyStore();
		char[] kspassPhrase = isTrustStoreType ? getCurrentTrustStorePassphraseAsCharArray() : getCurrentKeyStorePassphraseAsCharArray();
		String ksdbType = isTrustStoreType ? preferenceSource.getTrustStoreType() : preferenceSource.getKeyStoreType();
		KeyStore ks = KeyStore.getInstance(ksdbType);
		try (FileInputStream in = new FileInputStream(ksfileString)) {
			ks.load(in, kspassPhrase);
		}
		return ks;
	}
	
	public static String validateStoreDetail(final String tsfileString, final String tspassPhrase, final String tsdbType, final String ksfileString, final String kspassPhrase, final String ksdbType){
		// Validates only the details passed in, so no preference is read here; the returned string
		// is whatever ExplorerKeyStoreManager reports.
		return ExplorerKeyStoreManager.validateKeyAndTrustStore(tsfileString, tspassPhrase, tsdbType, ksfileString, kspassPhrase, ksdbType);
	}
	
	public static String validateTrustStoreDetail(){
		// Checks the truststore currently configured in preferences, opened with the current
		// truststore passphrase.
		String dbType = preferenceSource.getTrustStoreType();
		String tsfileString = getCurrentTrustStore();
		char[] tspassPhrase = getCurrentTrustStorePassphraseAsCharArray();
		return ExplorerKeyStoreManager.validateCanWriteTrustStore(dbType, tsfileString, tspassPhrase);
	}
	
	
	public static String getCurrentTrustStore(){
		return preferenceSource.getTrustStorePath();
	}

	
	@Deprecated
	public static String getCurrentTrustStorePassphrase() {
		// Same fallback as the char-array variant, but the result is converted to a String; the
		// exit trace is logged only on the manager path.
		debug.enter("getCurrentTrustStorePassphrase");
		if (passphraseManager == null){
			debug.event("getCurrentTrustStorePassphrase", "manager is null");
			return IPassphraseManager.DEFAULT_PASSWORD;
		} else {
			debug.exit("getCurrentTrustStorePassphrase");
			return StringUtil.charArrayToString(passphraseManager.getTrustStorePassphraseAsCharArray());
		}
	}
	
	public static String getCurrentKeyStore(){
		return preferenceSource.getKeyStorePath();
	}

	
	@Deprecated
	public static String getCurrentKeyStorePassphrase() {
		// Same fallback as the char-array keystore getter, converted to a String; the exit trace
		// is logged only when a manager is set.
		debug.enter("getCurrentKeyStorePassphrase");
		if (passphraseManager == null){
			debug.event("getCurrentKeyStorePassphrase", "manager is null");
			return IPassphraseManager.DEFAULT_PASSWORD;
		} else {
			debug.exit("getCurrentKeyStorePassphrase");
			return StringUtil.charArrayToString(passphraseManager.getKeyStorePassphraseAsCharArray());
		}
	}

	
	public static char[] getCurrentTrustStorePassphraseAsCharArray() {
		// Returns the default password characters when no manager is set, otherwise the manager's
		// truststore passphrase; the file loader and the truststore validation both go through
		// here.
		debug.enter("getCurrentTrustStorePassphrase");
		if (passphraseManager == null){
			debug.event("getCurrentTrustStorePassphrase", "manager is null");
			return IPassphraseManager.DEFAULT_PASSWORD_CHAR;
		} else {
			debug.exit("getCurrentTrustStorePassphrase");
			return passphraseManager.getTrustStorePassphraseAsCharArray();
		}
	}
	
	
	public static char[] getCurrentKeyStorePassphraseAsCharArray() {
		// Returns the default password characters when no manager is set, otherwise the manager's
		// keystore passphrase; used both to load the file keystore and as the passphrase given to
		// ExplorerKeyStore.
		debug.enter("getCurrentKeyStorePassphrase");
		if (passphraseManager == null){
			debug.event("getCurrentKeyStorePassphrase", "manager is null");
			return IPassphraseManager.DEFAULT_PASSWORD_CHAR;
		} else {
			debug.exit("getCurrentKeyStorePassphrase");
			return passphraseManager.getKeyStorePassphraseAsCharArray();
		}
	}
	
	

	/**
	 * A manager to control and update the passphrases of the trust and key stores. 
	 * @param passphraseManager the passphrase manager
	 */
	public static void setPassphraseManager(IPassphraseManager passphraseManager) {
		debug.enter("setPassphraseManager");
		ExplorerSecurityHelper.passphraseManager = passphraseManager;
		debug.exit("setPassphraseManager");
	}

	public static Object[] getSSLContext(String name, String host) throws IOException {
		return getSSLContext(name, host, null);
	}
	
	/**
	 * Returns a two-element array: index 0 is the key manager for the given certificate, or null
	 * without one, and index 1 is the trust manager. When the ignore-truststore preference is set
	 * the truststore file is never loaded; otherwise it is loaded afresh and passed with name and
	 * host to ExplorerKeyStoreManager.
	 */
	static Object[] getKeyAndTrustManagers(String name, String host, CertificateDetails certificate) throws IOException, GeneralSecurityException {
		Object[] managers = new Object[2];
		managers[0] = certificate != null ? getKeyStore(certificate.getSource()).getKeyManagerForCertificate(certificate) : null;
		managers[1] = preferenceSource.isIgnoreTrustStore() ? new IgnoreTrustManager() : ExplorerKeyStoreManager.getTrustManager(name, host, getTrustStore());
		
		debug.event("getKeyAndTrustManagers"
				  , new Object[] { name
				                 , host
				                 , certificate
				                 , managers[0]
				                 , managers[1] });
		return managers;
	}
	
	/**
	 * Returns a two-element array of the SSLContext and a Boolean. The Boolean is true only when
	 * the protocol came from the TLSv1.2 or TLS fallback, and false for a configured protocol or
	 * the SSL fallback. Every security exception, including an unknown configured protocol, is
	 * rethrown as IOException with a message from createExceptionMessage.
	 */
	public static Object[] getSSLContext(String name, String host, CertificateDetails certificate) throws IOException {
		
		try {
			Boolean enableExtraTLSProtocols = false;
			String protocol = preferenceSource.getSecurityProtocol();
			SSLContext sslContext;
			// A configured protocol is used as given with no fallback, so an unknown name fails
			// the whole call.
			if (StringUtil.hasContent(protocol)) {
				sslContext = SSLContext.getInstance(protocol);
			} else {
				// No protocol configured: try TLSv1.2, then TLS, then SSL
				try {
					sslContext = SSLContext.getInstance("TLSv1.2"); //$NON-NLS-1$
					debug.event("getSSLContext", "TLSv1.2"); //$NON-NLS-1$ //$NON-NLS-2$
					enableExtraTLSProtocols = true;
				}
				catch (NoSuchAlgorithmException e) {
					debug.warning("getSSLContext", e); //$NON-NLS-1$
					try {
						sslContext = SSLContext.getInstance("TLS"); //$NON-NLS-1$
						debug.event("getSSLContext", "TLS"); //$NON-NLS-1$ //$NON-NLS-2$
						enableExtraTLSProtocols = true;
					}
					catch (NoSuchAlgorithmException ee) {
						debug.warning("getSSLContext", ee); //$NON-NLS-1$
						// Last resort; if SSL is also unavailable, the exception leaves both
						// nested handlers and the outer catch turns it into an IOException.
						sslContext = SSLContext.getInstance("SSL"); //$NON-NLS-1$
						debug.event("getSSLContext", "SSL"); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			}
			
			Object[] managers = getKeyAndTrustManagers(name, host, certificate);
			
			// Each context gets exactly one key manager and one trust manager; when no certificate
			// was given, the key manager slot holds null.
			sslContext.init(new KeyManager[] {(KeyManager)managers[0]}, new TrustManager[] {(TrustManager)managers[1]}, new SecureRandom());
			// The argument is evaluated before the trace call, so an SSLEngine is created on every
			// call just to read its enabled protocols.
			debug.event("getSSLContext", getPrintableEnabledProtocols(sslContext)); //$NON-NLS-1$
			return new Object[] {sslContext, enableExtraTLSProtocols};
		} catch (KeyManagementException e) {
			throw new IOException(createExceptionMessage(e));
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(createExceptionMessage(e));
		} catch (GeneralSecurityException e) {
			throw new IOException(createExceptionMessage(e));
		}
	}

	private static String createExceptionMessage(Exception e) {
		// Adds the cause's message in parentheses when there is a cause; for example, an exception
		// X whose cause has message m becomes the text of X.toString() followed by " (m)".
		return e.getCause() != null ? e.toString() + " (" + e.getCause().getMessage() + ")" : e.toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Deprecated
	public X509TrustManager getTrustManager() {
		try {
			return (preferenceSource.isIgnoreTrustStore()) ? new IgnoreTrustManager() : ExplorerKeyStoreManager.getTrustManager(null, null, getTrustStore());
		} catch (GeneralSecurityException e){
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Deprecated
	public static SSLContext setUpSSlContextAndInitialiseHostnameVerifier(String name, String host) throws IOException {
		Object[] sslContextArr = getSSLContext(name, host);
		SSLSocketFactory socketFactory = getSSLSocketFactory((SSLContext) sslContextArr[0], (Boolean)sslContextArr[1]);
		debug.enter("setUpSSlContextAndInitialiseHostnameVerifier");
		HttpsURLConnection.setDefaultHostnameVerifier(new ExplorerHostnameVerifier());
		HttpsURLConnection.setDefaultSSLSocketFactory(socketFactory);
		
		debug.exit("setUpSSlContextAndInitialiseHostnameVerifier", sslContextArr[0]);
		return (SSLContext) sslContextArr[0];
	}

	private static SSLSocketFactory getSSLSocketFactory(SSLContext context, boolean enableExtraTLSProtocols) {
		// The flag comes from getSSLContext, so the decorator is asked to enable extra protocols
		// only for contexts made by the TLSv1.2 or TLS fallbacks.
		return new SSLProtocolEnablerDecorator(context.getSocketFactory(), enableExtraTLSProtocols);
	}
	
	
	public static SSLSocketFactory getSSLSocketFactory(String name, String host, CertificateDetails certificate) throws IOException {
		// Builds a fresh context on each call; the certificate decides whether the context has a
		// client key manager.
		Object[] sslContext = getSSLContext(name, host, certificate);
		return getSSLSocketFactory((SSLContext) sslContext[0], (Boolean)sslContext[1]);
	}
	
	public static SSLSocketFactory getSSLSocketFactory(String name, String host) throws IOException {
		// Passes no certificate, so the context is built with a null key manager.
		Object[] sslContext = getSSLContext(name, host);
		return getSSLSocketFactory((SSLContext) sslContext[0], (Boolean)sslContext[1]);
	}

	
	private static String getPrintableEnabledProtocols(SSLContext sslContext) {
		// Each protocol is followed by a comma and a space, so two protocols print as "[TLSv1.2,
		// TLSv1.3, ]" after the prefix.
		StringBuffer sb = new StringBuffer();
		sb.append("Enabled protocols in SSLEngine (specified \"" + sslContext.getProtocol() + "\"): ["); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		for (String pro : sslContext.createSSLEngine().getEnabledProtocols()) {
			sb.append(pro + ", "); //$NON-NLS-1$
		}
		sb.append("]"); //$NON-NLS-1$
		return sb.toString();
	}
	
	@Deprecated
	public static String getSmartcardPin() {
		// Unlike the passphrase getters, this has no null check on the manager, so
		// setPassphraseManager must have been called first.
		return StringUtil.charArrayToString(passphraseManager.getSmartcardPINAsCharArray());
	}

	@Deprecated
	public static void setSmartcardPin(String phrase) {
		passphraseManager.setSmartcardPin(phrase.toCharArray());
	}
	
	
	public static char[] getSmartcardPinAsCharArray() {
		// Also called by getKeyStore on the PKCS#11 smartcard route, which therefore needs a
		// manager set as well.
		return passphraseManager.getSmartcardPINAsCharArray();
	}

	
	public static void setSmartcardPin(char[] phrase) {
		// Passes the array straight to the manager; as with the getter, a manager must already be
		// set.
		passphraseManager.setSmartcardPin(phrase);
	}
	
	
	/**
	 * Accepts any certificate chain, for client and server and in every overload, by returning
	 * without throwing. It reports no accepted issuers and is created only when the
	 * ignore-truststore preference is set.
	 */
	static class IgnoreTrustManager extends X509ExtendedTrustManager {
		
		/* (non-Javadoc)
		 * @see javax.net.ssl.X509TrustManager#checkClientTrusted(java.security.cert.X509Certificate[], java.lang.String)
		 */
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
			// do nothing			
		}
		
		/* (non-Javadoc)
		 * @see javax.net.ssl.X509TrustManager#checkServerTrusted(java.security.cert.X509Certificate[], java.lang.String)
		 */
		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
			// do nothing
		}

		/* (non-Javadoc)
		 * @see javax.net.ssl.X509TrustManager#getAcceptedIssuers()
		 */
		@Override
		public X509Certificate[] getAcceptedIssuers() {
			// An empty array rather than null, since X509TrustManager requires a non-null result.
			return new X509Certificate[0];
		}

		/* (non-Javadoc)
		 * @see javax.net.ssl.X509ExtendedTrustManager#checkClientTrusted(java.security.cert.X509Certificate[], java.lang.String, java.net.Socket)
		 */
		@Override
		public void checkClientTrusted(X509Certificate[] chain,
				String authType, Socket socket) throws CertificateException {
			// do nothing
		}

		/* (non-Javadoc)
		 * @see javax.net.ssl.X509ExtendedTrustManager#checkClientTrusted(java.security.cert.X509Certificate[], java.lang.String, javax.net.ssl.SSLEngine)
		 */
		@Override
		public void checkClientTrusted(X509Certificate[] chain,
				String authType, SSLEngine engine) throws CertificateException {
			// do nothing
		}

		/* (non-Javadoc)
		 * @see javax.net.ssl.X509ExtendedTrustManager#checkServerTrusted(java.security.cert.X509Certificate[], java.lang.String, java.net.Socket)
		 */
		@Override
		public void checkServerTrusted(X509Certificate[] chain,
				String authType, Socket socket) throws CertificateException {
			// do nothing
			
		}

		/* (non-Javadoc)
		 * @see javax.net.ssl.X509ExtendedTrustManager#checkServerTrusted(java.security.cert.X509Certificate[], java.lang.String, javax.net.ssl.SSLEngine)
		 */
		@Override
		public void checkServerTrusted(X509Certificate[] chain,
				String authType, SSLEngine engine) throws CertificateException {
			// do nothing
			
		}
		
	}
	
	/**
	 * Each getter queries the Eclipse preferences service under this bundle's symbolic name on
	 * every call, with no caching. The null scope context means the service's default lookup
	 * order. Missing string keys yield an empty string and missing boolean keys yield false. The
	 * class holds no state, so code in the same package can install a subclass with fixed values
	 * through setKeyStorePreferenceSource.
	 */
	public static class KeystorePreferencesAdapter {
		public String getTrustStoreType() {
			return Platform.getPreferencesService().getString(Activator.getDefault().getBundle().getSymbolicName(), "com.ibm.cics.core.comm.truststore.dbType", "", null); //$NON-NLS-1$ //$NON-NLS-2$
		}

		public String getTrustStorePath() {
			return Platform.getPreferencesService().getString(Activator.getDefault().getBundle().getSymbolicName(), "javax.net.ssl.trustStore", "", null); //$NON-NLS-1$ //$NON-NLS-2$
		}

		public String getKeyStoreType() {
			return Platform.getPreferencesService().getString(Activator.getDefault().getBundle().getSymbolicName(), "com.ibm.cics.core.comm.keystore.dbType", "", null); //$NON-NLS-1$ //$NON-NLS-2$
		}

		public String getKeyStorePath() {
			return Platform.getPreferencesService().getString(Activator.getDefault().getBundle().getSymbolicName(), "javax.net.ssl.keyStore", "", null); //$NON-NLS-1$ //$NON-NLS-2$
		}

		public String getSecurityProtocol() {
			return Platform.getPreferencesService().getString(Activator.getDefault().getBundle().getSymbolicName(), "com.ibm.cics.core.comm.security.protocol", "", null); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		public boolean isIgnoreTrustStore() {
			return Platform.getPreferencesService().getBoolean(Activator.getDefault().getBundle().getSymbolicName(), "com.ibm.cics.core.comm.truststore.ignore", false, null); //$NON-NLS-1$
		}

		public boolean isUsePkcs11() {
			// When false, the smartcard path uses the Windows provider, and the driver path below
			// is not read.
			return Platform.getPreferencesService().getBoolean(Activator.getDefault().getBundle().getSymbolicName(), "com.ibm.cics.core.comm.usePKCS11Driver", false, null); //$NON-NLS-1$
		}

		public String getPkcs11DriverPath() {
			return Platform.getPreferencesService().getString(Activator.getDefault().getBundle().getSymbolicName(), "com.ibm.cics.core.comm.smartcardDriverPath", "", null); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

}
