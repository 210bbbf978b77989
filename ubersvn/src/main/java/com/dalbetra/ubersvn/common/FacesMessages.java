package com.dalbetra.ubersvn.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import com.dalbetra.ubersvn.jsf.listeners.MultiPageMessagesListener;

/**
 * Shows the texts of the message bundle to the user as faces messages.
 * <p>
 * Every method takes the bundle key, its arguments (may be null) and whether the
 * message must be kept for the next view, i.e. survive a redirect. Kept messages
 * go to the session list {@link MultiPageMessagesListener#SESSION_KEY}, which
 * {@link MultiPageMessagesListener} moves into the next rendered view. Outside a
 * faces request (startup, servlet filters) a kept message still goes to the
 * session of the current request; otherwise the message is only logged.
 */
public class FacesMessages {

    private static final Logger logger = Logger.getLogger(FacesMessages.class);

    /** Adds an information message. */
    public static void addInfoMessage(String key, Object[] args, boolean keep) {
        post(FacesMessage.SEVERITY_INFO, key, args, keep, false);
    }

    /** Adds an error message. */
    public static void addErrorMessage(String key, Object[] args, boolean keep) {
        post(FacesMessage.SEVERITY_ERROR, key, args, keep, false);
    }

    /** Adds a warning message. */
    public static void addWarningMessage(String key, Object[] args, boolean keep) {
        post(FacesMessage.SEVERITY_WARN, key, args, keep, false);
    }

    /** Logs an event and shows it as an information message. */
    public static void logEvent(String key, Object[] args, boolean keep) {
        post(FacesMessage.SEVERITY_INFO, key, args, keep, true);
    }

    /** Logs a failure and shows it as an error message. */
    public static void logFailure(String key, Object[] args, boolean keep) {
        post(FacesMessage.SEVERITY_ERROR, key, args, keep, true);
    }

    /**
     * Builds the message of the key and adds it to the current view, to the kept
     * messages of the session, or else to the log.
     */
    private static void post(FacesMessage.Severity severity, String key, Object[] args, boolean keep,
            boolean log) {
        String text = Messages.getMessage(key, args);
        FacesMessage message = new FacesMessage(severity, text, null);
        FacesContext context = FacesContext.getCurrentInstance();
        boolean shown;
        if (context == null) {
            shown = keep && keepInRequestSession(message);
        } else if (keep) {
            keep(context.getExternalContext().getSessionMap(), message);
            shown = true;
        } else {
            context.addMessage(null, message);
            shown = true;
        }
        if (log || !shown) {
            logger.log(toLevel(severity), text);
        }
    }

    /** Appends the message to the kept messages in the faces session map. */
    @SuppressWarnings("unchecked")
    public static void keep(Map<String, Object> sessionMap, FacesMessage message) {
        List<FacesMessage> messages = (List<FacesMessage>) sessionMap.get(MultiPageMessagesListener.SESSION_KEY);
        if (messages == null) {
            messages = new ArrayList<FacesMessage>();
            sessionMap.put(MultiPageMessagesListener.SESSION_KEY, messages);
        }
        messages.add(message);
    }

    /**
     * Appends the message to the kept messages in the session of the current servlet
     * request (outside faces, e.g. in a filter). Returns false without a session.
     */
    @SuppressWarnings("unchecked")
    private static boolean keepInRequestSession(FacesMessage message) {
        HttpServletRequest request = MultiPageMessagesListener.getCurrentRequest();
        HttpSession session = request == null ? null : request.getSession(false);
        if (session == null) {
            return false;
        }
        List<FacesMessage> messages = (List<FacesMessage>) session.getAttribute(MultiPageMessagesListener.SESSION_KEY);
        if (messages == null) {
            messages = new ArrayList<FacesMessage>();
            session.setAttribute(MultiPageMessagesListener.SESSION_KEY, messages);
        }
        messages.add(message);
        return true;
    }

    private static Level toLevel(FacesMessage.Severity severity) {
        if (severity == FacesMessage.SEVERITY_ERROR) {
            return Level.ERROR;
        } else if (severity == FacesMessage.SEVERITY_WARN) {
            return Level.WARN;
        }
        return Level.INFO;
    }
}
