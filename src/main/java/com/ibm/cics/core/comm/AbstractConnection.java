/*
 * Keeps one ConnectionConfiguration and answers the connection's name, host, port, user and secure
 * hint from it. A shared sentinel configuration stands in whenever no configuration is set, so
 * these getters need no null checks.
 */
package com.ibm.cics.core.comm;

import com.ibm.cics.common.util.StringUtil;

/**
 * Basic implementation of some features that should be common amongst all
 * connections.
 *
 */
public abstract class AbstractConnection implements IConnection {

	static final String COPYRIGHT = "Licensed Materials - Property of Example Corp " + //$NON-NLS-1$
			"5655EX1 (c) Copyright Example Corp. 2009, 2023 " + //$NON-NLS-1$
			"All Rights Reserved. US Government Users Restricted " + //$NON-NLS-1$
			"Rights - Use, duplication or disclosure restricted by GSA " + //$NON-NLS-1$
			"ADP Schedule Contract with Example Corp."; //$NON-NLS-1$

	/**
	 * One sentinel shared by all connections; its name and host are null and its port is 0.
	 */
	private static ConnectionConfiguration nullConfiguration = new ConnectionConfiguration(null, null, 0, null, (char[])null);
	private ConnectionConfiguration configuration = nullConfiguration;

	@Override
	public void setConfiguration(ConnectionConfiguration connectionConfiguration) {
		// A null argument is replaced by the sentinel, so the field is never null.
		if (connectionConfiguration != null) {
			configuration = connectionConfiguration;
		}
		else {
			configuration = nullConfiguration;
		}
	}

	@Override
	public ConnectionConfiguration getConfiguration() {
		// Non-sentinel configurations are returned as new copies, so a caller's setHost or setPort
		// does not change this connection. The sentinel itself is returned, which keeps the
		// identity test in hasNullConfiguration working.
		return configuration == nullConfiguration ? nullConfiguration : new ConnectionConfiguration(configuration);
	}

	@Override
	public String getName() {
		return configuration.getName();
	}

	@Override
	public String toString() {
		String host = getHost();

		// With a null host the brackets stay empty, for example "…@1b6d3586[]".
		return getClass().getName() + "@" + Integer.toHexString(hashCode()) + //$NON-NLS-1$
				"[" + (host != null ? getUserID() + "@" + getHost() + ":" + getPort() : "") + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}

	@Override
	@Deprecated
	public boolean isSecure() {
		return configuration.getSecureHint();
	}

	@Override
	@Deprecated
	public String getHost() {
		return configuration.getHost();
	}

	@Override
	@Deprecated
	public int getPort() {
		return configuration.getPort();
	}

	@Override
	@Deprecated
	public String getUserID() {
		return configuration.getUserID();
	}

	@Deprecated
	protected String getPassword() {
		return StringUtil.charArrayToString(configuration.getPasswordAsCharArray());
	}

	protected boolean hasNullConfiguration() {
		// This identity test works only while getConfiguration returns the sentinel uncopied.
		if (this.getConfiguration()==nullConfiguration) {
			return true;
		}
		return false;
	}
}
