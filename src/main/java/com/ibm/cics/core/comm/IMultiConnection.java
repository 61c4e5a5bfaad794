package com.ibm.cics.core.comm;

/**
 * An interface for connections that optionally remember the last
 * connection
 */
public interface IMultiConnection {

	/**
	 * Returns the last connection this connection was connected to or
	 * null if it's never been connected or independent connections from
	 * this one are allowed
	 * 
	 * @return the previous connection or null if independent connections are allowed
	 */
	IConnection getPrevious();
	/**
	 * Sets the previous connection
	 * @param previous the previous connection
	 */
	void addPrevious(IConnection previous);
}
