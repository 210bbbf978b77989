package com.dalbetra.ubersvn.admin;

import com.dalbetra.ubersvn.common.AccessChecker;
import com.dalbetra.ubersvn.common.FacesMessages;
import com.dalbetra.ubersvn.constants.Constants;
import com.dalbetra.ubersvn.core.exceptions.InitException;
import com.dalbetra.ubersvn.dao.FileWrapperDAO;
import com.dalbetra.ubersvn.dao.UserDAO;
import com.dalbetra.ubersvn.persistence.BaseDAO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.persistence.EntityManager;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hsqldb.lib.StringConverter;

/**
 * Backs up the state of uberSVN and restores it: a backup is a zip file holding the database as an SQL script
 * ({@code ubersvn-db.script}, written by HSQLDB's {@code SCRIPT} command) and every file of the configuration
 * directory ({@code conf/}: the settings, httpd.conf, the authz and password files). The repositories are not
 * part of it. While a backup is written or restored, {@link Constants#backupInProgress} or
 * {@link Constants#restoreInProgress} is set. The outcome is told to the user as a message.
 */
public class BackupService {

    private static final Logger logger = Logger.getLogger(BackupService.class.getPackage().getName());

    private static final String EXTENSION = ".zip";
    private static final String DATABASE_ENTRY = "ubersvn-db.script";
    private static final String CONFIGURATION_FOLDER = "conf/";

    /** Statements of the database script that a running database already holds. */
    private static final String[] EXISTING = { "CREATE SCHEMA PUBLIC ", "CREATE USER ", "GRANT " };

    /**
     * Writes a backup file {@code <fileName>.zip} into the target folder.
     *
     * @param actor the acting administrator
     * @param fileName name of the backup, without the extension
     * @param targetFolder folder of the backup file
     */
    public static void createBackup(UserDAO actor, String fileName, String targetFolder) {
        UUID auditId = AccessChecker.begin(actor, "createBackup", fileName, targetFolder);
        Constants.backupInProgress = true;
        File backup = new File(targetFolder, fileName.endsWith(EXTENSION) ? fileName : fileName + EXTENSION);
        File script = null;
        try {
            script = File.createTempFile("ubersvn-db", ".script");
            script.delete();
            execute("SCRIPT '" + script.getAbsolutePath().replace("'", "''") + "'");
            backup.getAbsoluteFile().getParentFile().mkdirs();
            ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(backup));
            try {
                add(zip, DATABASE_ENTRY, script);
                File[] configuration = new File(BackupPaths.getConfigDirectory()).listFiles();
                for (File file : configuration == null ? new File[0] : configuration) {
                    if (file.isFile()) {
                        add(zip, CONFIGURATION_FOLDER + file.getName(), file);
                    }
                }
            } finally {
                zip.close();
            }
            AccessChecker.finish(auditId, true, null);
            FacesMessages.addInfoMessage("backupCreated", new Object[] { backup.getAbsolutePath() }, false);
        } catch (IOException | SQLException e) {
            logger.error("Could not write the backup " + backup + ": " + e.getMessage());
            backup.delete();
            AccessChecker.finish(auditId, false, e.getMessage());
            FacesMessages.addErrorMessage("backupFailed", new Object[] { e.getMessage() }, false);
        } finally {
            if (script != null) {
                script.delete();
            }
            Constants.backupInProgress = false;
        }
    }

    /**
     * Restores a backup file: the configuration files are written back, the settings read again and the
     * database replaced by the one in the backup.
     *
     * @param backupFilePath path of the backup file
     * @param actor the acting administrator
     */
    public static void restoreBackup(String backupFilePath, UserDAO actor) {
        UUID auditId = AccessChecker.begin(actor, "restoreBackup", backupFilePath);
        Constants.restoreInProgress = true;
        try {
            List<String> database = null;
            ZipInputStream zip = new ZipInputStream(new FileInputStream(backupFilePath));
            try {
                for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                    if (entry.getName().equals(DATABASE_ENTRY)) {
                        database = IOUtils.readLines(zip, StandardCharsets.ISO_8859_1);
                    } else if (entry.getName().startsWith(CONFIGURATION_FOLDER) && !entry.isDirectory()) {
                        File target = new File(BackupPaths.getConfigDirectory(), new File(entry.getName()).getName());
                        FileUtils.copyToFile(zip, target);
                    }
                }
            } finally {
                zip.close();
            }
            if (database == null) {
                throw new IOException(backupFilePath + " holds no database");
            }
            BackupPaths.reinitialize();
            restoreDatabase(database);
            AccessChecker.finish(auditId, true, null);
            FacesMessages.addInfoMessage("backupRestored", new Object[] { backupFilePath }, false);
        } catch (IOException | SQLException | InitException e) {
            logger.error("Could not restore the backup " + backupFilePath + ": " + e.getMessage());
            AccessChecker.finish(auditId, false, e.getMessage());
            FacesMessages.addErrorMessage("restoreFailed", new Object[] { e.getMessage() }, false);
        } finally {
            Constants.restoreInProgress = false;
        }
    }

    /**
     * @return the backup files of the backup directory, newest first
     */
    public static List<FileWrapperDAO> listBackups() {
        List<FileWrapperDAO> backups = new ArrayList<FileWrapperDAO>();
        File[] files = new File(BackupPaths.getBackupDirectory()).listFiles();
        if (files != null) {
            Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(EXTENSION)) {
                    backups.add(new FileWrapperDAO(file.getPath()));
                }
            }
        }
        return backups;
    }

    private static void add(ZipOutputStream zip, String name, File file) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        FileUtils.copyFile(file, zip);
        zip.closeEntry();
    }

    /**
     * Empties the database and runs the statements of the script as HSQLDB reads its own scripts: other than
     * printable ASCII characters are written as backslash-u escapes there, and the rows go in before the
     * references between them are checked.
     */
    private static void restoreDatabase(List<String> script) throws SQLException {
        List<String> statements = new ArrayList<String>();
        statements.add("DROP SCHEMA PUBLIC CASCADE");
        statements.add("SET REFERENTIAL_INTEGRITY FALSE");
        for (String line : script) {
            if (!line.isEmpty() && !isExisting(line)) {
                statements.add(StringConverter.asciiToUnicode(line));
            }
        }
        statements.add("SET REFERENTIAL_INTEGRITY TRUE");
        execute(statements.toArray(new String[0]));
    }

    private static boolean isExisting(String statement) {
        for (String prefix : EXISTING) {
            if (statement.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs statements in one transaction on a connection of the persistence unit.
     */
    private static void execute(final String... statements) throws SQLException {
        EntityManager em = BaseDAO.getInstance().getEntityManager();
        try {
            em.getTransaction().begin();
            em.unwrap(Session.class).doWork((Connection connection) -> {
                Statement statement = connection.createStatement();
                try {
                    for (String sql : statements) {
                        statement.execute(sql);
                    }
                } finally {
                    statement.close();
                }
            });
            em.getTransaction().commit();
        } catch (RuntimeException e) {
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            if (e.getCause() instanceof SQLException) {
                throw (SQLException) e.getCause();
            }
            throw e;
        } finally {
            em.close();
        }
    }
}
