package com.ibm.cics.core.comm;

import java.util.Date;
import java.util.Objects;

/**
 * Describes a certificate in a key store: its subject, issuer, alias, the source of the key store and its expiry date.
 */
public class CertificateDetails {

	private final String subject;
	private final String issuer;
	private final String alias;
	private final String source;
	private final Date expiryDate;

	/**
	 * @param subject the subject (its common name where it has one)
	 * @param issuer the issuer (its common name where it has one)
	 * @param alias the alias of the certificate in its key store
	 * @param source the source of the key store, such as "SOURCE_CARD"
	 * @param expiryDate the date after which the certificate is not valid, or null if unknown
	 */
	public CertificateDetails(String subject, String issuer, String alias, String source, Date expiryDate) {
		this.subject = subject;
		this.issuer = issuer;
		this.alias = alias;
		this.source = source;
		this.expiryDate = expiryDate;
	}

	/**
	 * @return the subject
	 */
	public String getSubject() {
		return subject;
	}

	/**
	 * @return the issuer
	 */
	public String getIssuer() {
		return issuer;
	}

	/**
	 * @return the alias
	 */
	public String getAlias() {
		return alias;
	}

	/**
	 * @return the source of the key store
	 */
	public String getSource() {
		return source;
	}

	/**
	 * @return the expiry date, or null if unknown
	 */
	public Date getExpiryDate() {
		return expiryDate;
	}

	@Override
	public int hashCode() {
		return Objects.hash(subject, issuer, alias, source, expiryDate);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof CertificateDetails))
			return false;
		CertificateDetails other = (CertificateDetails) obj;
		return Objects.equals(subject, other.subject) && Objects.equals(issuer, other.issuer)
				&& Objects.equals(alias, other.alias) && Objects.equals(source, other.source)
				&& Objects.equals(expiryDate, other.expiryDate);
	}

	@Override
	public String toString() {
		return "CertificateDetails[alias=" + alias + ", subject=" + subject + ", issuer=" + issuer + ", source=" + source //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ ", expiry=" + expiryDate + "]"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
