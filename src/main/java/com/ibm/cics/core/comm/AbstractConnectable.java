package com.ibm.cics.core.comm;

import com.ibm.cics.common.util.Debug;

import java.util.logging.Logger;

/**
 * An abstract implementation of the {@link IConnectable} interface which holds an {@link IConnection} and handles
 * disconnecting it.
 * 
 */
public abstract class AbstractConnectable implements IConnectable {

	static final String COPYRIGHT = "Licensed Materials - Property of IBM 5655EX1 (c) Copyright IBM Corp. 2010, 2013 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

	private static Logger logger = Logger.getLogger("com.ibm.cics.core.comm");
	
	/**
	 * Null until setConnection is called; every method here treats null as not connected.
	 */
	private IConnection connection;

	/**
	 * {@inheritDoc}
	 */
	public void setConnection(IConnection connection) {
		Debug.event(logger, getClass().getName(), "setConnection", this, connection); //$NON-NLS-1$		
		this.connection = connection;
	}
	
	public IConnection getConnection() {
		return this.connection;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isConnected() {
		// A missing connection counts as disconnected rather than raising an error.
		if (this.connection!=null && this.connection.isConnected())
			return true;
		else 
			return false;
	} /* end isConnected() */

	
	/**
	 * {@inheritDoc}
	 */
	public void disconnect() throws ConnectionException {
		// With no connection this does nothing. Otherwise the disconnect runs while holding the
		// connection's monitor, so it is serialised with other code locking the same connection.
		if (this.connection!=null)
			synchronized (this.connection) {
				connection.disconnect();						
			}
	}

	/** @deprecated no longer used */
	@Deprecated
	public void addListener(IConnectableListener connectableListener) {
		// do nothing
	}
	
	/** @deprecated no longer used */
	@Deprecated
	public void removeListener(IConnectableListener listener) {
		// do nothing
	}
	

} /* end class AbstractConnectable */
