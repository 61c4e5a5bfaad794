package com.ibm.cics.core.comm.internal;

import com.ibm.cics.core.comm.IConnection;
import com.ibm.cics.core.comm.IConnectionCategory;
import com.ibm.cics.core.comm.IConnectionDescriptor;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * A category contributed by a <b>category</b> element of the <b>com.ibm.cics.core.comm.connections</b> extension
 * point, with the connections that the registry added to it.
 */
public class ConnectionCategory implements IConnectionCategory {

	private final IConfigurationElement element;
	private final List<IConnectionDescriptor> connections = new ArrayList<IConnectionDescriptor>();

	/**
	 * @param element the <b>category</b> element that describes this category
	 */
	public ConnectionCategory(IConfigurationElement element) {
		this.element = element;
	}

	/**
	 * @param descriptor a connection that belongs to this category
	 */
	public void addConnection(IConnectionDescriptor descriptor) {
		connections.add(descriptor);
	}

	@Override
	public String getName() {
		return element.getAttribute("name"); //$NON-NLS-1$
	}

	@Override
	public IConnectionDescriptor[] getConnections() {
		return connections.isEmpty() ? null : connections.toArray(new IConnectionDescriptor[connections.size()]);
	}

	@Override
	public String getConnectionType() {
		return element.getAttribute("type"); //$NON-NLS-1$
	}

	@Override
	public String getId() {
		return element.getAttribute("id"); //$NON-NLS-1$
	}

	@Override
	public String getAbbreviatedName() {
		return element.getAttribute("abbreviatedName"); //$NON-NLS-1$
	}

	@Override
	public URL getIconPath() {
		String icon = element.getAttribute("icon"); //$NON-NLS-1$
		return icon == null ? null : getContributingBundle().getEntry(icon);
	}

	@Override
	public Class<? extends IConnection> getType() throws ClassNotFoundException {
		return getContributingBundle().loadClass(getConnectionType()).asSubclass(IConnection.class);
	}

	private Bundle getContributingBundle() {
		return Platform.getBundle(element.getContributor().getName());
	}

	@Override
	public String toString() {
		return "ConnectionCategory[" + getId() + ", " + getName() + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
