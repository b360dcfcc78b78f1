/*
 * Sends a plain-text error email through the mail session, sender and recipient list held by the
 * engine configuration, either on the caller's thread or on a new thread. When no mail session is
 * configured nothing is sent, and every failure is logged rather than thrown, so callers never see
 * mail errors.
 */
package de.dorlevex.server.eventlog;

import de.dorlevex.server.Engine;
import de.dorlevex.server.log.Log;
import de.dorlevex.util.StringHelper;

import java.util.Date;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class ErrorNotificator {

	/**
	 * A fresh thread per call keeps slow or hanging mail delivery off the caller's thread.
	 */
	public static void sendErrorNotificationAsync(final String sessionId,
			final String topic, final String messageText) {
		new Thread() {
			@Override
			public void run() {
				ErrorNotificator.sendErrorNotification(sessionId, topic,
						messageText);
			}
		}.start();
	}

	public static void sendErrorNotification(String sessdionId, String topic,
			String messageText) {
		try {
			Session session = Engine.getConfig().getMailSession();
			// A null session means mail is not configured, so the notification is silently
			// skipped.
			if (session == null) {
				return;
			}
				
			String from = Engine.getConfig().getMailSender();
			String recipient = Engine.getConfig().getMailRecipients();
			String[] recipients = StringHelper.splitString(recipient);

			// The connection is opened once and used for all recipients of this one message.
			Transport transport = session.getTransport();
			transport.connect();
			try {
			MimeMessage message = new MimeMessage(session);
			message.setSubject(topic);
			message.setSentDate(new Date());
			message.setFrom(new InternetAddress(from));
			for (int n=0; n<recipients.length; n++) {
				message.addRecipient(Message.RecipientType.TO, new InternetAddress(recipients[n]));	
			}
			message.setText(messageText);
			transport.sendMessage(message, message.getAllRecipients());
			Log.debug("System-notification sent via email ( " + topic + " )");
			} finally {
				// Runs even when building or sending the message fails, so the connection is
				// always released.
				transport.close();
			}
		}
		catch (Throwable e) {
			// Catching Throwable keeps any mail or configuration failure inside this method.
			Log.error(e);
		}
	}

}
