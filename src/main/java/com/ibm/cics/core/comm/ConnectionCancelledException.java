package com.ibm.cics.core.comm;

/**
 * 
 * A type of ConnectionException that can be thrown on demand as a mechanism to 
 * cancel any operation that may be required as part of establishing a connection
 *
 */
public class ConnectionCancelledException extends ConnectionException {

	static final String COPYRIGHT = "Licensed Materials - Property of IBM 5655EX1 (c) Copyright IBM Corp. 2013 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
	
	/**
	 * Creates a new ConnectionCancelledException
	 */
	public ConnectionCancelledException() {
		// Every instance carries the same fixed message, so callers tell cancellation apart by the
		// exception type rather than by the text.
		super("Connection cancelled"); //$NON-NLS-1$
	}

}
