package com.dalbetra.ubersvn.admin;

import com.dalbetra.ubersvn.admin.exceptions.ExtensionRestException;
import com.dalbetra.ubersvn.services.exceptions.ExtensionException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The link to a Multisite (replication) server, where the Multisite product is installed. The server
 * is found through the settings "Multisite Host", "Multisite Port" and "Multisite Secure". uberSVN
 * registers with it ({@link #configure()}, {@link #activate()}) and sends it every authz file it
 * writes, so that all replicas grant the same permissions. Calls are plain text over HTTP:
 * {@code POST /api/configure}, {@code POST /api/activate} (properties texts) and {@code PUT /api/authz}.
 */
public class MultisiteService {

    private static final Logger logger = Logger.getLogger(MultisiteService.class.getPackage().getName());

    private static final int TIMEOUT_MILLIS = 10000;

    /**
     * @return true when the Multisite product is installed and active
     */
    public static boolean isEnabled() {
        return FeatureFlags.isEnabled("Multisite");
    }

    /** Same as {@link #isEnabled()}. */
    public static boolean isMultisiteEnabled() {
        return isEnabled();
    }

    /**
     * @return true when the Multisite server is reached over https
     */
    public static boolean isSecure() {
        return BackupPaths.isMultisiteSecure();
    }

    public static String getHost() {
        return BackupPaths.getMultisiteHost();
    }

    public static String getPort() {
        return BackupPaths.getMultisitePort();
    }

    /**
     * Tells the Multisite server about this uberSVN server: its name, address, repository root, authz
     * file and install id.
     *
     * @throws ExtensionException if the server cannot be reached or refuses
     */
    public static void configure() throws ExtensionException {
        Properties settings = new Properties();
        settings.setProperty("serverName", BackupPaths.getHostName());
        settings.setProperty("serverUrl", BackupPaths.getBaseUrl());
        settings.setProperty("repositoryRoot", BackupPaths.getRepositoriesPath());
        settings.setProperty("authzFile", BackupPaths.getAuthzFilePath());
        settings.setProperty("installId", BackupPaths.readInstallId());
        call("POST", "configure", settings);
    }

    /**
     * Starts replication for this server on the Multisite server.
     *
     * @throws ExtensionException if the server cannot be reached or refuses
     */
    public static void activate() throws ExtensionException {
        Properties settings = new Properties();
        settings.setProperty("installId", BackupPaths.readInstallId());
        call("POST", "activate", settings);
    }

    /**
     * Sends an authz file to the Multisite server.
     *
     * @param authzFilePath the file
     * @throws ExtensionRestException if the server refuses it
     * @throws ExtensionException if the file cannot be read or the server cannot be reached
     */
    public static void pushAuthzFile(String authzFilePath) throws ExtensionRestException, ExtensionException {
        byte[] authz;
        try {
            authz = Files.readAllBytes(new File(authzFilePath).toPath());
        } catch (IOException e) {
            throw new ExtensionException("Cannot read " + authzFilePath + ": " + e.getMessage());
        }
        int status = send("PUT", "authz", authz);
        if (status / 100 != 2) {
            throw new ExtensionRestException("The Multisite server refused the authz file: HTTP " + status);
        }
        logger.info("Sent " + authzFilePath + " to the Multisite server");
    }

    private static void call(String method, String operation, Properties settings) throws ExtensionException {
        StringWriter text = new StringWriter();
        try {
            settings.store(text, null);
        } catch (IOException e) {
            throw new ExtensionException(e.getMessage());
        }
        int status = send(method, operation, text.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (status / 100 != 2) {
            throw new ExtensionException("The Multisite server refused " + operation + ": HTTP " + status);
        }
        logger.info("Multisite " + operation + " done");
    }

    /**
     * @return the HTTP status of the answer
     */
    private static int send(String method, String operation, byte[] body) throws ExtensionException {
        String address = (isSecure() ? "https://" : "http://") + getHost() + ":" + getPort() + "/api/" + operation;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Content-Type", "text/plain");
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            int status = connection.getResponseCode();
            connection.disconnect();
            return status;
        } catch (IOException e) {
            throw new ExtensionException("The Multisite server at " + address + " cannot be reached: "
                    + e.getMessage());
        }
    }
}
