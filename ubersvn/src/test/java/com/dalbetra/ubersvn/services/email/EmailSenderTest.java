package com.dalbetra.ubersvn.services.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalbetra.ubersvn.admin.BackupPaths;
import com.dalbetra.ubersvn.dao.ConfigurationsDAO;
import com.dalbetra.ubersvn.dao.UserDAO;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * Mails queued through EmailSender reach a real SMTP server, as the settings say.
 */
public class EmailSenderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Rule
    public GreenMailRule smtp = new GreenMailRule(ServerSetupTest.SMTP.dynamicPort());

    private final EmailSender sender = new EmailSender();

    @Before
    public void start() throws Exception {
        System.setProperty("ubersvn.home", folder.getRoot().getAbsolutePath());
        BackupPaths.initialize();
        sender.initialize();
    }

    @After
    public void stop() {
        sender.shutdown();
    }

    private void saveSettings(boolean emailEnabled) throws Exception {
        Map<String, Object> settings = new HashMap<String, Object>();
        settings.put(ConfigurationsDAO.EMAIL_ENABLED, emailEnabled);
        settings.put(ConfigurationsDAO.SMTP_HOST, "localhost");
        settings.put(ConfigurationsDAO.SMTP_PORT, String.valueOf(smtp.getSmtp().getPort()));
        settings.put(ConfigurationsDAO.SMTP_FROM_ADDRESS, "ubersvn@example.org");
        settings.put(ConfigurationsDAO.SMTP_EMAIL_PREFIX, "[uberSVN]");
        BackupPaths.saveConfigurations(new UserDAO(), settings);
    }

    @Test
    public void mailArrivesWithThePrefixedSubject() throws Exception {
        saveSettings(true);

        EmailSender.sendEmail("jane@example.org", "Message of the day", "Release on Friday");

        assertTrue(smtp.waitForIncomingEmail(10000, 1));
        MimeMessage mail = smtp.getReceivedMessages()[0];
        assertEquals("[uberSVN] Message of the day", mail.getSubject());
        assertEquals("jane@example.org", mail.getAllRecipients()[0].toString());
        assertEquals("ubersvn@example.org", mail.getFrom()[0].toString());
        assertEquals("Release on Friday", mail.getContent().toString().trim());
    }

    @Test
    public void blankAddressesAreSkipped() throws Exception {
        saveSettings(true);

        EmailSender.send(new HashSet<String>(Arrays.asList(null, "", "  ", "joe@example.org")), "Post", "Hello");

        assertTrue(smtp.waitForIncomingEmail(10000, 1));
        assertEquals(1, smtp.getReceivedMessages().length);
        assertEquals("joe@example.org", smtp.getReceivedMessages()[0].getAllRecipients()[0].toString());
    }

    @Test
    public void nothingIsSentWhileEmailIsDisabled() throws Exception {
        saveSettings(false);

        EmailSender.sendEmail("jane@example.org", "Message of the day", "Release on Friday");

        assertFalse(smtp.waitForIncomingEmail(2000, 1));
    }
}
