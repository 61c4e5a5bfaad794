package com.ibm.cics.core.comm;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Stateless and never accepts a host, so only connections whose certificate already matches the
 * requested host name can proceed.
 */
public class ExplorerHostnameVerifier implements HostnameVerifier {

	static final String COPYRIGHT = "Licensed Materials - Property of IBM "
			+ "5655-Y04 (c) Copyright IBM Corp. 2015 All Rights Reserved. "
			+ "US Government Users Restricted Rights - Use, duplication or disclosure"
			+ " restricted by GSA ADP Schedule Contract with IBM Corp.";

	public ExplorerHostnameVerifier() {
	}

	@Override
	public boolean verify(String hostname, SSLSession session) {
		// HttpsURLConnection asks only when the host name does not match the server's certificate: refuse it
		return false;
	}
}
