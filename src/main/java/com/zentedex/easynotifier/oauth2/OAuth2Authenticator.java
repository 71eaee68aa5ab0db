package com.zentedex.easynotifier.oauth2;

import com.sun.mail.gimap.GmailSSLStore;
import com.sun.mail.smtp.SMTPTransport;

import java.util.Properties;

import javax.mail.Session;

/**
 * Connects to Gmail's IMAP and SMTP servers signed in with an OAuth2 access token (SASL XOAUTH2,
 * built into JavaMail).
 */
public class OAuth2Authenticator {

	/**
	 * Returns a connected IMAP store over SSL
	 */
	public static GmailSSLStore connectToImap(String host, int port, String userEmail, String oauthToken, boolean debug) throws Exception {
		Properties props = new Properties();
		props.put("mail.gimaps.auth.mechanisms", "XOAUTH2");
		Session session = Session.getInstance(props);
		session.setDebug(debug);
		GmailSSLStore store = (GmailSSLStore) session.getStore("gimaps");
		store.connect(host, port, userEmail, oauthToken);
		return store;
	}

	/**
	 * Returns a connected SMTP transport, upgraded to TLS with STARTTLS before it signs in
	 */
	public static SMTPTransport connectToSmtp(String host, int port, String userEmail, String oauthToken, boolean debug) throws Exception {
		Properties props = new Properties();
		props.put("mail.smtp.starttls.enable", "true");
		props.put("mail.smtp.starttls.required", "true");
		props.put("mail.smtp.auth", "true");
		props.put("mail.smtp.auth.mechanisms", "XOAUTH2");
		Session session = Session.getInstance(props);
		session.setDebug(debug);
		SMTPTransport transport = (SMTPTransport) session.getTransport("smtp");
		transport.connect(host, port, userEmail, oauthToken);
		return transport;
	}
}
