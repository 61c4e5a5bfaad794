package com.ibm.cics.core.comm;

/**
 * Represents an object that has an {@link IConnection}. 
 * 
 *
 */
public interface IConnectable {

	public static final String COPYRIGHT = "Licensed Materials - Property of Acme Systems 5655EX1 (c) Copyright Acme Systems Inc. 2009, 2013 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Systems Inc.";

	/**
	 * 
	 * @param connection the connection (note that it does not have to be connected)
	 */
	void setConnection(IConnection connection);

	/**
	 * @return the connection 
	 */
	IConnection getConnection();

	/**
	 * @return true if the connection is not null and is currently connected 
	 */
	boolean isConnected();

	/**
	 * Names the IConnection subtype this connectable expects to be given through setConnection.
	 */
	Class<? extends IConnection> getConnectionType();

	/**
	 * Disconnect from the given IConnectable.
	 * 
	 * The same IConnectable may be disconnected from many IConnectables
	 * at any one time.  A user's explicit disconnect call will disconnect all the IConnectables
	 * and the IConnection, even if the IConnection is still connected from
	 * other IConnectables. 
	 * 
	 * Please note that the disconnection logic uses a reference count, so a disconnect
	 * call against a connectable doesn't guarantee that the IConnection is disconnected.
	 * 
	 * For multiConnectables it is possible to specify a name of a connection under that the object is connected to.
	 * 
	 * @throws ConnectionException 
	 */
	void disconnect() throws ConnectionException;

	/**
	 * @param listener
	 * @deprecated no longer used
	 */
	@Deprecated
	void addListener(IConnectableListener listener);

}
