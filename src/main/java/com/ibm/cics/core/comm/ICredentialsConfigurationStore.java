package com.ibm.cics.core.comm;

/**
 * Abstracts the storage of the credentials.
 * 
 * 
 * @deprecated no replacement functionality.
 */
@Deprecated
public interface ICredentialsConfigurationStore {

	/**
	 * findCredentialsConfigurationByID returns null for an unknown ID, so callers must check the
	 * result before using it. A null ID is outside the contract.
	 */
	public static final String COPYRIGHT = "Licensed Materials - Property of Acme Systems 5655EX1 (c) Copyright Acme Systems Inc. 2010, 2013 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Systems Inc.";

	/**
	 * Finds the CredentialsConfiguration with the given ID.
	 * 
	 * @param id the ID of the credentials configuration to retrieve. This should not be
	 *  null
	 * @return the credentials configuration or null if none exists with that ID.
	 */
	CredentialsConfiguration findCredentialsConfigurationByID(String id);
	
	/**
	 * Updates the properties of the given CredentialsConfiguration.
	 *  
	 * @param cc the CredentialsConfiguration to change.
	 */
	void update(CredentialsConfiguration cc);

}
