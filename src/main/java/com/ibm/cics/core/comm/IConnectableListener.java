package com.ibm.cics.core.comm;

/**
 * 
 *
 * @deprecated No longer used
 */
@Deprecated
public interface IConnectableListener {

	/**
	 * This type still has to exist because the deprecated IConnectable.addListener method takes it
	 * as a parameter.
	 */
	public static final String COPYRIGHT = "Licensed Materials - Property of Acme Systems 5655EX1 (c) Copyright Acme Systems Inc. 2009, 2013 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Systems Inc.";

	/**
	 * Callback for when an exception is thrown during a particular activity
	 *
	 */
	void exception(Exception e); 
	/**
	 * Callback for when a disconnect finishes
	 *
	 */
	void disconnected(); 
}
