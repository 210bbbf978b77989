package com.dalbetra.ubersvn.services.email;

import com.dalbetra.ubersvn.dao.ConfigurationsDAO;

import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

/**
 * Sends the server's e-mails. The static send methods only queue a mail; one worker, started by
 * {@link #initialize()}, sends the queued mails in turn through the SMTP server of the current settings.
 * Nothing is sent while e-mail is disabled in the settings, and blank addresses are skipped.
 */
public class EmailSender {

    private static final Logger logger = Logger.getLogger(EmailSender.class.getPackage().getName());

    private static ExecutorService worker;

    /**
     * Starts the worker that sends the queued mails.
     */
    public void initialize() {
        synchronized (EmailSender.class) {
            if (worker == null) {
                worker = Executors.newSingleThreadExecutor(r -> new Thread(r, "EmailThread"));
            }
        }
    }

    /**
     * Stops the worker once the mails already queued are sent.
     */
    public void shutdown() {
        synchronized (EmailSender.class) {
            if (worker != null) {
                worker.shutdown();
                worker = null;
            }
        }
    }

    /**
     * Queues one mail to each address.
     *
     * @param to recipient addresses
     * @param subject subject, after the prefix
     * @param text plain text
     */
    public static void send(Set<String> to, String subject, String text) {
        for (String address : to) {
            sendEmail(address, subject, text);
        }
    }

    /**
     * Queues one mail.
     *
     * @param to recipient address; a null or blank address is skipped
     * @param subject subject, after the prefix
     * @param body plain text
     */
    public static synchronized void sendEmail(final String to, final String subject, final String body) {
        if (to == null || to.trim().isEmpty()) {
            return;
        }
        if (worker == null) {
            logger.warn("E-mail is not started; mail to " + to + " not sent");
            return;
        }
        worker.execute(() -> {
            ConfigurationsDAO settings = new ConfigurationsDAO();
            if (!settings.isEmailEnabled()) {
                return;
            }
            try {
                deliver(to, subject, body, settings.getSMTPHost(), settings.getSMTPPort(),
                        settings.isSMTPAuthenticationEnabled(), settings.getSMTPUsername(), settings.getSMTPPassword(),
                        settings.isSMTPSSLEnabled(), settings.getSMTPFromAddress(), settings.getSMTPEmailPrefix());
            } catch (EmailException e) {
                logger.error(e.getMessage());
            }
        });
    }

    /**
     * Sends one mail at once through the SMTP server given.
     *
     * @param to recipient address
     * @param subject subject, after the prefix
     * @param body plain text
     * @param smtpHost SMTP server host
     * @param smtpPort SMTP server port
     * @param authEnabled whether to log in to the SMTP server
     * @param smtpUser user name for the login
     * @param smtpPassword password for the login
     * @param sslEnabled whether to talk to the SMTP server over SSL
     * @param fromAddress sender address
     * @param subjectPrefix text put before the subject, may be empty
     * @throws EmailException if the mail cannot be built or sent
     */
    public static void deliver(String to, String subject, String body, String smtpHost, String smtpPort,
            Boolean authEnabled, String smtpUser, String smtpPassword, Boolean sslEnabled, String fromAddress,
            String subjectPrefix) throws EmailException {
        boolean auth = Boolean.TRUE.equals(authEnabled);
        Properties props = new Properties();
        props.setProperty("mail.smtp.host", smtpHost);
        props.setProperty("mail.smtp.port", smtpPort);
        props.setProperty("mail.smtp.auth", String.valueOf(auth));
        props.setProperty("mail.smtp.ssl.enable", String.valueOf(Boolean.TRUE.equals(sslEnabled)));
        Session session = Session.getInstance(props);
        try {
            MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress(fromAddress));
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
            if (subjectPrefix != null && !subjectPrefix.isEmpty()) {
                message.setSubject(subjectPrefix + " " + subject, "UTF-8");
            } else {
                message.setSubject(subject, "UTF-8");
            }
            message.setText(body, "UTF-8");
            if (auth) {
                Transport.send(message, smtpUser, smtpPassword);
            } else {
                Transport.send(message);
            }
        } catch (MessagingException e) {
            throw new EmailException("Could not send mail to " + to + ": " + e.getMessage(), e);
        }
    }
}
