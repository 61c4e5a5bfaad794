/*
 * Checks the connection and credentials model with plain JUnit and no running platform: copying a
 * configuration under a new id, the split between equals and staticallyEquals, how credentials get
 * their identity, and how a connection and a connectable hold a configuration and a connection.
 * Each test builds its own objects, so the tests share no state and need no order.
 */
package com.ibm.cics.core.comm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.ExampleConnection;

import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * The connection and credentials model, which needs no Eclipse runtime.
 */
class ConnectionModelTest {

	/**
	 * Builds a new CertificateDetails on each call, and the tests treat two results as equal,
	 * which relies on CertificateDetails.equals comparing field by field.
	 */
	private static CertificateDetails alice() {
		return new CertificateDetails("Alice", "Example CA", "alice", "SOURCE_FILE", new Date(0));
	}

	@Test
	void copyUnderANewIdKeepsItsOwnExtendedAttributes() {
		ConnectionConfiguration original = new ConnectionConfiguration("id", "name", "host", 1490, "credentials", true);
		original.setExtendedAttribute("region", "IYK2");
		// The copy constructor swaps in the new id and carries everything else over, including the
		// extended attribute. Since only the id differs, the false result from staticallyEquals
		// shows that the id takes part in it.
		ConnectionConfiguration copy = new ConnectionConfiguration("newId", original);

		assertEquals("newId", copy.getID());
		assertEquals("IYK2", copy.getExtendedAttribute("region"));
		assertFalse(copy.staticallyEquals(original));
		// The original must keep IYK2 after the copy changes, so the copy has to hold its own
		// attribute values and not share them with the original.
		copy.setExtendedAttribute("region", "IYK3");
		assertEquals("IYK2", original.getExtendedAttribute("region"));
	}

	@Test
	void equalsComparesUserAndPasswordWhileStaticallyEqualsDoesNot() {
		ConnectionConfiguration a = new ConnectionConfiguration("name", "host", 1490, "user", "secret".toCharArray());
		ConnectionConfiguration b = new ConnectionConfiguration("name", "host", 1490, "other", "different".toCharArray());
		// a and b differ only in user ID and password. staticallyEquals ignores those fields, but
		// equals compares them, so the two are unequal until both fields match.
		assertTrue(a.staticallyEquals(b));
		assertNotEquals(a, b);

		b.setUserID("user");
		b.setPassword("secret");
		assertEquals(a, b);

		// Certificate details count towards static identity: details set on one side only break
		// staticallyEquals, and equal details on both sides restore equals.
		a.setCertificateDetails(alice());
		assertFalse(a.staticallyEquals(b));
		b.setCertificateDetails(alice());
		assertEquals(a, b);
		// The port counts too: 1490 against 1491 is enough to break staticallyEquals.
		b.setPort(1491);
		assertFalse(a.staticallyEquals(b));

		// These two differ only in the seventh constructor argument, which equals and hashCode
		// both leave out, so they compare equal with equal hashes.
		ConnectionConfiguration confirmed = new ConnectionConfiguration("id", "name", "host", 1490, "credentials", true, true);
		ConnectionConfiguration unconfirmed = new ConnectionConfiguration("id", "name", "host", 1490, "credentials", true, false);
		assertEquals(confirmed, unconfirmed);
		assertEquals(confirmed.hashCode(), unconfirmed.hashCode());
	}

	@Test
	void credentialsWithNewIdsOneTimeAndCertificateCredentials() {
		// Each call makes a fresh id, so two credentials with the same fields are still unequal,
		// which shows the id is part of equals. The copy constructor keeps the id, so a copy is
		// equal and has the same hash.
		CredentialsConfiguration one = CredentialsConfiguration.createCredentialsConfigurationWithNewId("name", "user", "secret", true);
		CredentialsConfiguration two = CredentialsConfiguration.createCredentialsConfigurationWithNewId("name", "user", "secret", true);
		assertNotEquals(one.getID(), two.getID());
		assertNotEquals(one, two);
		assertEquals(one, new CredentialsConfiguration(one));
		assertEquals(one.hashCode(), new CredentialsConfiguration(one).hashCode());

		CredentialsConfiguration oneTime = CredentialsConfiguration.createOneTimePasswordCredential("name", "user");
		assertTrue(oneTime.isOneTimePassword());
		assertNull(oneTime.getPassword());

		CredentialsConfiguration certificate = new CredentialsConfiguration("id", "name", "user", alice());
		// The cast to char[] picks the password constructor. This object has the same id, name and
		// user as the certificate credential, yet the two are unequal, so equals also compares the
		// certificate.
		CredentialsConfiguration password = new CredentialsConfiguration("id", "name", "user", (char[]) null, false);
		assertTrue(certificate.isCertificateCredential());
		assertFalse(password.isCertificateCredential());
		assertNotEquals(certificate, password);
		assertEquals(certificate, new CredentialsConfiguration("id", "name", "user", alice()));
	}

	@Test
	void connectionFallsBackToTheNullConfigurationAndHandsOutCopies() {
		ExampleConnection connection = new ExampleConnection();
		ConnectionConfiguration configuration = new ConnectionConfiguration("name", "host", 1490, "user", "secret".toCharArray());
		connection.setConfiguration(configuration);
		// getConfiguration hands out an equal copy, not the stored object, so changing the copy's
		// host leaves the connection's host at host.
		ConnectionConfiguration handedOut = connection.getConfiguration();
		assertEquals(configuration, handedOut);
		assertNotSame(configuration, handedOut);
		handedOut.setHost("other");
		assertEquals("host", connection.getHost());

		// Once the configuration is null, the host is null and getConfiguration returns the same
		// object on each call, so the fallback is one shared object rather than a fresh copy.
		connection.setConfiguration(null);
		assertNull(connection.getHost());
		assertSame(connection.getConfiguration(), connection.getConfiguration());
	}

	@Test
	void connectableDisconnectsItsConnection() throws Exception {
		// This connection keeps its state in a field, so the test can see whether the connectable
		// really passed disconnect on to it.
		AbstractConnection connection = new AbstractConnection() {
			private boolean connected;

			public void connect() {
				connected = true;
			}

			public void disconnect() {
				connected = false;
			}

			public boolean isConnected() {
				return connected;
			}
		};
		AbstractConnectable connectable = new AbstractConnectable() {
			public Class<? extends IConnection> getConnectionType() {
				return ExampleConnection.class;
			}
		};
		// Calling disconnect before any connection is set must not throw.
		connectable.disconnect();
		connectable.setConnection(connection);
		connection.connect();
		// The connectable reports its connection's state, and its disconnect reaches the
		// connection itself.
		assertTrue(connectable.isConnected());
		connectable.disconnect();
		assertFalse(connection.isConnected());
		assertFalse(connectable.isConnected());
	}
}
