package com.ibm.cics.core.comm;

import com.ibm.cics.common.util.Debug;
import com.ibm.cics.core.comm.internal.ConnectionCategory;
import com.ibm.cics.core.comm.internal.ConnectionDescriptor;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

/**
 * Manages the <b>com.ibm.cics.core.comm.connections</b> extension point, reading in the known
 * {@link ConnectionDescriptor}s and {@link ConnectionCategory}s.
 * 
 */
public class ConnectionRegistry {

	static final String COPYRIGHT = "Licensed Materials - Property of IBM 5655EX1 (c) Copyright IBM Corp. 2009, 2013 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
	
	private static final String TAG_CONNECTION = "connection";
	private static final String TAG_CATEGORY = "category";
	
	private static final Debug debug = new Debug(ConnectionRegistry.class);
	
	/**
	 * Created lazily by getConnectionRegistry and then kept for the life of the class.
	 */
	private static ConnectionRegistry registry;
	
	private Set<IConnectionDescriptor> connections = new HashSet<IConnectionDescriptor>();
	private Set<IConnectionCategory> categories = new HashSet<IConnectionCategory>();
	
	private ConnectionRegistry() {
	}

	private void init() {
		IExtensionRegistry extensionRegistry = Platform.getExtensionRegistry();

		IExtensionPoint point = extensionRegistry.getExtensionPoint(Activator.PLUGIN_ID, "connections");
		IExtension[] extensions = point.getExtensions();
		for (int i = 0; i < extensions.length; i++) {
			readExtension(extensions[i]);
		}
		
		// Runs once, after every extension has been read. Each descriptor's category must be a
		// ConnectionCategory, or the cast fails.
		mapConnectionsToCategories();
	}

	private void mapConnectionsToCategories() {
		for (IConnectionDescriptor descriptor : connections) {
			((ConnectionCategory)descriptor.getCategory()).addConnection(descriptor);
		}
		
	}

	private void readExtension(IExtension extension) {
		IConfigurationElement[] elements = extension.getConfigurationElements();
		for (int i = 0; i < elements.length; i++) {
			readElement(elements[i]);
		}
	}

	private void readElement(IConfigurationElement element) {
		// Elements with any other name are ignored.
		if (element.getName().equals(TAG_CONNECTION)) {
			readConnection(element);
		} else if (element.getName().equals(TAG_CATEGORY)) {
			readCategory(element);
		}
	}

	private void readConnection(IConfigurationElement element) {
		debug.enter("readConnection", element);
		
		ConnectionDescriptor connectionDescriptor = new ConnectionDescriptor();
		connectionDescriptor.setConfigurationElement(element);
		connections.add(connectionDescriptor);
		
		debug.exit("readConnection", "added: " + connectionDescriptor);
	}

	private void readCategory(IConfigurationElement element) {
		categories.add(new ConnectionCategory(element));
	}

	
	/**
	 * Finds the category to which the connection implementation supplied belongs, that is the first category whose type
	 * is assignable from it.
	 * 
	 * @param connectionType the type of connection to match
	 * @return the matching IConnectionCategory, or null if none matches
	 */
	public IConnectionCategory findCategory(Class<? extends IConnection> connectionType) {
		final String METHOD_NAME = "findCategory";
		debug.enter(METHOD_NAME, connectionType);
		
		Iterator<IConnectionCategory> iter = categories.iterator();
		while (iter.hasNext()) {
			IConnectionCategory category = iter.next();
			try {
				Class<? extends IConnection> categoryConnectionClass = category.getType();
				
				// Categories are held in a HashSet, whose iteration order is unspecified. When
				// more than one category type is assignable from the argument, which one is
				// returned is not fixed.
				if (categoryConnectionClass.isAssignableFrom(connectionType)) {
					debug.exit(METHOD_NAME, "return: " + category);
					return category;
				}
			} catch (ClassNotFoundException e) {
				// A category whose class cannot be loaded is logged and skipped, and the search
				// goes on with the rest.
				debug.error(METHOD_NAME, "couldn't determine category class for category \"" + category.getId() + "\"", e);
			}
		}
		
		debug.exit(METHOD_NAME, "return: null");
		return null;
	}

	/**
	 * Return the {@link ConnectionDescriptor} for the specified id.
	 * @param id the id to find
	 * @return the descriptor for the specified id or <code>null</code> if there is no such connection.
	 */
	public IConnectionDescriptor find(String id) {
		debug.enter("find", id);
		
		for (IConnectionDescriptor connection : connections) {
			// A null id matches nothing, so the result is null.
			if (connection.getId().equals(id)) {
				debug.exit("find", "return: " + connection);
				return connection;
			}
		}
		return null;
	}

	/**
	 * Get all the defined {@link IConnectionDescriptor}.
	 * @return the descriptors for the defined connections
	 */
	public IConnectionDescriptor[] getConnections() {
		// A new array is built on every call, so changing it does not affect the registry.
		return connections.toArray(new IConnectionDescriptor[connections.size()]);
	}

	/**
	 * Get all the defined {@link IConnectionCategory}.
	 * @return the descriptors for the defined categories
	 */
	public IConnectionCategory[] getConnectionCategories() {
		return categories.toArray(new IConnectionCategory[categories.size()]);
	}
	
	/**
	 * Same lookup as getConnectionCategory, which is the non-deprecated form.
	 */
	@Deprecated
	public IConnectionCategory findCategory(String id) {		
		Iterator<IConnectionCategory> iter = categories.iterator();
		while (iter.hasNext()) {
			IConnectionCategory connectionCategory = iter.next();
			if (connectionCategory.getId().equals(id)){
				return connectionCategory;
			}
		}
		return null;
	}

	/**
	 * Returns the singleton instance of this ConnectionRegistry
	 * @return the single instance of the connection registry
	 */
	public synchronized static ConnectionRegistry getConnectionRegistry() {
		// The class lock ensures creation and init happen only once, even when several threads
		// call at first use.
		if (registry == null) {
			registry = new ConnectionRegistry();
			registry.init();
		}
		return registry;
	}

	/**
	 * Searches for a connection category with the given ID and returns it if found
	 * @param aCategoryID the identifier for the connection category to return
	 * @return the connection category with the provided id, null if not found
	 */
	public IConnectionCategory getConnectionCategory(String aCategoryID) {
		// Search through the loaded connection categories and return the one matching the ID if found.
		for (IConnectionCategory category : getConnectionCategories()) {
			// Iterates the array copy from getConnectionCategories rather than the set itself.
			if (category.getId().equals(aCategoryID)){
				return category;
			}
		}
		
		return null; // not found
	}
	
}
