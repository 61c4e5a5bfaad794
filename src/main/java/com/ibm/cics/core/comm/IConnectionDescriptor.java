package com.ibm.cics.core.comm;

import java.util.List;

/**
 * Represents a description for a connection. This should 
 * contain enough information to display the connection description
 * in a graphical user interface. 
 *
 */
public interface IConnectionDescriptor {
	/**
	 * A convenience constant that can be used to indicate an accept the default port of the connection
	 */
	public static final String DEFAULT_PORT = "DEFAULT_PORT"; //$NON-NLS-1$
	
	/**
	 * DEFAULT_PORT is a marker string, not a number. Code that reads a port value must test for it
	 * before parsing, because Integer.parseInt would throw on it.
	 */
	public static final String COPYRIGHT = "Licensed Materials - Property of Acme Systems 5655EX1 (c) Copyright Acme Systems Inc. 2009, 2013 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Systems Inc.";
	
	/**
	 * @return the ids of this descriptor
	 */
	public String getId();
	
	/**
	 * @return a descriptive name for this descriptor
	 */
	public String getName();	
	
	/**
	 * Creates an IConnection from this connection descriptor.
	 * @return the connection created from the contained data
	 * @throws ConnectionException if the connection cannot be created 
	 */
	public IConnection createConnection() throws ConnectionException; 
	
	/**
	 * @return the category requested by this connection
	 */
	public IConnectionCategory getCategory();
	/**
	 * @return true if this descriptor use SSL
	 */
	public boolean isSSLEnabled();
	
	/**
	 * @return true if this descriptor use Certificate authentication 
	 */
	public boolean isCertificateAuth();
	
	/**
	 * @return true if this descriptor requires bind-user information
	 */
	public boolean isMFAAuth();
	
	/**
	 * This enum drives validation and rendering of an ExtendedAttribute in the front end. STRING
	 * holds plain text. CONNECTION_ID is for attributes that name one of a composite connection's
	 * sub-connections. Adding a constant means every switch over this type needs a new case.
	 * getExtendedAttribute returns null for an unknown key.
	 */
	public enum ExtendedAttributeType{
		STRING, CONNECTION_ID;
	}
	
	/**
	 * This is an attribute used to configure the connection or one of the required sub connections (for
	 * composite connections)
	 */
	public interface ExtendedAttribute{
		/**
		 * A key that is unique, but can be used to identify an attribute
		 * @return a key that is unique, but can be used to identify an attribute
		 */
		public String getKey();
		/**
		 * A default value for this attribute if there is one
		 * @return default value for this attribute if there is one
		 */
		public String getDefault();
		/**
		 * Indicates the type of this attribute this is used for validation and rendering of this 
		 * attribute in the front end
		 * @return the type of this attribute this is used for validation and rendering of this 
		 * attribute in the front end
		 */
		public ExtendedAttributeType getType();
	}
	
	/**
	 * Access additional attributes to assist the configurations creation.
	 * This is useful for composite connections
	 * @return A list of additional attributes specific to the connection
	 */
	List<ExtendedAttribute> getExtendedAttributes();
	
	/**
	 * @param key attribute to find
	 * @return attribute with the given key or null if it is not found
	 */
	ExtendedAttribute getExtendedAttribute(String key);
	
	/**
	 * Returns a list of category helpIds that represent child categories
	 * These may be used by the front end to promote specific connections
	 */
	@Deprecated
	public List<String> getChildCategories();

	/**
	 * @return may be the contributing project for the plug-in or null if unknown
	 */
	public String getContributor();
	
	/**
	 * @return true if this connection is created transiently rather than as a result of configuration.
	 * Transient connections won't be added to any sort of configuration persistence store, they will only
	 * last as long as the application.
	 */
	public boolean isTransient();
	
	/**
	 * @return whether or not this connection descriptor has a factory (rather than being a true "connection descriptor") 
	 */
	public boolean isFactory();
}
