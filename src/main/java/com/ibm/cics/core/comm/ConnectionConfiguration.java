package com.ibm.cics.core.comm;

import com.ibm.cics.common.util.Debug;
import com.ibm.cics.common.util.StringUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A connection configuration is a container class for all the data required to
 * establish a connection.
 *
 * <p>
 * ConnectionConfigurations can be treated as being mutable, but their implementation
 * is not threadsafe.
 */
public class ConnectionConfiguration {

	static final String COPYRIGHT = "Licensed Materials - Property of Example Corp " + //$NON-NLS-1$
			"5655EX1 (c) Copyright Example Corp. 2009, 2023 " + //$NON-NLS-1$
			"All Rights Reserved. US Government Users Restricted " + //$NON-NLS-1$
			"Rights - Use, duplication or disclosure restricted by GSA " + //$NON-NLS-1$
			"ADP Schedule Contract with Example Corp."; //$NON-NLS-1$

	private String configID;			// Configuration ID
	private String name;                // Connection Name as displayed by UI
	private String host;				// Host of the target server
	private int port;					// Port of the target server
	private String credentialsID;		// Credentials
	/**
	 * Starts as the shared immutable empty map. extendedAttributesNeedToBeMutable replaces it
	 * before any write.
	 */
	private Map<String, String> extendedAttributes = Collections.emptyMap();

	private static final Debug DEBUG = new Debug(ConnectionConfiguration.class);

	private String userID;
	private char[] password;
	private CertificateDetails certificate;
	private boolean ssl;
	private boolean sslConfirmation = false;
	private boolean oneTimePassword = false; // Denotes whether the credential is one time or not

	/**
	 * Creates a basic ConnectionConfiguration.
	 * Explicit credentials are used, and the created configuration
	 * will have a id equal to its name.
	 *
	 * @param host
	 * @param port
	 * @param userID
	 * @param password
	 */
	@Deprecated
	public ConnectionConfiguration(String name,
				 String host,
				 int port,
				 String userID,
				 String password) {
		// password must not be null, because toCharArray on null throws NullPointerException. The
		// char[] form instead maps null to an empty array.
		this(name, host, port, userID, password.toCharArray());
	}

	/**
	 * Creates a basic ConnectionConfiguration.
	 * Explicit credentials are used, and the created configuration
	 * will have a id equal to its name.
	 *
	 * @param host
	 * @param port
	 * @param userID
	 * @param password
	 */
	public ConnectionConfiguration(String name,
				 String host,
				 int port,
				 String userID,
				 char[] password) {
		this(name, host, port, userID, password, false);
	}

	/**
	 * Creates a basic ConnectionConfiguration.
	 * Explicit credentials are used, and the created configuration
	 * will have a id equal to its name.
	 *
	 * @param name
	 * @param host
	 * @param port
	 * @param userID
	 * @param password
	 * @param secureHint
	 */
	public ConnectionConfiguration(String name,
				 String host,
				 int port,
				 String userID,
				 String password,
				 boolean secureHint) {
		// The ID defaults to the name, so a later setName leaves the ID unchanged.
		this.configID = name;
		this.name = name;
		this.host = host;
		this.port = port;

		// A null user ID or password becomes an empty value, and credentialsID is empty rather
		// than null.
		this.userID = userID != null ? userID : ""; //$NON-NLS-1$
		this.password = password != null ? password.toCharArray() : new char[0];
		this.credentialsID = ""; // Don't have a null value for this, have an empty string instead. //$NON-NLS-1$

		this.ssl = secureHint;
	}

	/**
	 * Creates a basic ConnectionConfiguration.
	 * Explicit credentials are used, and the created configuration
	 * will have a id equal to its name.
	 *
	 * @param host
	 * @param port
	 * @param userID
	 * @param password
	 * @param secureHint
	 */
	public ConnectionConfiguration(String name,
				 String host,
				 int port,
				 String userID,
				 char[] password,
				 boolean secureHint) {
		this.configID = name;
		this.name = name;
		this.host = host;
		this.port = port;

		this.userID = userID != null ? userID : ""; //$NON-NLS-1$
		// The array is kept as passed, not copied, so later changes by the caller show through.
		this.password = password != null ? password : new char[0];
		this.credentialsID = ""; // Don't have a null value for this, have an empty string instead. //$NON-NLS-1$

		this.ssl = secureHint;
	}

	/**
	 * Creates a basic ConnectionConfiguration.
	 * Secure credentials are used, and the created configuration
	 * will have a id equal to its name
	 * @param name
	 * @param host
	 * @param port
	 * @param credentialsID
	 */
	@Deprecated
	public ConnectionConfiguration(String name,
				String host,
				int port,
				String credentialsID) {
		this(name, name, host, port, credentialsID, false);
	}

	/**
	 * Creates a basic ConnectionConfiguration.
	 * Secure credentials are used.
	 *
	 * @param id
	 * @param name
	 * @param host
	 * @param port
	 * @param credentialsID
	 */
	public ConnectionConfiguration(String id,
				String name,
				String host,
				int port,
				String credentialsID) {
		this(id, name, host, port, credentialsID, false);
	}

	/**
	 * Creates a basic ConnectionConfiguration.
	 * Secure credentials are used.
	 *
	 * @param id
	 * @param name
	 * @param host
	 * @param port
	 * @param credentialsID
	 */
	public ConnectionConfiguration(String id,
				String name,
				String host,
				int port,
				String credentialsID,
				boolean secureHint) {
		this.configID = id;
		this.name = name;
		this.host = host;
		this.port = port;

		// Secure-credential form: user ID and password stay empty, and credentialsID (possibly
		// null) names the stored credentials.
		this.userID = ""; // Don't have a null value for this, have an empty string instead. //$NON-NLS-1$
		this.password = new char[0];
		this.certificate = null;
		this.credentialsID = credentialsID;

		this.ssl = secureHint;
	}

	/**
	 * Copies every field but takes a new ID. The password array and certificate are shared with
	 * other. Extended attributes go into a new map, so setExtendedAttribute on the copy does not
	 * touch other.
	 */
	public ConnectionConfiguration(String newID, ConnectionConfiguration other) {
		this.configID = newID;
		this.name = other.name;
		this.host = other.host;
		this.port = other.port;
		this.userID = other.userID;
		this.password = other.password;
		this.certificate = other.certificate;
		this.credentialsID = other.credentialsID;
		this.oneTimePassword = other.oneTimePassword;
		this.ssl = other.ssl;
		this.sslConfirmation = other.sslConfirmation;

		// An empty source leaves this copy on the shared empty map.
		Iterator<String> otherKeys = other.extendedAttributes.keySet().iterator();
		while (otherKeys.hasNext()){
			String key = otherKeys.next();
			extendedAttributesNeedToBeMutable();
			extendedAttributes.put(key, other.extendedAttributes.get(key));
		}
	}

	/**
	 * Constructor that clones the supplied ConnectionConfiguration.
	 *
	 * @param other
	 *            the ConnectionConfiguration to clone.
	 */
	public ConnectionConfiguration(ConnectionConfiguration other) {
		this(other.configID, other);
	}

	/**
	 * Creates a ConnectionConfiguration with secure credentials and an SSL
	 * confirmation status. Certificate details are not set.
	 *
	 * @param id
	 * @param name
	 * @param host
	 * @param port
	 * @param credentialsID
	 * @param secure
	 * @param confirmedSecurity
	 */
	public ConnectionConfiguration(String id, String name, String host, int port, String credentialsID, boolean secure, boolean confirmedSecurity) {
		// Same as the six-argument secure form, plus the SSL confirmation flag.
		this.configID = id;
		this.name = name;
		this.host = host;
		this.port = port;

		this.userID = ""; // Don't have a null value for this, have an empty string instead. //$NON-NLS-1$
		this.password = new char[0];
		this.certificate = null;
		this.credentialsID = credentialsID;

		this.ssl = secure;
		this.sslConfirmation = confirmedSecurity;
	}

	private void extendedAttributesNeedToBeMutable() {
		// Identity test against the singleton that Collections.emptyMap() returns. Writing to that
		// map would throw UnsupportedOperationException.
		if (extendedAttributes == Collections.EMPTY_MAP) extendedAttributes = new HashMap<String, String>();
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the host
	 */
	public String getHost() {
		return host;
	}

	/**
	 * @param host the host to set
	 */
	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * @return the port
	 */
	public int getPort() {
		return port;
	}

	/**
	 * @param port the port to set
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * @return the credentialsID
	 */
	public String getCredentialsID() {
		return credentialsID;
	}

	/**
	 * @param credentialsID the credentialsID to set
	 */
	public void setCredentialsID(String credentialsID) {
		this.credentialsID = credentialsID;
	}

	/**
	 * @return the userID
	 */
	public String getUserID() {
		return userID;
	}

	/**
	 * @param userID the userID to set
	 */
	public void setUserID(String userID) {
		this.userID = userID;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return StringUtil.charArrayToString(password);
	}

	/**
	 * @return the password char array
	 */
	public char[] getPasswordAsCharArray() {
		// Returns the internal array itself, so changes to it change this configuration.
		return this.password;
	}

	/**
	 * @param password the password to set
	 */
	public void setPassword(String password) {
		// A null password throws NullPointerException here.
		this.password = password.toCharArray();
	}

	/**
	 * @param password the password to set
	 */
	public void setPassword(char[] password) {
		this.password = password;
	}

	/**
	 * @return the certificate details
	 */
	public CertificateDetails getCertificateDetails() {
		return certificate;
	}

	/**
	 * @param certificate certificate details to set
	 */
	public void setCertificateDetails(CertificateDetails certificate) {
		this.certificate = certificate;
	}

	@Override
	public String toString(){
		// Extended attributes render as {key=value,key=value,}, with a comma after each entry.
		// User ID and password are left out.
		StringBuffer buffer = new StringBuffer();
		buffer.append("{"); //$NON-NLS-1$
		Iterator<Map.Entry<String, String>> iter = extendedAttributes.entrySet().iterator();
		while (iter.hasNext()){
			Map.Entry<String, String> entry = iter.next();
			buffer.append(entry.getKey());
			buffer.append("="); //$NON-NLS-1$
			buffer.append(entry.getValue());
			buffer.append(","); //$NON-NLS-1$
		}
		buffer.append("}"); //$NON-NLS-1$

		return "ConnectionConfiguration[" + getID() + ", " + getName() + ", Creds=" + getCredentialsID() + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			"@" + getHost() + ":" + getPort() + //$NON-NLS-1$ //$NON-NLS-2$
			", " + ssl + (isSSLConfirmed() ? ", confirmed," : ",") + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			", certificate=" + certificate + " " + //$NON-NLS-1$ //$NON-NLS-2$
			buffer.toString() + "]"; //$NON-NLS-1$
	}

	/**
	 * Denotes whether or not the credential is a one time password credential (that is,
	 * the user is prompted for it every time).
	 *
	 * @return <code>true</code> if the credential is a one time credential.
	 */
	public boolean isOneTimePassword() {
		return oneTimePassword;
	}

	/**
	 * Set whether the credential is a one time credential or not.
	 *
	 * @param isOneTime
	 */
	public void setIsOneTimePassword(boolean isOneTime) {
		this.oneTimePassword = isOneTime;
	}

	/**
	 * Get the set of extended attribute keys.
	 *
	 * @return A Set containing the extended attribute keys.
	 */
	public Set<String> getExtendedKeys() {
		// A view backed by the attribute map. It is read-only while no attribute has been set.
		return extendedAttributes.keySet();
	}

	@Override
	public boolean equals(Object obj) {
		DEBUG.enter("equals", obj); //$NON-NLS-1$
		if (obj instanceof ConnectionConfiguration) {
			// The private overload compares the static fields plus SSL hint, user ID and password
			// content. The SSL confirmation and one-time flags are never compared.
			boolean equal = this.equals((ConnectionConfiguration) obj);
			DEBUG.exit("equals","ObjA: " + equal); //$NON-NLS-1$ //$NON-NLS-2$
			return equal;
		} else {
			// Anything that is not a ConnectionConfiguration falls back to identity, so it is
			// never equal.
			boolean equal = super.equals(obj);
			DEBUG.exit("equals","ObjB: " + equal); //$NON-NLS-1$ //$NON-NLS-2$
			return equal;
		}
	}

	private boolean equals(ConnectionConfiguration other) {
		DEBUG.enter("equals", other); //$NON-NLS-1$
		// Password arrays compare by content, not by reference.
		boolean equal = this.staticallyEquals(other)
		&& ssl == other.ssl
		&& StringUtil.safeEquals(userID, other.userID)
		&& Arrays.equals(password, other.password);

		DEBUG.exit("equals", "CC: " + equal); //$NON-NLS-1$ //$NON-NLS-2$
		return equal;
	}

	/**
	 * Used to check if two configurations have the same static properties.
	 *
	 * <p>This method DOES NOT consider the UserID and Password.
	 *
	 * @param other the ConnectionConfiguration to compare against.
	 * @return true if the two configurations have the same static data,
	 * otherwise returns false.
	 */
	@Deprecated
	public boolean staticallyEquals(ConnectionConfiguration other) {

		final String METHOD_NAME = "staticallyEquals"; //$NON-NLS-1$

		DEBUG.enter(METHOD_NAME);

		// Null never matches. The SSL hint is not part of this comparison.
		if (other == null) {
			DEBUG.exit(METHOD_NAME, "null"); //$NON-NLS-1$
			return false;
		}

		boolean result =  StringUtil.safeEquals(configID, other.configID)
				&& StringUtil.safeEquals(name, other.name)
				&& StringUtil.safeEquals(credentialsID, other.credentialsID)
				&& StringUtil.safeEquals(host, other.host)
				&& StringUtil.safeEquals(extendedAttributes, other.extendedAttributes)
				&& StringUtil.safeEquals(certificate, other.certificate)
				&& port == other.port;

		DEBUG.exit(METHOD_NAME, result);
		return result;
	}

	@Override
	public int hashCode() {
		// Uses only fields that equals also compares, so equal configurations hash equal. User ID
		// and password are left out.
		return Objects.hash(configID, name, credentialsID, host, extendedAttributes, certificate, port, ssl);
	}

	/**
	 * Get the secure hint.
	 * @return the secure hint
	 */
	public boolean getSecureHint() {
		return ssl;
	}

	/**
	 * Set the secure hint.
	 * @param hint the secure hint
	 */
	public void setSecureHint(boolean hint) {
		this.ssl = hint;
	}

	/**
	 * Gets the value assocaiated with this extended attribute.
	 *
	 * @param key
	 *            the attribute key
	 *
	 * @return the extended value
	 */
	public String getExtendedAttribute(String key) {
		return extendedAttributes.get(key);
	}

	/**
	 *
	 * @param key
	 *            the attribute key
	 * @param value
	 *            the attribute value
	 */
	public void setExtendedAttribute(String key, String value) {
		DEBUG.enter("setExtendedAttribute", key, value); //$NON-NLS-1$
		// The map must be swapped for a HashMap before the first put.
		extendedAttributesNeedToBeMutable();
		extendedAttributes.put(key, value);
		DEBUG.exit("setExtendedAttribute"); //$NON-NLS-1$
	}

	/**
	 * Returns an identifier used to identify a configuration within a registry.
	 *
	 * <p>If not specified in the constructor, will have a value equal to its
	 * name.
	 *
	 * @return the id
	 */
	public String getID() {
		return configID;
	}

	/**
	 * Check if SSL has been confirmed for this configuration.
	 * @return true if confirmed, false otherwise.
	 */
	public boolean isSSLConfirmed() {
		return sslConfirmation;
	}

	/**
	 * Set confirmation status for SSL.
	 * @param sslConfirmation
	 */
	public void setSslConfirmation(boolean sslConfirmation) {
		this.sslConfirmation = sslConfirmation;
	}
}
