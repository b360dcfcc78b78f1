/*
 * Cron job that runs a configured query, once per iteration key or once without a key, exports
 * each non-null result to a file, and mails it as an attachment. The sender and subject may
 * contain placeholders filled from the result's name, title and author. Recipients come from one
 * string split into addresses, and the attachment is named after the result with an extension
 * chosen by format. Mail goes out over a transport from the EnvironmentHelper session, and a
 * listener closes that transport after any delivery outcome. Mailing errors are logged as events
 * rather than rethrown, and the exported file is deleted afterwards.
 */
package de.dorlevex.web.server.cron;

import de.dorlevex.util.StringHelper;
import de.dorlevex.util.file.FileUtils;
import de.dorlevex.web.server.export.ResultExporter;
import de.dorlevex.web.server.util.EnvironmentHelper;
import de.dorlevex.ws.data.KeyInfo;
import de.dorlevex.ws.interfaces.QueryService;
import de.dorlevex.ws.interfaces.RepositoryService;
import de.dorlevex.xml.data.cron.SendType;
import de.dorlevex.xml.data.result.MultipleresultType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.event.TransportEvent;
import javax.mail.event.TransportListener;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

public class SendTask extends CronTask {

    private SendType task;

    private Locale locale;

    public SendTask(ServletContext servletContext, RepositoryService repositoryService, QueryService queryService, String processId, SendType send, Locale locale) {
        super(servletContext, repositoryService, queryService, processId);
        task = send;
        this.locale = locale;
    }

    public void perform() throws ServletException {
        if (!task.isActive()) {
            return;
        }

        if (task.getQuery() == null) {
            return;
        }
        try {
            // If query execution or export fails for any key, the loop stops and the error is
            // wrapped in a ServletException. Mail errors are not wrapped, because sendQuery
            // handles them itself.
            if ((task.getIteration() != null) && (task.getIteration().length() > 0)) {
                KeyInfo[] keyInfos = getIteration(task.getQuery(), task.getIteration());

                for (int n = 0; n < keyInfos.length; n++) {
                    sendQuery(keyInfos[n]);
                }
            } else {
                sendQuery(null);
            }
        } catch (Exception ex) {
            throw new ServletException(ex);
        }
    }

    private void sendQuery(KeyInfo key) throws Exception {
        String queryName = task.getQuery();
        MultipleresultType result = executeQuery(queryName, task.isOnassertion(), task.getQueryString(), key);
        if (result != null) {
            // Timing starts after the query has run, so the logged duration covers export and
            // mailing only.
            long tmStart = System.currentTimeMillis();

            // Created before the inner try so that the failure event can still list the addresses
            // parsed before the error.
            List<Address> recipients = new ArrayList<Address>();

            String folder = FileUtils.getFolder(task.getQuery());
            ResultExporter exporter = new ResultExporter(getQueryService(), getProcessId(), result, folder, locale);
            File file = exporter.export(task.getFormat());
            try {
                Address from = null;
                String mailFrom = task.getFrom();
                if (mailFrom != null) {
                    // Only parse address if there is something to parse otherwise
                    // from is null and will be interpreted by mail-API
                    mailFrom = replacePatterns(mailFrom, result.name, result.title, result.author);
                    from = new InternetAddress(mailFrom);
                }

                if (task.getRecipients() != null) {
                    // Each token from the split recipient string is parsed as one address. A
                    // malformed token aborts this send, which is then logged as a failure.
                    String[] tokens = StringHelper.splitString(task.getRecipients());
                    for (int n = 0; n < tokens.length; n++) {
                        recipients.add(new InternetAddress(tokens[n]));
                    }
                }

                // The subject defaults to the result title. A configured topic replaces it after
                // placeholder substitution; for example, Report %NAME% with result name Q1 Sales
                // becomes Report Q1_Sales.
                String queryTitle = result.title;
                if (task.getTopic() != null) {
                    queryTitle = task.getTopic();
                    queryTitle = replacePatterns(queryTitle, result.name, result.title, result.author);
                }

                String name = result.name;
                if (name == null) {
                    name = "Unnamed";
                }

                // Matching ignores case. For example, excel turns Q1 Sales into Q1 Sales.xls, and
                // any unlisted format leaves the name without an extension.
                String type = task.getFormat();
                if ("pdf".equalsIgnoreCase(type)) {
                    name += ".pdf";
                } else if ("csv".equalsIgnoreCase(type)) {
                    name += ".csv";
                } else if ("xml".equalsIgnoreCase(type)) {
                    name += ".xml";
                } else if ("excel".equalsIgnoreCase(type)) {
                    name += ".xls";
                } else if ("doc".equalsIgnoreCase(type)) {
                    name += ".doc";
                }

                // Without a configured mail session nothing is sent. The resulting exception is
                // logged as a failure event, and the file is still deleted.
                Session session = EnvironmentHelper.getMailSession();
                if (session == null) {
                    throw new ServletException("No valid mail-session defined");
                }

                // Activate transport
                final Transport transport = session.getTransport();
                // Connected before the listener is registered. The listener then closes the
                // transport after a delivered, undelivered or partially delivered event.
                transport.connect();
                transport.addTransportListener(new TransportListener() {

                    public void messagePartiallyDelivered(TransportEvent e) {
                        close(transport);
                    }

                    public void messageNotDelivered(TransportEvent e) {
                        close(transport);
                    }

                    public void messageDelivered(TransportEvent e) {
                        close(transport);
                    }

                    private void close(Transport transport) {
                        try {
                            transport.close();
                        } catch (MessagingException ex) {
                            ex.printStackTrace();
                        }
                    }
                });

                // On a messaging error, the transport is closed here if it is still connected, and
                // the error is rethrown to the outer handler, which logs it. With no recipients,
                // sendMail closes the transport and sends nothing, and the success event is still
                // logged.
                try {
                    sendMail(file, name, recipients, from, queryTitle, task.getBody(), session, transport);
                } catch (MessagingException ex) {
                    if (transport.isConnected()) {
                        transport.close();
                    }
                    throw ex;
                }
                getQueryService().logEvent(10600, result.model, queryName, recipients.toString(), System.currentTimeMillis() - tmStart, null);
            } catch (Exception ex) {
                getQueryService().logEvent(10600, result.model, queryName, recipients.toString(), System.currentTimeMillis() - tmStart, ex.getMessage());
                ex.printStackTrace();
            } finally {
                // Deleted in finally, so the exported file is removed after success and failure
                // alike.
                if (file != null) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Builds a multipart message. An optional plain-text body part comes first, then the exported
     * file as an attachment under the given name, with every recipient addressed as TO. A null
     * subject or sender is left unset on the message.
     */
    private void sendMail(File file, String name, Collection<Address> recipients, Address from, String subject, String body, Session session, Transport transport) throws MessagingException {
        if (recipients.isEmpty()) {
            transport.close();
            return;
        }

        // Construct the mail
        MimeMessage message = new MimeMessage(session);
        if (subject != null) {
            message.setSubject(subject);
        }
        message.setSentDate(new Date());
        if (from != null) {
            message.setFrom(from);
        }
        for (Address recipient : recipients) {
            message.addRecipient(Message.RecipientType.TO, recipient);
        }
        Multipart multipart = new MimeMultipart();

        if (body != null) {
            MimeBodyPart messageBody = new MimeBodyPart();
            messageBody.setText(body);
            multipart.addBodyPart(messageBody);
        }

        MimeBodyPart attachmentPart = new MimeBodyPart();
        attachmentPart.setDataHandler(new DataHandler(new FileDataSource(file)));
        attachmentPart.setFileName(name);
        multipart.addBodyPart(attachmentPart);

        message.setContent(multipart);
        // Sends to all addresses set on the message. The delivery outcome reaches the listener
        // registered in sendQuery.
        transport.sendMessage(message, message.getAllRecipients());
    }

}
