/*
 * Runs inside an Equinox host that TestHost.start brings up once, and checks three things: the
 * activator's life cycle, copying the Java trust store into the plug-in's state location, and the
 * registry's reading of the example bundle's contributions. All tests share one running framework
 * and its preferences. The trust store tests clear the preferences first so that whatever ran
 * before cannot steer initialiseTrust. The life-cycle test restarts the bundle at its end so that
 * later tests find it active.
 */
package com.ibm.cics.core.comm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.cics.core.comm.IConnectionDescriptor.ExtendedAttributeType;

import example.ExampleConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

/**
 * The plug-in's life cycle, the Explorer trust store and the connection registry, in Equinox.
 */
class PluginRuntimeTest {

	@BeforeAll
	static void start() throws Exception {
		TestHost.start();
	}

	@Test
	void lifeCycleSetsTheLoggerAndStopFlushesThePreferences() throws Exception {
		Bundle bundle = Activator.getDefault().getBundle();
		assertEquals(Bundle.ACTIVE, bundle.getState());
		// Debug traces enter and exit at FINER, so with this level on the plug-in's logger those
		// calls pass isLoggable for classes whose loggers sit below it.
		assertEquals(Level.FINER, Logger.getLogger(Activator.PLUGIN_ID).getLevel());

		// A nanoTime value is unique to each run, so a preferences file left over from an earlier
		// run cannot make the check pass.
		String value = String.valueOf(System.nanoTime());
		Activator.getDefault().getPluginInstancePreferences().put("test.value", value);
		// Stopping the bundle must clear the default instance and flush the preferences into the
		// workspace settings file, which is then read back as a Properties file.
		bundle.stop();
		assertNull(Activator.getDefault());
		Properties saved = new Properties();
		try (InputStream in = new FileInputStream(new File(TestHost.TARGET,
				"eclipse/workspace/.metadata/.plugins/org.eclipse.core.runtime/.settings/com.ibm.cics.core.comm.prefs"))) {
			saved.load(in);
		}
		assertEquals(value, saved.getProperty("test.value"));

		// The bundle is restarted so that later tests in the same framework find the plug-in
		// active.
		bundle.start();
		assertEquals(Bundle.ACTIVE, bundle.getState());
		assertNotNull(Activator.getDefault());
	}

	@Test
	void trustStoreIsCopiedOnceAndAgainWhenTheConfiguredCopyIsDeleted() throws Exception {
		Activator activator = Activator.getDefault();
		TestHost.preferences().clear();
		File copy = activator.getStateLocation().append("explorer_keystore.jks").toFile();
		File cacerts = new File(System.getProperty("java.home"), "lib/security/cacerts");

		// The first call copies the JRE's cacerts into the state location and returns true.
		// Matching entry counts show the copy is complete. The second call returns false because
		// the copy already exists.
		assertTrue(activator.initialiseTrust());
		assertEquals(TestHost.load(cacerts.getPath(), "JKS").size(), TestHost.load(copy.getPath(), "JKS").size());
		assertFalse(activator.initialiseTrust());

		// With the preference pointing at the copy and the file deleted, initialiseTrust must
		// notice that the configured file is gone and copy the store again.
		TestHost.preferences().put("javax.net.ssl.trustStore", copy.getAbsolutePath());
		assertTrue(copy.delete());
		assertTrue(activator.initialiseTrust());
		assertTrue(copy.exists());
	}

	@Test
	void trustStoreFallsBackToTheBundledStoreWithoutTheJresCacerts() throws Exception {
		Activator activator = Activator.getDefault();
		TestHost.preferences().clear();
		String javaHome = System.getProperty("java.home");
		// With java.home pointing at the target directory there is no lib/security/cacerts, so
		// initialiseTrust must use the store bundled with the plug-in, which has no entries. The
		// finally block restores the real java.home so that other tests see it.
		System.setProperty("java.home", TestHost.TARGET.getPath());
		try {
			assertTrue(activator.initialiseTrust());
		} finally {
			System.setProperty("java.home", javaHome);
		}
		assertEquals(0, TestHost.load(activator.getStateLocation().append("explorer_keystore.jks").toOSString(), "JKS").size());
	}

	@Test
	void registryReadsTheContributedCategoryAndConnections() throws Exception {
		ConnectionRegistry registry = ConnectionRegistry.getConnectionRegistry();
		// Exactly these two descriptors and a single category are expected, so the test assumes
		// the example bundle is the only contributor.
		assertEquals(Set.of("example.tls", "example.plain"), Arrays.stream(registry.getConnections()).map(IConnectionDescriptor::getId).collect(Collectors.toSet()));
		assertEquals(1, registry.getConnectionCategories().length);

		IConnectionCategory category = registry.getConnectionCategory("example.category");
		// Lookup by id through either method returns the same instance, so the registry builds
		// each category once.
		assertSame(category, registry.findCategory("example.category"));
		assertEquals("Example", category.getName());
		assertEquals("EX", category.getAbbreviatedName());
		assertEquals("example.ExampleConnection", category.getConnectionType());
		// getType loads the type attribute through the contributing bundle, and the result must be
		// the very class the test sees, so both come from one class loader.
		assertSame(ExampleConnection.class, category.getType());
		assertTrue(category.getIconPath().getPath().endsWith("icons/example.png"));
		assertNull(registry.find("unknown"));
		assertNull(registry.getConnectionCategory("unknown"));

		IConnectionDescriptor tls = registry.find("example.tls");
		IConnectionDescriptor plain = registry.find("example.plain");
		// The category lists exactly the descriptors the registry added to it, and each of those
		// descriptors points back to the same category object.
		assertEquals(Set.of(tls, plain), Set.of(category.getConnections()));
		assertSame(category, tls.getCategory());
		IConnection connection = tls.createConnection();
		assertSame(ExampleConnection.class, connection.getClass());
		// createConnection builds a new connection object on each call.
		assertNotSame(connection, tls.createConnection());
	}

	/**
	 * Declared only here and contributed nowhere, so a match can only come from findCategory
	 * checking assignability to the category's type.
	 */
	static class SpecialConnection extends ExampleConnection {
	}

	@Test
	void findCategoryMatchesSubclassesOfTheCategoryType() {
		ConnectionRegistry registry = ConnectionRegistry.getConnectionRegistry();
		assertSame(registry.getConnectionCategory("example.category"), registry.findCategory(SpecialConnection.class));
		// IConnection is a supertype of the category type, not a subtype, so nothing matches and
		// the result is null.
		assertNull(registry.findCategory(IConnection.class));
	}

	@Test
	void descriptorAttributesAndTheirDefaults() {
		IConnectionDescriptor tls = ConnectionRegistry.getConnectionRegistry().find("example.tls");
		assertEquals("Example TLS", tls.getName());
		// The tls descriptor sets every flag. The plain descriptor sets none, and each flag reads
		// false. A declared attribute without a default gives null, an undeclared name gives null,
		// and missing lists come back empty rather than null.
		assertTrue(tls.isSSLEnabled() && tls.isCertificateAuth() && tls.isMFAAuth() && tls.isTransient() && tls.isFactory());
		assertEquals(2, tls.getExtendedAttributes().size());
		assertEquals("IYK2", tls.getExtendedAttribute("region").getDefault());
		assertEquals(ExtendedAttributeType.STRING, tls.getExtendedAttribute("region").getType());
		assertNull(tls.getExtendedAttribute("system").getDefault());
		assertEquals(ExtendedAttributeType.CONNECTION_ID, tls.getExtendedAttribute("system").getType());
		assertNull(tls.getExtendedAttribute("unknown"));
		assertEquals(List.of("example.child"), tls.getChildCategories());
		assertEquals("example", tls.getContributor());

		IConnectionDescriptor plain = ConnectionRegistry.getConnectionRegistry().find("example.plain");
		assertFalse(plain.isSSLEnabled() || plain.isCertificateAuth() || plain.isMFAAuth() || plain.isTransient() || plain.isFactory());
		assertEquals(Collections.emptyList(), plain.getExtendedAttributes());
		assertEquals(Collections.emptyList(), plain.getChildCategories());
	}
}
