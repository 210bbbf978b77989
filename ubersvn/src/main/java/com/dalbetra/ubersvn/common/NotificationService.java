package com.dalbetra.ubersvn.common;

/**
 * Notifies the user with a message of the bundle; see {@link MessageUtils2}.
 */
public class NotificationService {

    /** Sends an information message. */
    public static void sendInfo(String key, Object[] args, boolean keep) {
        MessageUtils2.addInfoMessage(key, args, keep);
    }

    /** Sends an error message. */
    public static void sendError(String key, Object[] args, boolean keep) {
        MessageUtils2.addErrorMessage(key, args, keep);
    }

    /** Sends a warning message. */
    public static void sendWarning(String key, Object[] args, boolean keep) {
        MessageUtils2.addWarningMessage(key, args, keep);
    }
}
