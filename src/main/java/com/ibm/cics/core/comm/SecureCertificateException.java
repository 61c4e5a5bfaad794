package com.ibm.cics.core.comm;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Thrown when the certificate chain of a server is not trusted by the Explorer trust store. It carries the chain, the
 * name of the connection and the host, so that the user can be asked whether to trust the certificate.
 */
public class SecureCertificateException extends CertificateException {

	private static final long serialVersionUID = 1L;

	private final X509Certificate[] chain;
	private final String name;
	private final String host;

	/**
	 * @param cause the failure of the trust manager
	 * @param chain the server's certificate chain
	 * @param name the name of the connection
	 * @param host the host of the connection
	 */
	public SecureCertificateException(CertificateException cause, X509Certificate[] chain, String name, String host) {
		super(cause.getMessage(), cause);
		this.chain = chain;
		this.name = name;
		this.host = host;
	}

	/**
	 * @return the server's certificate chain
	 */
	public X509Certificate[] getCertificateChain() {
		return chain;
	}

	/**
	 * @return the name of the connection
	 */
	public String getConnectionName() {
		return name;
	}

	/**
	 * @return the host of the connection
	 */
	public String getHost() {
		return host;
	}
}
