package com.ibm.cics.core.comm;

/**
 * <p>
 * An extension to the IConnectable interface that is for local connectables.
 * <strong>EXPERIMENTAL</strong>. This interface or and associated interfaces
 * are part of an interim API that is still under development and expected to
 * change significantly before reaching stability. It is not recommended that
 * third party tools begin to use this API.
 * </p>
 * 
 * @noimplement This interface is not intended to be implemented by clients.
 *              Clients should instead use the class
 *              {@link com.ibm.cics.core.comm.ConnectableAdaptor}
 */
public interface IConnectable2 extends IConnectable {

	public static final String COPYRIGHT = "Licensed Materials - Property of Acme Systems 5655EX1 (c) Copyright Acme Systems Inc. 2010, 2013 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Systems Inc.";

	/**
	 * Adds a listener.
	 * 
	 * @param listener  the listener to add.
	 */
	public void addListener(IConnectableListener2 listener);
	/**
	 * Removes a listener.
	 * 
	 * @param listener the listener to remove.
	 */
	public void removeListener(IConnectableListener2 listener);	
}
