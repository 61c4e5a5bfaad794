package com.ibm.cics.common.util;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes a class's trace through java.util.logging, to the logger named after the class, so that the level set on a
 * parent logger (such as "com.ibm.cics.core.comm") governs it.
 */
public class Debug {

	private final Logger logger;
	private final String className;

	/**
	 * @param clazz the class whose trace this writes
	 */
	public Debug(Class<?> clazz) {
		className = clazz.getName();
		logger = Logger.getLogger(className);
	}

	/**
	 * Traces the entry to a method, with its arguments.
	 * @param method the method name
	 * @param data the arguments
	 */
	public void enter(String method, Object... data) {
		log(logger, Level.FINER, className, method, "ENTRY", data, null); //$NON-NLS-1$
	}

	/**
	 * Traces the exit from a method, with its result.
	 * @param method the method name
	 * @param data the result
	 */
	public void exit(String method, Object... data) {
		log(logger, Level.FINER, className, method, "RETURN", data, null); //$NON-NLS-1$
	}

	/**
	 * Traces an event within a method.
	 * @param method the method name
	 * @param data the data of the event
	 */
	public void event(String method, Object... data) {
		log(logger, Level.FINE, className, method, "EVENT", data, null); //$NON-NLS-1$
	}

	/**
	 * Traces an event within a method of the named class to the given logger.
	 * @param logger the logger to write to
	 * @param className the name of the class
	 * @param method the method name
	 * @param data the data of the event
	 */
	public static void event(Logger logger, String className, String method, Object... data) {
		log(logger, Level.FINE, className, method, "EVENT", data, null); //$NON-NLS-1$
	}

	/**
	 * Logs information.
	 * @param method the method name
	 * @param data the information
	 */
	public void info(String method, Object... data) {
		log(logger, Level.INFO, className, method, "", data, null); //$NON-NLS-1$
	}

	/**
	 * Logs a warning.
	 * @param method the method name
	 * @param t the cause of the warning
	 */
	public void warning(String method, Throwable t) {
		log(logger, Level.WARNING, className, method, String.valueOf(t), null, t);
	}

	/**
	 * Logs an error.
	 * @param method the method name
	 * @param t the error
	 */
	public void error(String method, Throwable t) {
		log(logger, Level.SEVERE, className, method, String.valueOf(t), null, t);
	}

	/**
	 * Logs an error.
	 * @param method the method name
	 * @param message the message
	 */
	public void error(String method, String message) {
		log(logger, Level.SEVERE, className, method, message, null, null);
	}

	/**
	 * Logs an error.
	 * @param method the method name
	 * @param message the message
	 * @param t the error
	 */
	public void error(String method, String message, Throwable t) {
		log(logger, Level.SEVERE, className, method, message, null, t);
	}

	private static void log(Logger logger, Level level, String className, String method, String message, Object[] data, Throwable t) {
		if (logger.isLoggable(level)) {
			String text = message;
			if (data != null && data.length > 0) {
				String values = Arrays.deepToString(data);
				text += (text.isEmpty() ? "" : " ") + values.substring(1, values.length() - 1); //$NON-NLS-1$ //$NON-NLS-2$
			}
			logger.logp(level, className, method, text, t);
		}
	}
}
