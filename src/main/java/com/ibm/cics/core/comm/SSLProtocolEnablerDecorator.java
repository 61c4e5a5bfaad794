/*
 * Wraps an SSLSocketFactory so that sockets layered over an existing socket get an adjusted
 * protocol list. The wrapped factory builds the socket. getEnabledProtocols starts from that
 * socket's current enabled list, optionally adds whichever of TLSv1, TLSv1.1 and TLSv1.2 the
 * socket supports, and then removes SSLv3. The result is set back on the socket before it is
 * returned. The other createSocket overloads and the cipher-suite queries pass straight to the
 * wrapped factory, so their sockets keep its defaults. The enableProtocols flag, set in the
 * constructor, decides whether anything is added.
 */
package com.ibm.cics.core.comm;

import static java.util.Arrays.asList;

import com.ibm.cics.common.util.Debug;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Enables protocols TLS v1.0, TLS v1.1, and TLS v1.2 when requested and disables SSLv3
 * on the sockets it creates from a wrapped socket.
 */
class SSLProtocolEnablerDecorator extends SSLSocketFactory {
	
	static final String COPYRIGHT = "Licensed Materials - Property of Example Co. 5655EX1 (c) Copyright Example Co. 2013, 2015 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Co.";
	private final SSLSocketFactory sslSocketFactory;
	private boolean enableProtocols;
	private final static List<String> PROPOSED_SECURE_PROTOCOLS = asList(

			"TLSv1",
			"TLSv1.1",
			"TLSv1.2"
	);
	private final static List<String> FORBIDDEN_PROTOCOLS = asList(
			"SSLv3"
	);
	
	private final static Debug debug = new Debug(SSLProtocolEnablerDecorator.class);

	SSLProtocolEnablerDecorator(SSLSocketFactory sslSocketFactory, boolean enableProtocols) {
		this.sslSocketFactory = sslSocketFactory;
		this.enableProtocols = enableProtocols;
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		// The cast relies on the wrapped factory returning an SSLSocket; any other Socket type
		// raises ClassCastException here.
		SSLSocket sslSocket = (SSLSocket) sslSocketFactory.createSocket(socket, host, port, autoClose);
		List<String> toEnableProtocols = getEnabledProtocols(sslSocket);
		sslSocket.setEnabledProtocols(toEnableProtocols.toArray(new String[toEnableProtocols.size()]));
		// The logged list is read back from the socket after setEnabledProtocols, so it shows what
		// the socket actually holds.
		debug.event("setUpSSlContextAndInitialiseHostnameVerifier.SSLSocketFactory.createSocket",getPrintableEnabledProtocols(sslSocket)); //$NON-NLS-1$
		return sslSocket;
	}
	
	private List<String> getEnabledProtocols(SSLSocket socket){
		// The array is copied into an ArrayList because the list from Arrays.asList has a fixed
		// size and would throw on the add and remove calls below.
		List<String> toBeEnabledProtocols = new ArrayList<String>(asList(socket.getEnabledProtocols()));
		if (enableProtocols) {
			
			// For example, if the socket starts with [SSLv3, TLSv1] and supports all three TLS
			// versions, TLSv1.1 and TLSv1.2 are appended without duplicating TLSv1, and removing
			// SSLv3 then leaves [TLSv1, TLSv1.1, TLSv1.2].
			List<String> availableSecureProtocols = getAvailableSecureProtocols(socket);
			for (String toEnable : availableSecureProtocols) {
				if(!toBeEnabledProtocols.contains(toEnable)){
					toBeEnabledProtocols.add(toEnable);
					debug.info("getEnabledProtocols","Enabled protocol: "+toEnable);
				}
			}
		}
		
		// This removal runs whether or not enableProtocols is set, so SSLv3 is dropped even when
		// nothing is added.
		for (String forbiddenProtocol : FORBIDDEN_PROTOCOLS) {
			if(toBeEnabledProtocols.remove(forbiddenProtocol)){
				debug.info("getEnabledProtocols","Disabled protocol: "+forbiddenProtocol);
			}
		}
		
		return toBeEnabledProtocols;
	}
	
	private List<String> getAvailableSecureProtocols(SSLSocket socket){
		// Returns the proposed protocols in their listed order, minus any the socket does not
		// support, and logs an error naming the missing ones; a runtime supporting only TLSv1
		// yields [TLSv1].
		List<String> supportedProtocols = asList(socket.getSupportedProtocols());
		List<String> unsupported = new ArrayList<String>(PROPOSED_SECURE_PROTOCOLS);
		List<String> secureProtocols = new ArrayList<String>(PROPOSED_SECURE_PROTOCOLS);
		unsupported.removeAll(supportedProtocols);
		if (unsupported.size() > 0) {
			String message = new StringBuilder("Your Java Runtime Environment does not support the secure protocols ")
					.append(getPrintableProtocols(unsupported)).toString(); 
			debug.error("createSocket", message);
			secureProtocols.removeAll(unsupported);
		}
		return secureProtocols;
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return sslSocketFactory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return sslSocketFactory.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
		return sslSocketFactory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(InetAddress address,
			int port) throws IOException {
		return sslSocketFactory.createSocket(address, port);
	}

	@Override
	public Socket createSocket(String host, int port,
			InetAddress localAddress,
			int localPort) throws IOException, UnknownHostException {
		return sslSocketFactory.createSocket(host, port, localAddress, localPort);
	}

	@Override
	public Socket createSocket(InetAddress address, int port,
			InetAddress localAddress,
			int localPort) throws IOException {
		return sslSocketFactory.createSocket(address, port, localAddress, localPort);
	}
	
	private static String getPrintableEnabledProtocols(SSLSocket socket) {
		StringBuffer sb = new StringBuffer();
		sb.append("Enabled protocols for this socket: ["); //$NON-NLS-1$ 
		sb.append(getPrintableProtocols(asList(socket.getEnabledProtocols())));
		sb.append("]"); //$NON-NLS-1$
		return sb.toString();
	}
	
	private static String getPrintableProtocols(List<String> protocols) {
		// Joins the names with ", " separators, so an empty list gives an empty string; the length
		// check keeps setLength from going negative.
		StringBuffer sb = new StringBuffer();
		for (String pro : protocols) {
			sb.append(pro);
			sb.append(", "); //$NON-NLS-1$ 
		}
		// strip the trailing separator, if any
		if (sb.length() >= 2) {
			sb.setLength(sb.length() - 2);
		}
		return sb.toString();
	}
}
