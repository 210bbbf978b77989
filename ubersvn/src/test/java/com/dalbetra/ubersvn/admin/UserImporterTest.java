package com.dalbetra.ubersvn.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalbetra.ubersvn.dao.ImportResultsDAO;
import com.dalbetra.ubersvn.dao.UserDAO;
import com.dalbetra.ubersvn.support.ImportInputStream;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Importing users from a CSV file and from an htpasswd file.
 */
public class UserImporterTest {

    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    private static final UserDAO admin = UserDAO.getSystemUser();

    @BeforeClass
    public static void startServer() throws Exception {
        UsersTestSetup.start(home.getRoot());
    }

    @Test
    public void csvUsersAreImportedAndABadLineIsReported() throws Exception {
        byte[] csv = "\uFEFFcsv1,Csv One,csv1@example.org,pw1\nnot a user line\ncsv2,Csv Two,csv2@example.org,pw2\n"
                .getBytes(StandardCharsets.UTF_8);
        ImportInputStream in = new ImportInputStream(new ByteArrayInputStream(csv));
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        in.skipByteOrderMark();

        ImportResultsDAO results = UserImporter.importUsersFromCsv(admin, reader);

        assertEquals(2, results.getNoOfUsersImported());
        assertEquals(1, results.getImportErrors().size());
        assertTrue(results.getImportErrors().get(0).contains("not a user line"));
        assertEquals("Csv One", UserManager.authenticate("csv1", "pw1").getRealName());
        assertEquals("csv2@example.org", UserManager.authenticate("csv2", "pw2").getEmailAddress());
    }

    @Test
    public void htpasswdUsersKeepTheirHashesAndCanLogIn() throws Exception {
        String htpasswd = "ht1:$apr1$abcdefgh$axcNchRz3GQb.4t//qWPk0\n"
                + "ht2:{SHA}+lRLOJ7zm22PceMc3aXYUXeyOyk=\n"
                + "broken line without colon\n";

        ImportResultsDAO results = UserImporter.importUsersFromHtpasswd(admin,
                new BufferedReader(new StringReader(htpasswd)));

        assertEquals(2, results.getNoOfUsersImported());
        assertEquals(1, results.getImportErrors().size());
        UserManager.authenticate("ht1", "imported1");
        UserManager.authenticate("ht2", "imported2");
        String passwordFile = FileUtils.readFileToString(new File(BackupPaths.getPasswordFilePath()),
                StandardCharsets.UTF_8);
        assertTrue(passwordFile.contains("ht1:$apr1$abcdefgh$axcNchRz3GQb.4t//qWPk0"));
    }
}
