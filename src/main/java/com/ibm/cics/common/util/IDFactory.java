package com.ibm.cics.common.util;

import java.util.UUID;

/**
 * Makes identifiers.
 */
public class IDFactory {

	private IDFactory() {
	}

	/**
	 * @return a new identifier, different on each call
	 */
	public static String createNewId() {
		return UUID.randomUUID().toString();
	}
}
