package com.ibm.cics.core.comm;

/**
 * Implemented by {@link IConnectable}s that can be connected to more than
 * one {@link IConnection} simultaneously.
 */
public interface IMultiConnectable extends IConnectable{

	/**
	 * @return the previous connection or null if there is none or if it is not applicable
	 */
	IConnection getPreviousConnection();
	/**
	 * Disconnect the given connection from this IConnectable.  Some IConnectables
	 * support only one connection; in this case the name is entirely ignored.
	 */
	public void disconnect(String name) throws ConnectionException;

}
