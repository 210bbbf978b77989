package com.dalbetra.ubersvn.common;

/**
 * Message helpers under the names some pages and filters use; see {@link FacesMessages}.
 */
public class MessageUtils {

    /** Adds an information message (works in servlet filters too). */
    public static void addMessage(String key, Object[] args, boolean keep) {
        FacesMessages.addInfoMessage(key, args, keep);
    }

    /** Adds an information message. */
    public static void sendMessage(String key, Object[] args, boolean keep) {
        FacesMessages.addInfoMessage(key, args, keep);
    }

    /** Adds an error message. */
    public static void sendErrorMessage(String key, Object[] args, boolean keep) {
        FacesMessages.addErrorMessage(key, args, keep);
    }
}
