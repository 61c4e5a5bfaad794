package com.ibm.cics.core.comm;

import com.ibm.cics.common.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends Plugin {

	static final String COPYRIGHT = "Licensed Materials - Property of IBM 5655EX1 (c) Copyright IBM Corp. 2009, 2013 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

	// The plug-in ID
	public static final String PLUGIN_ID = "com.ibm.cics.core.comm";

	// Truststore file
	public static final String TRUSTSTORE_QUALIFIER = "explorer_keystore";

	// The shared instance
	private static Activator plugin;

	// Held so that the level set on it stays: java.util.logging keeps loggers only weakly
	private static Logger logger;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;

		// Get the top level logger for this plugin and set its level to be finer
		// than the default of info.
		logger = Logger.getLogger(PLUGIN_ID);
		logger.setLevel(Level.FINER);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		// Flushed before super.stop so that preference changes made during the session, such as
		// the trust flags, are written while the bundle is still active.
		IEclipsePreferences preferences = getPluginInstancePreferences();
		preferences.flush();
		super.stop(context);
		// From here on getDefault returns null, so the private log helpers can no longer be used.
		plugin = null;
	}

	/**
	 * Returns the shared instance
	 * 
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}

	private static void logError(Throwable t) {
		logError(t.getLocalizedMessage(), t);
	}

	private static void logError(String message, Throwable t) {
		log(Status.ERROR, message, t);
	}

	/**
	 * Relies on getDefault, so it only works between start and stop. The severity is also used as
	 * the status code.
	 */
	private static void log(int severity, String message, Throwable t) {
		Status status = new Status(severity, PLUGIN_ID, severity, message, t);
		Activator.getDefault().getLog().log(status);
	}
	
	/**
	 * Get the preferences node in the Instance scope for this plug-in
	 * 
	 * @return an IEclipsePreferences for this plug in instance.
	 */
	public IEclipsePreferences getPluginInstancePreferences() {
		return InstanceScope.INSTANCE.getNode(getBundle().getSymbolicName());
	}

	/**
	 * Get the preferences node in the Default scope for this plug-in
	 * 
	 * @return an IEclipsePreferences for this plug in instance.
	 */
	public IEclipsePreferences getPluginDefaultPreferences() {
		return DefaultScope.INSTANCE.getNode(getBundle().getSymbolicName());
	}

	/**
	 * Stores a copy of the Java runtime's cacerts truststore (or, if that is not available, the bundled Explorer
	 * truststore) in this plug-in's state location, unless that has already been done.
	 * 
	 * @return true if the truststore was (re)initialised, false if it was already initialised
	 */
	public boolean initialiseTrust() {
		IPath pluginStatePath = getStateLocation();
		File pluginStateFile = pluginStatePath.toFile();

		File secureStorageFile = new File(pluginStateFile, TRUSTSTORE_QUALIFIER + ".jks");

		// Counts as not initialised when the preference has never been set.
		boolean storeUpdated = Platform.getPreferencesService().getBoolean(getDefault().getBundle().getSymbolicName(), "com.ibm.cics.core.comm.security.initialised", false, null);
		
		String tsPath = Platform.getPreferencesService().getString(getDefault().getBundle().getSymbolicName(), "javax.net.ssl.trustStore", "", null);
		String ksPath = Platform.getPreferencesService().getString(getDefault().getBundle().getSymbolicName(), "javax.net.ssl.keyStore", "", null);
		
		// By operator precedence this is (flag set and truststore path names this file and the
		// file is missing) or (keystore path names this file and the file is missing). Either case
		// forces the copy to be made again.
		if (storeUpdated && tsPath.equals(secureStorageFile.getAbsolutePath()) && !secureStorageFile.exists()
			|| ksPath.equals(secureStorageFile.getAbsolutePath()) && !secureStorageFile.exists()) {
			storeUpdated = false;
		}

		if (storeUpdated) 
			return false;
		else {
			try {
				// The bundled store is the fallback. The JRE cacerts file replaces it when
				// java.home is set and the file exists, and the bundled stream is closed first.
				KeyStore ts = KeyStore.getInstance("JKS");
				InputStream stream = Activator.class.getResourceAsStream("/explorer_keystore.jks");
				String java_home = System.getProperty("java.home"); 
				if (StringUtil.hasContent(java_home)) {
					java_home += "/lib/security/cacerts";
					File file = new File(java_home);
					if (file.exists()) {
						if (stream != null)
							stream.close();
						stream = new FileInputStream(file);
					}
				}
				// Closes whichever stream was chosen. If neither was found the stream is null, and
				// KeyStore.load then creates an empty store, which is still written out.
				try (InputStream in = stream) {
					// The same passphrase constant is used for reading and for writing.
					ts.load(in, IPassphraseManager.DEFAULT_PASSWORD_CHAR);
				}
				try (FileOutputStream out = new FileOutputStream(secureStorageFile)) {
					ts.store(out, IPassphraseManager.DEFAULT_PASSWORD_CHAR);
				}
			} catch (KeyStoreException e) {
				logError(e);
				getPluginInstancePreferences().putBoolean("com.ibm.cics.core.comm.truststore.ignore", true);
			} catch (NoSuchAlgorithmException e) {
				logError(e);
				getPluginInstancePreferences().putBoolean("com.ibm.cics.core.comm.truststore.ignore", true);
			} catch (CertificateException e) {
				logError(e);
				getPluginInstancePreferences().putBoolean("com.ibm.cics.core.comm.truststore.ignore", true);
			} catch (IOException e) {
				logError(e);
				getPluginInstancePreferences().putBoolean("com.ibm.cics.core.comm.truststore.ignore", true);
			}
			// Set even after a failure, so a failed copy is not retried on later calls. The ignore
			// flag set in the catch blocks records the failure instead. Returns true in both
			// cases.
			getPluginInstancePreferences().putBoolean("com.ibm.cics.core.comm.security.initialised", true);
			return true;
		}	
	}
}
