/*
 * Wraps a KeyStore so that a TLS client presents one chosen certificate. The constructor builds a
 * base X509KeyManager using the default KeyManagerFactory algorithm. getKeyStoreCertificates lists
 * the store's certificates as CertificateDetails with shortened subject and issuer names.
 * getKeyManagerForCertificate returns a key manager that delegates to the base manager but always
 * picks the given details' alias as the client alias. Construction throws GeneralSecurityException
 * if the factory cannot use the store or passphrase.
 */
package com.ibm.cics.core.comm;

import com.ibm.cics.common.util.Debug;

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;

public class ExplorerKeyStore {

	private static final Debug debug = new Debug(ExplorerKeyStore.class);
	
	/**
	 * Label copied into every CertificateDetails built here, so each listed certificate records
	 * which store it came from.
	 */
	private String source;
	private KeyStore ks;
	private X509KeyManager keyManager;
	
	public ExplorerKeyStore(String source, KeyStore ks, char[] passphrase) throws GeneralSecurityException {
		this.source = source;
		this.ks = ks;
		this.keyManager = initialiseKeyStore(ks, passphrase);
	}

	public X509KeyManager getKeyManager() {
	    return keyManager;
	}

	/**
	 * Returns the first X509KeyManager the factory yields; if there is none, it logs the store and
	 * algorithm and throws.
	 */
	private X509KeyManager initialiseKeyStore(KeyStore ks, char[] kspassPhrase) throws GeneralSecurityException {
		
	    KeyManagerFactory defaultKeyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        defaultKeyManagerFactory.init(ks, kspassPhrase);
	    
        for (KeyManager keymanager : defaultKeyManagerFactory.getKeyManagers()) {
            if (keymanager instanceof X509KeyManager) {      
                debug.exit("initialiseKeyStore", keymanager);
                return (X509KeyManager) keymanager;
            }
        }
        
        debug.event("initialiseKeyStore", ks, KeyManagerFactory.getDefaultAlgorithm(), defaultKeyManagerFactory.getKeyManagers()); 
        throw new GeneralSecurityException(
                "No X509 key manager available for " + KeyManagerFactory.getDefaultAlgorithm());
        
	}

	/**
	 * Subject and issuer are cut down to their CN values, so "CN=server1,O=Org" becomes "server1".
	 * A name that fails to parse as an LDAP name keeps its full string. A certificate that is not
	 * X509 gets placeholder names and a null expiry date.
	 */
	private static CertificateDetails getCertificateDetails(String alias, Certificate certificate, String source) {
		if (certificate instanceof X509Certificate) {
			X509Certificate cert = (X509Certificate) certificate;
			String subjectString = cert.getSubjectX500Principal().getName();
			try {
				LdapName subjectName = new LdapName(subjectString);
				subjectString = getCn(subjectName);
			} catch (InvalidNameException e) {
			}
			String issuerString = cert.getIssuerX500Principal().getName();
			try {
				LdapName issuerName = new LdapName(issuerString);
				issuerString = getCn(issuerName);
			} catch (InvalidNameException e) {
			}
			Date expiryDate = cert.getNotAfter();
			return new CertificateDetails(subjectString, issuerString, alias, source, expiryDate);
		}
		return new CertificateDetails("unknown subject", "unknown issuer", alias, source, null);
	}
	
	/**
	 * getRdns lists RDNs from rightmost to leftmost, so if a name has several CN values the
	 * rightmost one is returned; a name with no CN is returned whole.
	 */
	private static String getCn(LdapName name) {
		for (Rdn rdn : name.getRdns()) {
			if (rdn.getType().equalsIgnoreCase("CN"))
				return rdn.getValue().toString();
		}
		return name.toString();
	}

	/**
	 * Builds a new list on every call by walking all aliases in the store.
	 */
	public List<CertificateDetails> getKeyStoreCertificates() throws KeyStoreException {
		List<CertificateDetails> certificates = new ArrayList<CertificateDetails>();
		Enumeration<String> aliases = ks.aliases();
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			Certificate certificate = ks.getCertificate(alias);
			// Aliases with no certificate are left out of the list.
			if (certificate != null) {
				certificates.add(getCertificateDetails(alias, certificate, source));
			}
		}
		return certificates;
	}

	/**
	 * Server-side methods and client alias listing pass straight through to the base manager. The
	 * private key and the certificate chain are given only for the alias in details.
	 */
	public X509ExtendedKeyManager getKeyManagerForCertificate(final CertificateDetails details) {
	    
	    return new X509ExtendedKeyManager() {

			@Override
			public String[] getServerAliases(String keyType, Principal[] issuers) {
				debug.enter("getServerAliases", keyType, issuers);  
				
				String resp[] = getKeyManager().getServerAliases(keyType, issuers);
				
				debug.exit("getServerAliases", resp); 
				return resp;
			}

			@Override
			public PrivateKey getPrivateKey(String alias) {
				debug.enter("getPrivateKey", alias);  
				PrivateKey pk = null;
				
				// Any other alias gets null, so the key of a different entry is never handed out.
				if (alias.equals(details.getAlias())) {
				    pk = getKeyManager().getPrivateKey(alias);
		        }
				
				debug.exit("getPrivateKey", pk);
				return pk;
			}
			
			@Override
			public String[] getClientAliases(String keyType, Principal[] issuers) {
				debug.enter("getClientAliases", keyType, issuers);
				
				String resp[] = getKeyManager().getClientAliases(keyType, issuers);
                
                debug.exit("getClientAliases", resp); 
				return resp;
			}

			@Override
			public X509Certificate[] getCertificateChain(String alias) {
                debug.enter("getCertificateChain", alias, details.getAlias());
				
				// The chain is looked up before the alias check. An alias mismatch or a missing
				// chain both lead to MissingCertificateException, whose message includes the
				// aliases that are available.
				X509Certificate[] resp = getKeyManager().getCertificateChain(alias);
                if (alias.equals(details.getAlias()) && resp  != null) {
                    debug.exit("getCertificateChain", resp);
                    return resp;
                }
                debug.event("getCertificateChain",  "No matching certificate available for alias " + alias + " (available: " + printableCertificateAliasList() + ")");
                throw new MissingCertificateException("No matching certificate available for alias " + alias + " (available: " + printableCertificateAliasList() + ")");
			}

			@Override
			public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
				debug.enter("chooseServerAlias", keyType, issuers);
				
				String resp = getKeyManager().chooseServerAlias(keyType, issuers, socket);
                
                debug.exit("chooseServerAlias", resp); 
				return resp;
			}

			
			@Override
			public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
				debug.enter("chooseClientAlias", keyType, issuers);  
				
				// The JVM's own choice is only logged; the selected certificate's alias is always used
				debug.info("chooseClientAlias", new Object[] {
						"JVM would have chosen the alias: "+getKeyManager().chooseClientAlias(keyType, issuers, socket),
						"available aliases: "+printableCertificateAliasList()
				});
				
				// Returning this alias makes the handshake call getCertificateChain and
				// getPrivateKey with the same alias, and both of those accept it.
				String resp = details.getAlias();
				debug.exit("chooseClientAlias", resp); 
				return resp;
			}
            
			// Builds a list such as "a, b, " with a trailing separator. If the store cannot be
			// read, the exception message is returned in place of the list.
			private String printableCertificateAliasList() {
				String list = "";
				try {
					for (CertificateDetails certificate : getKeyStoreCertificates()) {
						list += certificate.getAlias() + ", ";
					}

				} catch (KeyStoreException e) {
					return e.getMessage();
				}
				return list;
			}

	    };

	}

}
