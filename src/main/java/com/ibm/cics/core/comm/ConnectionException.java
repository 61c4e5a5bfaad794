package com.ibm.cics.core.comm;

import java.util.HashMap;
import java.util.Map;

/**
 * Subclass of {@link Exception} which should be thrown from methods associated with connectivity when an error occurs.
 * 
 */
public class ConnectionException extends Exception {

	static final String COPYRIGHT = "Licensed Materials - Property of IBM 5655EX1 (c) Copyright IBM Corp. 2009, 2013 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
	
	private static final long serialVersionUID = 1L;

	@Deprecated
	public enum Type {
		PERMISSION_DENIED, FILE_NOT_FOUND, GENERIC, INVALID_JOB_ID
	};

	/**
	 * Creates a new {@link ConnectionException} with the given message
	 * @param message the exception message
	 */
	public ConnectionException(String message) {
		super(message);
	}
	
	/**
	 * Creates a new {@link ConnectionException} wrapping the given exception
	 * @param ex the wrapped exception
	 */
	public ConnectionException(Exception ex) {
		// Throwable's cause constructor sets the message to the cause's toString, or to null when
		// the cause is null.
		super(ex);
	}
	
	/**
	 * Creates a new {@link ConnectionException} with the given message
	 * @param message the exception message
	 * @param ex the wrapped exception
	 */
	public ConnectionException(String message, Throwable ex){
		super(message, ex);
	}
	/**
	 * Stays GENERIC unless setExceptionType is called; nothing else here changes it.
	 */
	Type type = Type.GENERIC;
	
	/**
	 * Nothing in this class adds entries, so the map is empty unless a caller fills it.
	 */
	private Map<String, String> attributes = new HashMap<String, String>();
	
	/**
	 * Null unless setConfiguration is called, which is what hasConfiguration reports.
	 */
	private ConnectionConfiguration configuration;
	
	
	
	/**
	 * Returns extended attributes of the failed connection (if this exception was thrown while connecting)
	 * @return a map indexing attributes by key
	 * @deprecated can be ignored
	 */
	@Deprecated
	public Map<String, String> getAttributes() {
		// Returns the live map, not a copy, so changes made by callers are seen by later calls.
		return attributes;
	}

	
	/** @deprecated the type is {@link Type#GENERIC} unless set otherwise */
	@Deprecated
	public void setExceptionType(Type type) {
		this.type = type;
	}

	
	/** @deprecated see {@link ConnectionException#setExceptionType(Type)} */
	@Deprecated
	public Type getExceptionType() {
		return type;
	}


	/**
	 * Returns the {@link ConnectionConfiguration} that was used to produce the connection which failed.
	 * 
	 * @return the configuration
	 */
	@Deprecated
	public ConnectionConfiguration getConfiguration() {
		return configuration;
	}


	/**
	 * Sets the {@link ConnectionConfiguration} that was used to produce the connection which failed. 
	 * 
	 * @param config
	 */
	@Deprecated
	public void setConfiguration(ConnectionConfiguration config) {
		this.configuration = config;
	}


	/**
	 * Returns whether a {@link ConnectionConfiguration} is associated with this ConnectionException.
	 * 
	 * @return whether or not this ConnectionException claims to have a connection configuration
	 * @deprecated use {@link ConnectionException#getConfiguration()} and test for null
	 */
	@Deprecated
	public boolean hasConfiguration(){
		if (configuration != null)
			return true;
		else
			return false;
	}
	
}
