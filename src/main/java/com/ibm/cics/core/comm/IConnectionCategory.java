package com.ibm.cics.core.comm;

import java.net.URL;

/**
 * <p>
 * Represents a category of connection. 
 * </p>
 */
public interface IConnectionCategory {
	/**
	 * getConnections() may return null rather than an empty array, so callers must test for null.
	 * A null getIconPath() selects the default icon. getType() throws ClassNotFoundException when
	 * the type cannot be resolved.
	 */
	public static final String COPYRIGHT = "Licensed Materials - Property of Acme Systems 5655EX1 (c) Copyright Acme Systems Inc. 2009, 2013 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Systems Inc.";


	/**
	 * @return the name of this category
	 */
	public String getName();

	/**
	 * @return an array of the descriptors of the connections that are available within this category
	 * or null if none is defined
	 */
	public IConnectionDescriptor[] getConnections();

	/**
	 * @return the type of connection created by this category 
	 */
	public String getConnectionType();
	
	/**
	 * @return the id of this connection category
	 */
	public String getId();
	/**
	 * 
	 * @return the abbreviated name of this category
	 */
	public String getAbbreviatedName();
		
	/**
	 * This method returns a URL for the image that represents this connection category. 
	 * This can be null, in which case the default connection category icon is shown.
	 * @return the URL to an image to use to represent the connection category
	 */
	public URL getIconPath();
		
	/**
	 * @return the connection type for which this
	 * category is to be used
	 * @throws ClassNotFoundException if the type cannot be found
	 */
	public Class<? extends IConnection> getType() throws ClassNotFoundException;
	
}
