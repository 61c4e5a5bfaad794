/*
 * Tests the smartcard key store over PKCS#11, using a SoftHSM2 token that is built once before all
 * tests: a fresh token directory and configuration, an initialised token, and one client key
 * imported into it with keytool. Before each test the trust store, the driver preferences and a
 * passphrase manager that supplies the card PIN are set, and after each the manager is removed.
 */
package com.ibm.cics.core.comm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.Security;
import java.security.cert.CertificateException;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The smartcard key store through PKCS#11, with a SoftHSM2 token (SOFTHSM2_CONF, set by the pom, names
 * target/softhsm/softhsm2.conf) as the card and the IBMPKCS11Impl stand-in of stubs/ as the IBM JDK's provider.
 */
class SmartcardTest {

	/**
	 * The SoftHSM2 module path serves both for the keytool import at setup and as the driver path
	 * preference.
	 */
	private static final String DRIVER = "/usr/lib/softhsm/libsofthsm2.so";
	private static final String PIN = "123456";

	@BeforeAll
	static void makeTheCard() throws Exception {
		TestHost.start();
		File softhsm = new File(TestHost.TARGET, "softhsm");
		File tokens = new File(softhsm, "tokens");
		// Removing the token directory means tokens from earlier runs are gone, so the only token
		// is the one initialised below.
		TestHost.run("rm", "-rf", tokens.getPath());
		tokens.mkdirs();
		Files.writeString(new File(softhsm, "softhsm2.conf").toPath(), "directories.tokendir = " + tokens + "\nobjectstore.backend = file\n");
		File pkcs11 = new File(softhsm, "pkcs11.cfg");
		// This configuration lets the JDK's SunPKCS11 provider, named in the keytool call, load
		// the same module.
		Files.writeString(pkcs11.toPath(), "name = Setup\nlibrary = " + DRIVER + "\n");
		TestHost.run("softhsm2-util", "--init-token", "--free", "--label", "explorer", "--pin", PIN, "--so-pin", "654321");
		// Only the alice entry of client.p12 goes onto the token, so the card lists exactly one
		// certificate.
		TestHost.keytool("-importkeystore", "-srckeystore", TestHost.key("client.p12"), "-srcstoretype", "PKCS12", "-srcstorepass",
				TestHost.CHANGEIT, "-srcalias", "alice", "-destkeystore", "NONE", "-deststoretype", "PKCS11", "-providerClass",
				"sun.security.pkcs11.SunPKCS11", "-providerArg", pkcs11.getPath(), "-deststorepass", PIN);
	}

	@BeforeEach
	void useTheCard() throws Exception {
		TestHost.useStores("trust.jks");
		TestHost.preferences().putBoolean("com.ibm.cics.core.comm.usePKCS11Driver", true);
		TestHost.preferences().put("com.ibm.cics.core.comm.smartcardDriverPath", DRIVER);
		ExplorerSecurityHelper.setPassphraseManager(new TestHost.Passphrases(TestHost.CHANGEIT, TestHost.CHANGEIT, PIN));
	}

	@AfterEach
	void removePassphraseManager() {
		ExplorerSecurityHelper.setPassphraseManager(null);
	}

	@Test
	void cardCertificateIsListedPresentedAndItsProviderRemoved() throws Exception {
		// The card store lists its single certificate with SOURCE_CARD as its source. That
		// certificate's key is then presented in a handshake, and the peer records its subject.
		List<CertificateDetails> certificates = ExplorerSecurityHelper.getKeyStore("SOURCE_CARD").getKeyStoreCertificates();
		assertEquals(1, certificates.size());
		assertEquals("Alice", certificates.get(0).getSubject());
		assertEquals("SOURCE_CARD", certificates.get(0).getSource());

		TestHost.Peer peer = new TestHost.Peer(true);
		peer.handshake(ExplorerSecurityHelper.getSSLSocketFactory("Test", "127.0.0.1", certificates.get(0))).close();
		assertEquals("CN=Alice,O=Example", peer.client.get());

		// getKeyStore left a provider registered under this name, and removeAllSmartcardProviders
		// must remove it.
		assertNotNull(Security.getProvider("IBMPKCS11Impl"));
		ExplorerKeyStoreManager.removeAllSmartcardProviders();
		assertNull(Security.getProvider("IBMPKCS11Impl"));
	}

	@Test
	void missingDriverPathAndMissingWindowsProviderAreReported() {
		// A driver path of a single space counts as no path, and getKeyStore reports it with the
		// NoDriverPath message.
		TestHost.preferences().put("com.ibm.cics.core.comm.smartcardDriverPath", " ");
		CertificateException noPath = assertThrows(CertificateException.class, () -> ExplorerSecurityHelper.getKeyStore("SOURCE_CARD"));
		assertEquals(Messages.ExplorerKeyStoreManager_CouldntConfigureNoDriverPath, noPath.getMessage());
		assertTrue(noPath.getMessage().contains("no driver path"));

		// With the driver option off, getKeyStore fails with the couldntLoadCAC message; the test
		// name says the Windows provider is missing on this host.
		TestHost.preferences().putBoolean("com.ibm.cics.core.comm.usePKCS11Driver", false);
		CertificateException noCac = assertThrows(CertificateException.class, () -> ExplorerSecurityHelper.getKeyStore("SOURCE_CARD"));
		assertEquals(Messages.ExplorerKeyStoreManager_couldntLoadCAC, noCac.getMessage());
	}
}
