package example;

import com.ibm.cics.core.comm.AbstractConnection;
import com.ibm.cics.core.comm.ConnectionException;
import com.ibm.cics.core.comm.ExplorerSecurityHelper;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

/**
 * An example connection: a TLS socket to its configuration's host and port, secured by
 * {@link ExplorerSecurityHelper}.
 */
public class ExampleConnection extends AbstractConnection {

	private SSLSocket socket;

	@Override
	public void connect() throws ConnectionException {
		Socket plain = null;
		try {
			plain = new Socket(getHost(), getPort());
			// With autoClose true, closing the TLS socket also closes plain, so disconnect closes
			// only socket.
			socket = (SSLSocket) ExplorerSecurityHelper.getSSLSocketFactory(getName(), getHost()).createSocket(plain, getHost(), getPort(), true);
			// Handshaking now makes TLS and certificate failures surface from connect rather than
			// on first read or write.
			socket.startHandshake();
		} catch (IOException e) {
			close(plain);
			// Keeps isConnected false after a failed handshake.
			socket = null;
			throw new ConnectionException(e);
		}
	}

	@Override
	public void disconnect() throws ConnectionException {
		close(socket);
		socket = null;
	}

	@Override
	public boolean isConnected() {
		return socket != null;
	}

	/**
	 * @return the socket of the connection, or null when not connected
	 */
	public SSLSocket getSocket() {
		return socket;
	}

	private static void close(Socket socket) {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			// already closed
		}
	}
}
