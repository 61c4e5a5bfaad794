package com.ibm.cics.core.comm;

/**
 * <p>
 * Interface for listening to events raised by {@link IConnectable}. 
 * </p> 
 * <p>
 * <strong>EXPERIMENTAL</strong>. This interface or and associated interfaces are part of an interim API that is still under development and 
 * expected to change significantly before reaching stability. It is not recommended that third party tools begin to use this API.
 * </p>
 * 
 * @noimplement This interface is not intended to be implemented by clients.  Clients should instead use the class {@link com.ibm.cics.core.comm.ConnectableAdaptor} 
 */
public interface IConnectableListener2 {

	/**
	 * The callback names the failing connectable, so one listener registered on several
	 * connectables can tell them apart. The parameter is typed IConnectable, not IConnectable2.
	 */
	public static final String COPYRIGHT = "Licensed Materials - Property of Acme Systems 5655EX1 (c) Copyright Acme Systems Inc. 2010, 2013 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Systems Inc.";

	/**
	 * Callback for when an exception is thrown while processing a request
	 * for the specified {@link IConnectable2}
	 * 
	 * @param connectable the connectable on which the exception occurred
	 * @param e the exception 
	 */
	public void exception(IConnectable connectable, Exception e); 
}
