package com.ibm.cics.core.comm;

/**
 * The subclass of a {@link ConnectionException} which should be thrown when authentication details are incorrect or not
 * supplied, such as an incorrect userid/password on a username-password connection.
 */
public class AuthenticationException extends ConnectionException {

	static final String COPYRIGHT = "Licensed Materials - Property of IBM 5655EX1 (c) Copyright IBM Corp. 2009, 2013 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new {@link AuthenticationException} with the given message
	 * @param message the exception message
	 */
	public AuthenticationException(String message) {
		super(message);
	}

	/**
	 * Creates a new {@link AuthenticationException} with the given message; the credentials ID is ignored.
	 * 
	 * @param message the exception message
	 * @param credentialsId the credentials ID
	 * @deprecated in favour of {@link #AuthenticationException(String)}
	 */
	@Deprecated
	public AuthenticationException(String message, String credentialsId) {
		// The credentials ID is discarded, so it cannot be recovered from this exception.
		super(message);
	}

	/**
	 * No longer tracks the credentials ID.
	 * 
	 * @return always null
	 */
	@Deprecated
	public String getCredentialsID() {
		// Always null, whichever constructor created the exception.
		return null;
	}

}
