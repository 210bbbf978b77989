package com.dalbetra.ubersvn.common;

/**
 * Notifies the user with a message of the bundle; see {@link FacesMessages}.
 */
public class NotificationService {

    /** Sends an information message. */
    public static void sendInfo(String key, Object[] args, boolean keep) {
        FacesMessages.addInfoMessage(key, args, keep);
    }

    /** Sends an error message. */
    public static void sendError(String key, Object[] args, boolean keep) {
        FacesMessages.addErrorMessage(key, args, keep);
    }

    /** Sends a warning message. */
    public static void sendWarning(String key, Object[] args, boolean keep) {
        FacesMessages.addWarningMessage(key, args, keep);
    }
}
