package com.ibm.cics.core.comm;

import java.util.Map;

/**
 * A composite connection is one that is composed of others
 * 
 */
public interface ICompositeConnection extends IConnection {
	public static final String COPYRIGHT = "Licensed Materials - Property of Acme Systems 5655EX1 (c) Copyright Acme Systems Inc. 2013 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Systems Inc.";
	/**
	 * Call back to inject connection configuration into the connection, and a Map of the included connections keyed under their associated
	 * connection name
	 * @param configuration The configuration that created this connection.
	 * @param connectionMap Mapping of connections to include
	 */
	void setConfiguration(ConnectionConfiguration configuration, Map<String, IConnection> connectionMap);
}
