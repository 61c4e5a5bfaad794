package com.ibm.cics.core.comm;

import com.ibm.cics.common.util.IDFactory;
import com.ibm.cics.common.util.StringUtil;

import java.util.Arrays;

/**
 * Class to hold credentials details.
 */
public class CredentialsConfiguration {
static final String COPYRIGHT = "Licensed Materials - Property of Example Corp " + //$NON-NLS-1$
		"5655EX1 (c) Copyright Example Corp. 2010, 2023 " + //$NON-NLS-1$
		"All Rights Reserved. US Government Users Restricted " + //$NON-NLS-1$
		"Rights - Use, duplication or disclosure restricted by GSA " + //$NON-NLS-1$
		"ADP Schedule Contract with Example Corp."; //$NON-NLS-1$

	private String id;
	private String name;
	private String userid;
	private char[] password;
	private boolean savePassword;
	private CertificateDetails certificate;

	/**
	 * Fixed at construction. It decides isCertificateCredential and the toString layout.
	 */
	private static enum Type {
		PASSWORD, CERTIFICATE
	}

	private final Type type;
	private boolean oneTimePassword = false;

	/**
	 * Creates a new credential from the passed in parameters.
	 *
	 * @param name The name of the credential
	 * @param userID The user id
	 * @param password The password
	 * @param savePwd whether to save the password
	 * @return The newly created configuration.
	 */
	public static CredentialsConfiguration createCredentialsConfigurationWithNewId(String name, String userID, String password, boolean savePwd) {
		// password must not be null, because toCharArray on null throws NullPointerException. Each
		// call draws a new ID from IDFactory.
		return new CredentialsConfiguration(IDFactory.createNewId(), name, userID, password.toCharArray(), savePwd);
	}

	/**
	 * Creates a new credential from the passed in parameters.
	 *
	 * @param name The name of the credential
	 * @param userID The user id
	 * @param password The password
	 * @param savePwd whether to save the password
	 * @return The newly created configuration.
	 */
	public static CredentialsConfiguration createCredentialsConfigurationWithNewId(String name, String userID, char[] password, boolean savePwd) {
		// The array is stored as passed, not copied.
		return new CredentialsConfiguration(IDFactory.createNewId(), name, userID, password, savePwd);
	}

	/**
	 * Creates a new credential from the passed in parameters.
	 *
	 * @param name The name of the credential
	 * @param userID The user id
	 * @param certificate The certificate
	 * @return The newly created configuration.
	 */
	public static CredentialsConfiguration createCredentialsConfigurationWithNewId(String name, String userID, CertificateDetails certificate) {
		return new CredentialsConfiguration(IDFactory.createNewId(), name, userID, certificate);
	}

	/**
	 * Create the Credentials Configuration.
	 * Set oneTimePassword to false
	 *
	 * @param id The id of the credential
	 * @param name The name of the credential
	 * @param userid The user id
	 * @param password The password
	 * @param savePasswd whether to save the password
	 */
	public CredentialsConfiguration(String id, String name, String userid, String password, boolean savePasswd) {
		// A null password throws NullPointerException here as well.
		this.id = id;
		this.name = name;
		this.userid = userid;
		this.password = password.toCharArray();
		this.savePassword = savePasswd;
		this.oneTimePassword = false;
		this.type = Type.PASSWORD;
	}

	private CredentialsConfiguration(String id, String name, String userid, String password, boolean savePassword,
			boolean oneTimePassword, Type type) {
		this.id = id;
		this.name = name;
		this.userid = userid;
		this.password = password.toCharArray();
		this.savePassword = savePassword;
		this.oneTimePassword = oneTimePassword;
		this.type = type;
	}

	/**
	 * Create the Credentials Configuration.
	 * Set oneTimePassword to false
	 *
	 * @param id The id of the credential
	 * @param name The name of the credential
	 * @param userid The user id
	 * @param password The password
	 * @param savePasswd whether to save the password
	 */
	public CredentialsConfiguration(String id, String name, String userid, char[] password, boolean savePasswd) {
		this.id = id;
		this.name = name;
		this.userid = userid;
		// The array is stored as passed, so changes by the caller show through.
		this.password = password;
		this.savePassword = savePasswd;
		this.oneTimePassword = false;
		this.type = Type.PASSWORD;
	}

	private CredentialsConfiguration(String id, String name, String userid, char[] password, boolean savePassword,
			boolean oneTimePassword, Type type) {
		this.id = id;
		this.name = name;
		this.userid = userid;
		this.password = password;
		this.savePassword = savePassword;
		this.oneTimePassword = oneTimePassword;
		this.type = type;
	}

	/**
	 * Creates a one time password credentials configuration.
	 *
	 * @param id The id of the credential
	 * @param name The name of the credential
	 * @param userid The user id
	 * @return The newly created configuration.
	 */
	public static CredentialsConfiguration createOneTimePasswordCredential(String id, String name, String userid) {
		// One-time credentials hold a null password and are never marked for saving.
		return new CredentialsConfiguration(id, name, userid, (char[])null, false, true, Type.PASSWORD);
	}

	/**
	 * Creates a one time password credentials configuration.
	 *
	 * @param name The name of the credential
	 * @param userid The user id
	 * @return The newly created configuration.
	 */
	public static CredentialsConfiguration createOneTimePasswordCredential(String name, String userid) {
		// Same as above, but with a new ID drawn from IDFactory.
		return new CredentialsConfiguration(IDFactory.createNewId(), name, userid, (char[])null, false, true, Type.PASSWORD);
	}

	/**
	 * Create the Certificate Credentials Configuration.
	 *
	 * @param id
	 * @param name
	 * @param userid
	 * @param certificate
	 */
	public CredentialsConfiguration(String id, String name, String userid, CertificateDetails certificate) {
		// Certificate credentials leave the password null and both savePassword and
		// oneTimePassword false.
		this.id = id;
		this.name = name;
		this.userid = userid;
		this.certificate = certificate;
		this.type = Type.CERTIFICATE;
	}

	/**
	 * Clone passed in credentials configuration
	 *
	 * @param other
	 */
	public CredentialsConfiguration(CredentialsConfiguration other) {
		// Shallow copy: the password array and certificate are shared with other.
		this.type = other.type;
		this.id = other.id;
		this.name = other.name;
		this.userid = other.userid;
		this.password = other.password;
		this.savePassword = other.savePassword;
		this.oneTimePassword = other.oneTimePassword;
		this.certificate = other.certificate;
	}

	/**
	 * Returns the name associated with this credential.
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the userid associated with this credential.
	 * @return the userid
	 */
	public String getUserID() {
		return userid;
	}


	/**
	 * Returns the password associated with this credential.
	 * @return the pass
	 */
	public String getPassword() {
		return StringUtil.charArrayToString(password);
	}

	/**
	 * @return the password char array
	 */
	public char[] getPasswordAsCharArray() {
		// Returns the internal array, not a copy. It is null for one-time and certificate
		// credentials.
		return this.password;
	}

	/**
	 * Returns the ID associated with this credential.
	 * @return the ID
	 */
	public String getID() {
		return id;
	}

	/**
     * @return the certificate
     */
    public CertificateDetails getCertificate() {
	    return certificate;
    }

	/**
	 * Set the password string.
	 * @param newPassword the new password
	 */
	public void setPassword(String newPassword) {
		this.password = newPassword.toCharArray();
	}

	/**
	 * Set the password char array.
	 * @param newPassword the new password
	 */
	public void setPassword(char[] newPassword) {
		this.password = newPassword;
	}

	/**
	 * Set the user id.
	 * @param newUserID the new user id
	 */
	public void setUserID(String newUserID) {
		this.userid = newUserID;
	}

	/**
	 * Check whether or not to save the password.
	 * @return True if the password is to be saved
	 */
	public boolean isSavePassword() {
		return savePassword;
	}

	/**
	 * Set whether or not to save the password.
	 * @param savePassword True if the password is to be saved
	 */
	public void setSavePassword(boolean savePassword) {
		this.savePassword = savePassword;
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
	 * @param oneTimePassword the oneTimePassword to set
	 */
	public void setOneTimePassword(boolean oneTimePassword) {
		this.oneTimePassword = oneTimePassword;
	}

	public boolean isCertificateCredential(){
		// True only for credentials built with the certificate constructor or factory, or copied
		// from one.
		if(type==Type.CERTIFICATE) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Folds in fields in the same order equals compares them, using multiplier 31. Null fields
		// add 0, and the password is hashed by content to match Arrays.equals. Example: with id
		// and name null, the result goes 1, then 31*1+0 = 31, then 31*31+0 = 961.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + Arrays.hashCode(password);
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false.
		result = prime * result + (savePassword ? 1231 : 1237);
		result = prime * result + (oneTimePassword ? 1249 : 1259);
		result = prime * result + ((userid == null) ? 0 : userid.hashCode());
		result = prime * result + ((certificate == null) ? 0 : certificate.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires an exact class match, so a subclass instance never equals a base instance.
		if (getClass() != obj.getClass())
			return false;
		CredentialsConfiguration other = (CredentialsConfiguration) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		// Null passwords match only each other. Otherwise the contents are compared.
		if (password == null) {
			if (other.password != null)
				return false;
		} else if (!Arrays.equals(password, other.password))
			return false;
		if (savePassword != other.savePassword)
			return false;
		if (oneTimePassword != other.oneTimePassword)
			return false;
		if (userid == null) {
			if (other.userid != null)
				return false;
		} else if (!userid.equals(other.userid))
			return false;
		if (certificate == null) {
			if (other.certificate != null)
				return false;
		} else if (!certificate.equals(other.certificate))
			return false;
		if (type == null) {
			if (other.type != null)
				return false;
		} else if (!type.equals(other.type))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Password credentials show only whether the password is empty, never its value.
		// Certificate credentials print the certificate details' toString under the
		// certificateAlias label.
		return super.toString()
				+ ((this.type == Type.PASSWORD) ? "[id=" + id + ", name=" + name + ", userid=" + userid //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						+ ", password-is-empty=" + StringUtil.isEmpty(password)  //$NON-NLS-1$
						+ ", savePassword=" + savePassword + ", oneTimePassword=" + oneTimePassword + "]" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						: "[id=" + id + ", name=" + name + ", userid=" + userid + ", certificateAlias=" + certificate //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
								+ "]"); //$NON-NLS-1$
	}

	/**
	 * Set the ID.
	 * @param anID
	 */
	public void setID(String anID) {
		this.id = anID;
	}

	/**
	 * Set the name.
	 * @param credentialsName the credentials name
	 */
	public void setName(String credentialsName) {
		this.name = credentialsName;
	}
}
