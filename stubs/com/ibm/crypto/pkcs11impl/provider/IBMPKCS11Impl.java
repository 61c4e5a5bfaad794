/*
 * Stand-in for the IBM JDK's PKCS#11 provider, com.ibm.crypto.pkcs11impl.provider.IBMPKCS11Impl, which only the IBM
 * JDK has. It hands its configuration on to this JDK's SunPKCS11 provider and serves that provider's PKCS11 key store
 * under the IBM provider's key store name, PKCS11IMPLKS, and its other services, such as the signatures that use the
 * card's keys. It is on the test class path only, not in the bundle.
 */
package com.ibm.crypto.pkcs11impl.provider;

import java.io.BufferedReader;
import java.io.IOException;
import java.security.Provider;
import java.security.Security;

public class IBMPKCS11Impl extends Provider {

	private static final long serialVersionUID = 1L;

	private final Provider pkcs11;

	public IBMPKCS11Impl(BufferedReader config) throws IOException {
		super("IBMPKCS11Impl", "1.0", "Stand-in for the IBM PKCS#11 provider"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		StringBuilder text = new StringBuilder();
		for (String line = config.readLine(); line != null; line = config.readLine()) {
			text.append(line).append('\n');
		}
		pkcs11 = Security.getProvider("SunPKCS11").configure("--" + text); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public synchronized Service getService(String type, String algorithm) {
		if ("KeyStore".equals(type) && "PKCS11IMPLKS".equals(algorithm)) { //$NON-NLS-1$ //$NON-NLS-2$
			return pkcs11.getService(type, "PKCS11"); //$NON-NLS-1$
		}
		return pkcs11.getService(type, algorithm);
	}
}
