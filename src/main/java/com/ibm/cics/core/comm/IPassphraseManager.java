/*
 * Declares read and write access to three secrets: the trust store passphrase, the key store
 * passphrase and the smartcard PIN. Each can be read or set as a String or as a char array, and
 * one shared default password is given in both forms.
 */
package com.ibm.cics.core.comm;

public interface IPassphraseManager {
	public final static String DEFAULT_PASSWORD = "changeit";
	public final static char[] DEFAULT_PASSWORD_CHAR = "changeit".toCharArray();
	public String getTrustStorePassphrase();
	public String getKeyStorePassphrase();
	public String getSmartcardPIN();
	public char[] getTrustStorePassphraseAsCharArray();
	public char[] getKeyStorePassphraseAsCharArray();
	public char[] getSmartcardPINAsCharArray();
	
	public void setTrustStorePassphrase(String phrase);
	public void setKeyStorePassphrase(String phrase);
	public void setSmartcardPin(String phrase);
	
	public void setTrustStorePassphrase(char[] phrase);
	public void setKeyStorePassphrase(char[] phrase);
	public void setSmartcardPin(char[] phrase);

}
