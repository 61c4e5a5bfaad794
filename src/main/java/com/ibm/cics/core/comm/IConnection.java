package com.ibm.cics.core.comm;

/**
 * <p>
 * Represents a connection (perhaps to a CICS Transaction Server)
 * </p>
 * 
 */
public interface IConnection {

	/**
	 * getName, getHost and isSecure are deprecated in favour of reading getConfiguration().
	 * getPort and getUserID mirror the configuration too but are not deprecated. isSecure may
	 * differ from what the configuration requested.
	 */
	public static final String COPYRIGHT = "Licensed Materials - Property of Acme Systems 5655EX1 (c) Copyright Acme Systems Inc. 2009, 2017 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Systems Inc.";

	/**
	 * Sets the configuration for this connection 
	 * @param configuration
	 */
	public void setConfiguration(ConnectionConfiguration configuration);

	/**
	 * Gets the configuration that is set for this connection 
	 */
	public ConnectionConfiguration getConfiguration();
	
	/**
	 * Connect this connection
	 * @throws ConnectionException
	 */
	public void connect() throws ConnectionException;

	/**
	 * Disconnect this connection
	 * @throws ConnectionException
	 */
	public void disconnect() throws ConnectionException;
	/**
	 * This value is equivalent to {@code getConfiguration().getName();}
	 * @see #getConfiguration()
	 * @see ConnectionConfiguration#getName()
	 * @return the name associated with this connection
	 * @deprecated for populated configuration objects this value matches {@code getConfiguration().getName()}
	 */
	@Deprecated
	public String getName();
	/**
	 * This value is equivalent to {@code getConfiguration().getHost();}
	 * @see #getConfiguration()
	 * @see ConnectionConfiguration#getHost()
	 * @return the host associated with this connection
	 * @deprecated for populated configuration objects this value matches {@code getConfiguration().getHost()}
	 */
	@Deprecated
	public String getHost();
	/**
	 * This value is equivalent to {@code getConfiguration().getPort();}
	 * @see #getConfiguration()
	 * @see ConnectionConfiguration#getPort()
	 * @return the port associated with this connection
	 */
	public int getPort();
	/**
	 * This value is equivalent to {@code getConfiguration().getUserID();}
	 * @see #getConfiguration()
	 * @see ConnectionConfiguration#getUserID()
	 * @return the userID associated with this connection
	 */
	public String getUserID();
	/**
	 * If this connection established successfully?
	 * @return true if the connection is established
	 */
	public boolean isConnected();

	/** 
	 * Returns whether a secure connection was made. For HTTP
	 * connections this indicates whether or not HTTPS was used.
	 * Note that the property returned via this call <em>may</em>
	 * differ form the one indicated by the configuration.
	 * 
	 * @return whether or not the connection is secure
	 * @deprecated for populated configuration objects this value matches {@code getConfiguration().isSSL()}
	 */
	@Deprecated
	public boolean isSecure();
	
	/**
	 * Does this connection support model updates?
	 * 
	 * @return true if this connection supports model updates, otherwise
	 * it's assumed to be read-only.
	 */
	public default boolean supportsModelUpdates() {
		// Implementations that do not override this are treated as read-only.
		return false;
	}
}
