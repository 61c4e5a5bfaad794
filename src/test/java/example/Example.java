package example;

import com.ibm.cics.core.comm.Activator;
import com.ibm.cics.core.comm.ConnectionConfiguration;
import com.ibm.cics.core.comm.ConnectionException;
import com.ibm.cics.core.comm.ConnectionRegistry;
import com.ibm.cics.core.comm.IConnectionCategory;
import com.ibm.cics.core.comm.IConnectionDescriptor;
import com.ibm.cics.core.comm.SecureCertificateException;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLSession;

import org.apache.felix.atomos.Atomos;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * Runs com.ibm.cics.core.comm in Equinox as its callers do: lists the contributed connections, then connects the
 * example connection to a TLS peer that the given trust store should trust.
 * <p>
 * Usage: <code>example.Example &lt;host&gt; &lt;port&gt; &lt;trust store&gt;</code>
 */
public class Example {

	public static void main(String[] args) throws Exception {
		// target/example, kept apart from the tests' target/eclipse.
		Framework framework = start(Paths.get("target", "example")); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			ConnectionRegistry registry = ConnectionRegistry.getConnectionRegistry();
			for (IConnectionCategory category : registry.getConnectionCategories()) {
				System.out.println("Category " + category.getId() + ": " + category.getName()); //$NON-NLS-1$ //$NON-NLS-2$
				IConnectionDescriptor[] connections = category.getConnections();
				// A category may return null for its connections, which is treated as none.
				for (IConnectionDescriptor descriptor : connections != null ? connections : new IConnectionDescriptor[0]) {
					System.out.println("  Connection " + descriptor.getId() + ": " + descriptor.getName()); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}

			IEclipsePreferences preferences = InstanceScope.INSTANCE.getNode(Activator.PLUGIN_ID);
			// Only the trust store is set, so no client certificate is offered.
			preferences.put("javax.net.ssl.trustStore", new File(args[2]).getAbsolutePath()); //$NON-NLS-1$
			preferences.put("com.ibm.cics.core.comm.truststore.dbType", "JKS"); //$NON-NLS-1$ //$NON-NLS-2$

			ExampleConnection connection = (ExampleConnection) registry.find("example.tls").createConnection(); //$NON-NLS-1$
			// A port that is not a number throws NumberFormatException before any connection is
			// tried.
			connection.setConfiguration(new ConnectionConfiguration("Example TLS", args[0], Integer.parseInt(args[1]), null, (char[]) null, true)); //$NON-NLS-1$
			try {
				connection.connect();
				SSLSession session = connection.getSocket().getSession();
				System.out.println("Connected with " + session.getProtocol() + " to " + session.getPeerPrincipal()); //$NON-NLS-1$ //$NON-NLS-2$
				connection.disconnect();
			} catch (ConnectionException e) {
				System.out.println("Could not connect: " + e.getMessage()); //$NON-NLS-1$
				// The whole cause chain is walked, and each SecureCertificateException in it is
				// printed.
				for (Throwable cause = e; cause != null; cause = cause.getCause()) {
					if (cause instanceof SecureCertificateException) {
						SecureCertificateException untrusted = (SecureCertificateException) cause;
						System.out.println("Untrusted certificate " + untrusted.getCertificateChain()[0].getSubjectX500Principal() //$NON-NLS-1$
								+ " for connection " + untrusted.getConnectionName() + " to " + untrusted.getHost()); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			}
		} finally {
			framework.stop();
			// A timeout of 0 waits without limit.
			framework.waitForStop(0);
		}
	}

	/**
	 * Starts Equinox through Atomos with every bundle on the class path, and starts each bundle that is not a
	 * fragment.
	 * 
	 * @param area the folder for the framework's storage and the instance area
	 * @return the started framework
	 * @throws Exception if the framework or a bundle cannot start
	 */
	public static Framework start(Path area) throws Exception {
		Map<String, String> config = new HashMap<String, String>();
		config.put(Constants.FRAMEWORK_STORAGE, area.resolve("storage").toString()); //$NON-NLS-1$
		// The storage is cleaned on first init, so bundles installed by an earlier run are not
		// reused.
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		// The instance area is where instance-scope preferences are saved, under .metadata in this
		// folder.
		config.put("osgi.instance.area", area.resolve("workspace").toUri().toString()); //$NON-NLS-1$ //$NON-NLS-2$
		Framework framework = Atomos.newAtomos().newFramework(config);
		framework.start();
		for (Bundle bundle : framework.getBundleContext().getBundles()) {
			// A fragment cannot be started, since start throws for it, so only hosts are started.
			if (bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
				bundle.start();
			}
		}
		return framework;
	}
}
