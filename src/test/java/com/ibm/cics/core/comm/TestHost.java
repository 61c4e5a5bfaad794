/*
 * Starts the Eclipse runtime once per test JVM, first making the key stores under target/keys with
 * the running JDK's keytool, and registers a shutdown hook that stops it. Tests then point the
 * plug-in's preferences at those stores through useStores, open a one-connection TLS Peer that
 * serves server.p12 and checks clients against client.p12, and hand the code under test a
 * Passphrases. Because start alone makes the keys, it must run before serverContext, Peer or
 * useStores can find their files.
 */
package com.ibm.cics.core.comm;

import example.Example;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.framework.launch.Framework;

/**
 * The Eclipse runtime, started once for the test JVM, and the key material and TLS peers that the tests share.
 */
final class TestHost {

	/**
	 * Made absolute once, when the class loads, so that every path built from it is absolute.
	 */
	static final File TARGET = new File("target").getAbsoluteFile();
	static final File KEYS = new File(TARGET, "keys");
	/**
	 * The password of every store and key that is made or loaded here.
	 */
	static final String CHANGEIT = "changeit";

	private static Framework framework;

	private TestHost() {
	}

	/**
	 * Synchronized with the null check so that keys and framework are made at most once, even when
	 * tests call this from several threads; later calls return at once.
	 */
	static synchronized void start() throws Exception {
		if (framework == null) {
			makeKeys();
			framework = Example.start(new File(TARGET, "eclipse").toPath());
			// Stops the framework when the JVM exits, waiting up to 10 seconds; a failure is only
			// printed, since nothing can handle it during shutdown.
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				try {
					framework.stop();
					framework.waitForStop(10000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}));
		}
	}

	static IEclipsePreferences preferences() {
		return InstanceScope.INSTANCE.getNode(Activator.PLUGIN_ID);
	}

	static String key(String name) {
		return new File(KEYS, name).getPath();
	}

	/** Points the plug-in at a JKS trust store and at the PKCS12 client key store, as the preference page does. */
	static void useStores(String trustStore) throws Exception {
		// Cleared first so that settings a previous test left in the node do not carry over.
		preferences().clear();
		preferences().put("javax.net.ssl.trustStore", key(trustStore));
		preferences().put("com.ibm.cics.core.comm.truststore.dbType", "JKS");
		preferences().put("javax.net.ssl.keyStore", key("client.p12"));
		preferences().put("com.ibm.cics.core.comm.keystore.dbType", "PKCS12");
	}

	static void run(String... command) throws Exception {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// The whole output is read before waitFor, so a process that fills the pipe cannot stall;
		// errors are merged in so they appear in the exception's message.
		String output = new String(process.getInputStream().readAllBytes());
		if (process.waitFor() != 0) {
			throw new IllegalStateException(Arrays.toString(command) + ": " + output);
		}
	}

	static void keytool(String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		// The keytool of the JDK that runs the tests, found under java.home.
		command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
		command.addAll(Arrays.asList(args));
		run(command.toArray(new String[0]));
	}

	private static void genkey(String store, String alias, String dname) throws Exception {
		keytool("-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-alias", alias, "-dname", dname,
				"-keystore", key(store), "-storetype", "PKCS12", "-storepass", CHANGEIT);
	}

	private static void trust(String store, String alias, String trustStore) throws Exception {
		// Exports the alias's certificate to <alias>.cer and imports it into the JKS trust store,
		// which keytool creates if it is missing.
		keytool("-exportcert", "-alias", alias, "-keystore", key(store), "-storepass", CHANGEIT, "-file", key(alias + ".cer"));
		keytool("-importcert", "-noprompt", "-alias", alias, "-file", key(alias + ".cer"), "-keystore", key(trustStore),
				"-storetype", "JKS", "-storepass", CHANGEIT);
	}

	/** server.p12 (CN=localhost), trust.jks that trusts it, client.p12 with alice and bob, other.jks with alice only. */
	private static void makeKeys() throws Exception {
		// other.jks is the last store made, so its presence marks a finished earlier run;
		// otherwise the folder is emptied, since keytool fails on an alias that is already in a
		// store.
		if (new File(KEYS, "other.jks").exists()) {
			return;
		}
		KEYS.mkdirs();
		for (File file : KEYS.listFiles()) {
			file.delete();
		}
		genkey("server.p12", "server", "CN=localhost");
		// The second call adds bob to the client.p12 that the first call created, so the store
		// holds two keys.
		genkey("client.p12", "alice", "CN=Alice, O=Example");
		genkey("client.p12", "bob", "CN=Bob, O=Example");
		trust("server.p12", "server", "trust.jks");
		trust("client.p12", "alice", "other.jks");
	}

	static KeyStore load(String store, String type) throws Exception {
		KeyStore ks = KeyStore.getInstance(type);
		try (InputStream in = new FileInputStream(store)) {
			ks.load(in, CHANGEIT.toCharArray());
		}
		return ks;
	}

	/** The peer's context: server.p12 for its key, client.p12 for the clients it trusts. */
	static SSLContext serverContext() throws Exception {
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(load(key("server.p12"), "PKCS12"), CHANGEIT.toCharArray());
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// Client certificates are checked against the entries of client.p12, so alice and bob are
		// both accepted.
		trust.init(load(key("client.p12"), "PKCS12"));
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		return context;
	}

	/**
	 * A TLS peer on 127.0.0.1 that takes one connection.
	 */
	static final class Peer {
		final SSLServerSocket server;
		/** the subject of the client's certificate, or "" when the peer asked for none */
		final FutureTask<String> client;

		Peer(boolean needClientAuth) throws Exception {
			// Port 0 lets the system pick a free port; the backlog of 1 and the loopback address
			// fit the single local connection.
			server = (SSLServerSocket) serverContext().getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress());
			server.setNeedClientAuth(needClientAuth);
			// Accepts one connection and handshakes with a 10 second read timeout; the server
			// socket is closed either way, and client.get() returns the subject or throws the
			// handshake's failure wrapped in an ExecutionException.
			client = new FutureTask<String>(() -> {
				try (SSLSocket socket = (SSLSocket) server.accept()) {
					socket.setSoTimeout(10000);
					socket.startHandshake();
					return needClientAuth ? socket.getSession().getPeerPrincipal().getName() : "";
				} finally {
					server.close();
				}
			});
			Thread thread = new Thread(client);
			// A daemon, so a peer that no test connects to cannot keep the JVM alive.
			thread.setDaemon(true);
			thread.start();
		}

		int port() {
			return server.getLocalPort();
		}

		/** Layers a TLS socket from the factory over a plain socket to the peer, as HttpsURLConnection does. */
		SSLSocket handshake(SSLSocketFactory factory) throws IOException {
			// The true flag closes the plain socket when the TLS socket is closed.
			SSLSocket socket = (SSLSocket) factory.createSocket(new Socket(InetAddress.getLoopbackAddress(), port()), "127.0.0.1", port(), true);
			socket.startHandshake();
			return socket;
		}
	}

	/** The passphrase manager that the Explorer hands in. */
	static final class Passphrases implements IPassphraseManager {
		char[] trustStore;
		char[] keyStore;
		char[] pin;

		Passphrases(String trustStore, String keyStore, String pin) {
			this.trustStore = trustStore.toCharArray();
			this.keyStore = keyStore.toCharArray();
			this.pin = pin.toCharArray();
		}

		public String getTrustStorePassphrase() {
			return new String(trustStore);
		}

		public String getKeyStorePassphrase() {
			return new String(keyStore);
		}

		public String getSmartcardPIN() {
			return new String(pin);
		}

		/**
		 * Returns the field itself, not a copy, so a caller that clears the array also changes
		 * what later getters return.
		 */
		public char[] getTrustStorePassphraseAsCharArray() {
			return trustStore;
		}

		public char[] getKeyStorePassphraseAsCharArray() {
			return keyStore;
		}

		public char[] getSmartcardPINAsCharArray() {
			return pin;
		}

		public void setTrustStorePassphrase(String phrase) {
			trustStore = phrase.toCharArray();
		}

		public void setKeyStorePassphrase(String phrase) {
			keyStore = phrase.toCharArray();
		}

		public void setSmartcardPin(String phrase) {
			pin = phrase.toCharArray();
		}

		/**
		 * Stores the given array without copying it, so later changes to the caller's array show
		 * here.
		 */
		public void setTrustStorePassphrase(char[] phrase) {
			trustStore = phrase;
		}

		public void setKeyStorePassphrase(char[] phrase) {
			keyStore = phrase;
		}

		public void setSmartcardPin(char[] phrase) {
			pin = phrase;
		}
	}
}
