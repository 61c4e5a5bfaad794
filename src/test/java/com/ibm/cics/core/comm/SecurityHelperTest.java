/*
 * Exercises ExplorerSecurityHelper and the key store classes inside Equinox, against local TLS
 * peers and an HTTPS server. Before each test the trust store preference goes back to trust.jks.
 * After each, the passphrase manager is removed, because the helper holds it statically and it
 * would otherwise carry into the next test. The tests connect the contributed example.tls
 * connection, check which client certificate a peer saw, and validate store files and passphrases.
 */
package com.ibm.cics.core.comm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.ExampleConnection;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * TLS for a connection, client certificates, store validation and passphrases, in Equinox, with
 * the stores set in the plug-in's preferences.
 */
class SecurityHelperTest {

	@BeforeAll
	static void start() throws Exception {
		TestHost.start();
	}

	@BeforeEach
	void trustThePeer() throws Exception {
		TestHost.useStores("trust.jks");
	}

	@AfterEach
	void removePassphraseManager() {
		ExplorerSecurityHelper.setPassphraseManager(null);
	}

	/**
	 * Builds the connection through the example.tls descriptor so that the contributed class is
	 * used. The configuration has no user or password, and the connection is returned already
	 * connected so that the caller can inspect or close it.
	 */
	private static ExampleConnection connect(int port) throws ConnectionException {
		ExampleConnection connection = (ExampleConnection) ConnectionRegistry.getConnectionRegistry().find("example.tls").createConnection();
		connection.setConfiguration(new ConnectionConfiguration("Test TLS", "127.0.0.1", port, null, (char[]) null, true));
		connection.connect();
		return connection;
	}

	@Test
	void exampleConnectionHandshakesWithATrustedPeerWithoutSSLv3() throws Exception {
		TestHost.Peer peer = new TestHost.Peer(false);
		ExampleConnection connection = connect(peer.port());
		List<String> enabled = Arrays.asList(connection.getSocket().getEnabledProtocols());
		assertTrue(enabled.contains("TLSv1.2"));
		assertFalse(enabled.contains("SSLv3"));
		// The peer's client value is the empty string here, which the test reads as no client
		// certificate having been presented.
		assertEquals("", peer.client.get());
		connection.disconnect();
		assertFalse(connection.isConnected());
	}

	@Test
	void securityProtocolPreferenceChoosesTheContext() throws Exception {
		// The returned array holds the SSLContext at index 0 and a Boolean at index 1. With no
		// protocol preference the protocol is TLSv1.2 and the flag is true; with TLSv1.3 set, the
		// protocol follows the preference and the flag is false.
		Object[] context = ExplorerSecurityHelper.getSSLContext("Test", "127.0.0.1");
		assertEquals("TLSv1.2", ((SSLContext) context[0]).getProtocol());
		assertEquals(true, context[1]);

		TestHost.preferences().put("com.ibm.cics.core.comm.security.protocol", "TLSv1.3");
		context = ExplorerSecurityHelper.getSSLContext("Test", "127.0.0.1");
		assertEquals("TLSv1.3", ((SSLContext) context[0]).getProtocol());
		assertEquals(false, context[1]);
	}

	@Test
	void httpsDefaultsReachALocalHttpsServerOnlyUnderItsCertificatesHostName() throws Exception {
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(TestHost.serverContext()));
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		server.start();
		// The helper replaces the JVM-wide HttpsURLConnection defaults, so the old ones are saved
		// here and restored in the finally block to keep other tests unaffected.
		SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
		HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
		try {
			ExplorerSecurityHelper.setUpSSlContextAndInitialiseHostnameVerifier("Test", "localhost");
			HttpURLConnection connection = (HttpURLConnection) new URL("https://localhost:" + server.getAddress().getPort() + "/").openConnection();
			// The handler answers 204 with no body, so a 204 here means the handshake and the
			// hostname check both passed for localhost.
			assertEquals(204, connection.getResponseCode());
			// the trusted certificate is for localhost only
			URL wrongHost = new URL("https://127.0.0.1:" + server.getAddress().getPort() + "/");
			assertTrue(assertThrows(IOException.class, () -> wrongHost.openConnection().connect()).getMessage().contains("hostname wrong"));
		} finally {
			HttpsURLConnection.setDefaultSSLSocketFactory(factory);
			HttpsURLConnection.setDefaultHostnameVerifier(verifier);
			server.stop(0);
		}
	}

	@Test
	void untrustedPeerNamesConnectionAndHostUnlessTheTrustStoreIsIgnored() throws Exception {
		// other.jks does not hold the server's certificate, so connecting fails. The loop walks
		// the cause chain to find the SecureCertificateException that carries the connection name,
		// the host and the chain.
		TestHost.useStores("other.jks");
		TestHost.Peer peer = new TestHost.Peer(false);
		ConnectionException failure = assertThrows(ConnectionException.class, () -> connect(peer.port()));
		Throwable cause = failure;
		while (!(cause instanceof SecureCertificateException)) {
			cause = cause.getCause();
		}
		SecureCertificateException untrusted = (SecureCertificateException) cause;
		assertEquals("Test TLS", untrusted.getConnectionName());
		assertEquals("127.0.0.1", untrusted.getHost());
		// The first certificate in the chain is the server's own, the same one stored under the
		// alias server in server.p12.
		assertEquals(TestHost.load(TestHost.key("server.p12"), "PKCS12").getCertificate("server"), untrusted.getCertificateChain()[0]);

		// With the ignore preference set, a fresh peer with the same untrusted certificate can be
		// reached, and no client certificate is presented.
		TestHost.preferences().putBoolean("com.ibm.cics.core.comm.truststore.ignore", true);
		TestHost.Peer ignored = new TestHost.Peer(false);
		connect(ignored.port()).disconnect();
		assertEquals("", ignored.client.get());
	}

	@Test
	void clientCertificatesAreListedAndTheChosenOneIsPresented() throws Exception {
		List<CertificateDetails> certificates = ExplorerSecurityHelper.getKeyStore("SOURCE_FILE").getKeyStoreCertificates();
		CertificateDetails bob = certificates.stream().filter(c -> c.getAlias().equals("bob")).findFirst().get();
		// The file key store lists two certificates. The bob entry has the same subject and
		// issuer, and its expiry is still in the future.
		assertEquals(2, certificates.size());
		assertEquals("Bob", bob.getSubject());
		assertEquals("Bob", bob.getIssuer());
		assertEquals("SOURCE_FILE", bob.getSource());
		assertTrue(bob.getExpiryDate().after(new Date()));

		TestHost.Peer peer = new TestHost.Peer(true);
		// Peer(true) asks for a client certificate. The factory built for the chosen details
		// presents that certificate, and the peer records its subject name.
		peer.handshake(ExplorerSecurityHelper.getSSLSocketFactory("Test", "127.0.0.1", bob)).close();
		assertEquals("CN=Bob,O=Example", peer.client.get());

		CertificateDetails missing = new CertificateDetails("Carol", "Carol", "carol", "SOURCE_FILE", null);
		ExplorerKeyStore keyStore = ExplorerSecurityHelper.getKeyStore("SOURCE_FILE");
		// This alias is not in the store. The exception is expected only when the key manager is
		// asked for the chain, not when it is created.
		assertThrows(MissingCertificateException.class, () -> keyStore.getKeyManagerForCertificate(missing).getCertificateChain("carol"));
	}

	@Test
	void storeValidation() throws Exception {
		String trust = TestHost.key("trust.jks");
		String client = TestHost.key("client.p12");
		// validateStoreDetail returns the empty string when both stores open with the given type
		// and passphrase. A missing file, a wrong trust passphrase or a wrong key passphrase each
		// give a non-empty message.
		assertEquals("", ExplorerSecurityHelper.validateStoreDetail(trust, "changeit", "JKS", client, "changeit", "PKCS12"));
		assertNotEquals("", ExplorerSecurityHelper.validateStoreDetail(TestHost.key("missing.jks"), "changeit", "JKS", "", "", ""));
		assertNotEquals("", ExplorerSecurityHelper.validateStoreDetail(trust, "wrong", "JKS", "", "", ""));
		assertNotEquals("", ExplorerSecurityHelper.validateStoreDetail(trust, "changeit", "JKS", client, "wrong", "PKCS12"));
		String empty = new File(TestHost.TARGET, "classes/explorer_keystore.jks").getPath();
		// The store under target/classes gets exactly this store-format message rather than some
		// other text.
		assertEquals("Invalid_store_format_message", ExplorerSecurityHelper.validateStoreDetail(empty, "changeit", "JKS", "", "", ""));
		assertEquals("", ExplorerKeyStoreManager.validateKeyStore(client, "changeit", "PKCS12"));

		// A copy in the keys directory gives validateTrustStoreDetail a store to check through the
		// trust store preference.
		File writable = new File(TestHost.KEYS, "writable.jks");
		Files.copy(new File(trust).toPath(), writable.toPath(), StandardCopyOption.REPLACE_EXISTING);
		TestHost.preferences().put("javax.net.ssl.trustStore", writable.getPath());
		assertEquals("", ExplorerSecurityHelper.validateTrustStoreDetail());
	}

	@Test
	void passphrasesComeFromTheManagerElseChangeit() throws Exception {
		// Without a manager, both passphrases fall back to the default value.
		assertEquals("changeit", ExplorerSecurityHelper.getCurrentTrustStorePassphrase());
		assertArrayEquals("changeit".toCharArray(), ExplorerSecurityHelper.getCurrentKeyStorePassphraseAsCharArray());

		TestHost.Passphrases manager = new TestHost.Passphrases("trust", "key", "1234");
		ExplorerSecurityHelper.setPassphraseManager(manager);
		assertEquals("trust", ExplorerSecurityHelper.getCurrentTrustStorePassphrase());
		assertEquals("key", ExplorerSecurityHelper.getCurrentKeyStorePassphrase());
		// assertSame shows the helper hands back the manager's own arrays, not copies. A PIN set
		// directly then overrides the one the manager was given.
		assertSame(manager.trustStore, ExplorerSecurityHelper.getCurrentTrustStorePassphraseAsCharArray());
		assertSame(manager.keyStore, ExplorerSecurityHelper.getCurrentKeyStorePassphraseAsCharArray());
		ExplorerSecurityHelper.setSmartcardPin("5678".toCharArray());
		assertEquals("5678", ExplorerSecurityHelper.getSmartcardPin());
	}
}
