/*
 * Exposes a connection declared in plug-in metadata by reading each value from its configuration
 * element at call time, with nothing cached. setConfigurationElement must be called before any
 * other method. Extended attributes are rebuilt as lightweight wrappers over the element's
 * children on every request.
 */
package com.ibm.cics.core.comm.internal;

import com.ibm.cics.core.comm.ConnectionException;
import com.ibm.cics.core.comm.ConnectionRegistry;
import com.ibm.cics.core.comm.IConnection;
import com.ibm.cics.core.comm.IConnectionCategory;
import com.ibm.cics.core.comm.IConnectionDescriptor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * A connection contributed by a <b>connection</b> element of the <b>com.ibm.cics.core.comm.connections</b> extension
 * point. Every value is read from the element.
 */
public class ConnectionDescriptor implements IConnectionDescriptor {

	/**
	 * Null until setConfigurationElement is called, and every other method here reads it.
	 */
	private IConfigurationElement element;

	/**
	 * @param element the <b>connection</b> element that describes this connection
	 */
	public void setConfigurationElement(IConfigurationElement element) {
		this.element = element;
	}

	@Override
	public String getId() {
		return element.getAttribute("id"); //$NON-NLS-1$
	}

	@Override
	public String getName() {
		return element.getAttribute("name"); //$NON-NLS-1$
	}

	@Override
	public IConnection createConnection() throws ConnectionException {
		try {
			// Creates a new instance of the class named by the class attribute on every call. The
			// cast throws ClassCastException if that class does not implement IConnection.
			return (IConnection) element.createExecutableExtension("class"); //$NON-NLS-1$
		} catch (CoreException e) {
			// Platform failures, such as a class that cannot be loaded, reach callers as the
			// checked ConnectionException.
			throw new ConnectionException(e);
		}
	}

	@Override
	public IConnectionCategory getCategory() {
		// Resolves the category id through the global registry, so the result depends on what that
		// registry has loaded.
		return ConnectionRegistry.getConnectionRegistry().getConnectionCategory(element.getAttribute("category")); //$NON-NLS-1$
	}

	@Override
	public boolean isSSLEnabled() {
		return isTrue("ssl"); //$NON-NLS-1$
	}

	@Override
	public boolean isCertificateAuth() {
		return isTrue("certificateAuth"); //$NON-NLS-1$
	}

	@Override
	public boolean isMFAAuth() {
		return isTrue("mfa"); //$NON-NLS-1$
	}

	@Override
	public boolean isTransient() {
		return isTrue("transient"); //$NON-NLS-1$
	}

	@Override
	public boolean isFactory() {
		return isTrue("factory"); //$NON-NLS-1$
	}

	private boolean isTrue(String attribute) {
		// Only "true", in any case, gives true, so a missing attribute (null) or "yes" gives
		// false.
		return Boolean.parseBoolean(element.getAttribute(attribute));
	}

	@Override
	public List<ExtendedAttribute> getExtendedAttributes() {
		List<ExtendedAttribute> attributes = new ArrayList<ExtendedAttribute>();
		// Each wrapper reads its child element lazily, so nothing is parsed until a getter is
		// called.
		for (final IConfigurationElement child : element.getChildren("extendedAttribute")) { //$NON-NLS-1$
			attributes.add(new ExtendedAttribute() {
				public String getKey() {
					return child.getAttribute("key"); //$NON-NLS-1$
				}

				public String getDefault() {
					return child.getAttribute("default"); //$NON-NLS-1$
				}

				public ExtendedAttributeType getType() {
					String type = child.getAttribute("type"); //$NON-NLS-1$
					// A missing type defaults to STRING. Any other value must exactly match an
					// enum constant name, or valueOf throws IllegalArgumentException.
					return type == null ? ExtendedAttributeType.STRING : ExtendedAttributeType.valueOf(type);
				}
			});
		}
		return attributes;
	}

	@Override
	public ExtendedAttribute getExtendedAttribute(String key) {
		// Linear scan over a freshly built list. The first matching key wins, and null means no
		// match.
		for (ExtendedAttribute attribute : getExtendedAttributes()) {
			if (attribute.getKey().equals(key)) {
				return attribute;
			}
		}
		return null;
	}

	@Override
	@Deprecated
	public List<String> getChildCategories() {
		List<String> categories = new ArrayList<String>();
		for (IConfigurationElement child : element.getChildren("childCategory")) { //$NON-NLS-1$
			categories.add(child.getAttribute("id")); //$NON-NLS-1$
		}
		return categories;
	}

	@Override
	public String getContributor() {
		return element.getContributor().getName();
	}

	@Override
	public String toString() {
		return "ConnectionDescriptor[" + getId() + ", " + getName() + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
