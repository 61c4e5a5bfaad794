package com.ibm.cics.core.comm;

/**
 * Thrown when the certificate chosen for a connection is not in its key store.
 */
public class MissingCertificateException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the exception message
	 */
	public MissingCertificateException(String message) {
		super(message);
	}
}
