package com.zentedex.easynotifier;

import android.content.Intent;
import android.net.Uri;

import java.util.Date;

/**
 * One entry of the Gmail inbox feed. The body starts as the feed's summary and is replaced by the
 * text fetched over IMAP when that succeeds.
 */
public class GmailMessage {

	public static final String GMAIL_PACKAGE = "com.google.android.gm";

	private String account;
	private String messageID;
	private String link;
	private Date issuedDate;
	private Date modifiedDate;
	private String fromName;
	private String fromAddress;
	private String toAddress;
	private String subject;
	private String body;
	private String snippet;

	public GmailMessage(String account, String messageID, String link, Date issuedDate, Date modifiedDate,
			String fromName, String fromAddress, String toAddress, String subject, String body, String snippet) {
		this.account = account;
		this.messageID = messageID;
		this.link = link;
		this.issuedDate = issuedDate;
		this.modifiedDate = modifiedDate;
		this.fromName = fromName;
		this.fromAddress = fromAddress;
		this.toAddress = toAddress;
		this.subject = subject;
		this.body = body;
		this.snippet = snippet;
	}

	public String getAccount() {
		return account;
	}

	public String getMessageID() {
		return messageID;
	}

	public String getLink() {
		return link;
	}

	public Date getIssuedDate() {
		return issuedDate;
	}

	public Date getModifiedDate() {
		return modifiedDate;
	}

	public String getFromName() {
		return fromName;
	}

	public String getFromAddress() {
		return fromAddress;
	}

	public String getToAddress() {
		return toAddress;
	}

	public String getSubject() {
		return subject;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getSnippet() {
		return snippet;
	}

	/**
	 * Returns the intent that opens the Gmail app's inbox of the account, or null without an account
	 */
	public static Intent getEmailInboxIntent(String account) {
		if (account == null)
			return null;
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setPackage(GMAIL_PACKAGE);
		intent.putExtra("account", account);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	/**
	 * Returns the intent that opens the given message of the account in the Gmail app
	 */
	public static Intent getEmailToIntent(String account, String msgId) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("content://gmail-ls/conversations/" + account + "/" + msgId));
		intent.setPackage(GMAIL_PACKAGE);
		intent.putExtra("account", account);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}
}
