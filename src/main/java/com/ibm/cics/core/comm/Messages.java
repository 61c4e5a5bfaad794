/*
 * Holds this plug-in's translatable texts. The static block loads the messages bundle and fills
 * each public static String field from the key with the same name, so the fields can be read
 * without further setup.
 */
package com.ibm.cics.core.comm;

import org.eclipse.osgi.util.NLS;

/**
 * The translatable texts of this plug-in, from messages.properties.
 */
public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.ibm.cics.core.comm.messages"; //$NON-NLS-1$
	/**
	 * The field names are the bundle keys, so renaming a field breaks its lookup.
	 */
	public static String ExplorerKeyStoreManager_couldntConfigureIBMCAC;
	public static String ExplorerKeyStoreManager_couldntLoadCAC;
	public static String ExplorerKeyStoreManager_CouldntConfigureNoDriverPath;
	public static String ExplorerKeyStoreManager_couldntConfigureIBMPKCS11;
	public static String ExplorerKeyStoreManager_couldntLoadPKCS11;
	public static String ExplorerKeyStoreManager_couldntConfigureSunPKCS11;
	static {
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
