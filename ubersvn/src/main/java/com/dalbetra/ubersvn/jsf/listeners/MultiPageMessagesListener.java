package com.dalbetra.ubersvn.jsf.listeners;

import java.util.Iterator;
import java.util.List;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.PhaseListener;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.annotation.WebListener;
import javax.servlet.http.HttpServletRequest;

import com.dalbetra.ubersvn.common.FacesMessages;

/**
 * Messages that survive a redirect.
 * <p>
 * Pages and filters keep messages for the next view in the session list
 * {@link #SESSION_KEY}. As a phase listener (faces-config) this class adds to that
 * list, after each phase but the rendering, the messages posted to the page, and moves
 * the list into the faces context before the next view is rendered (after a redirect
 * or in the same request) and clears it. As a
 * request listener it holds the current servlet request, so that code running
 * outside faces (servlet filters) can reach the session.
 */
@WebListener
public class MultiPageMessagesListener implements PhaseListener, ServletRequestListener {

    private static final long serialVersionUID = 1L;

    /** Session attribute holding the kept messages (a List of FacesMessage). */
    public static final String SESSION_KEY = "MULTI_PAGE_MESSAGES_SUPPORT";

    private static final ThreadLocal<HttpServletRequest> currentRequest = new ThreadLocal<HttpServletRequest>();

    @Override
    public PhaseId getPhaseId() {
        return PhaseId.ANY_PHASE;
    }

    /** Moves the kept messages into the view about to be rendered. */
    @Override
    public void beforePhase(PhaseEvent event) {
        FacesContext context = event.getFacesContext();
        if (event.getPhaseId() != PhaseId.RENDER_RESPONSE || context.getExternalContext().getSession(false) == null) {
            return;
        }
        @SuppressWarnings("unchecked")
        List<FacesMessage> messages = (List<FacesMessage>) context.getExternalContext().getSessionMap()
                .remove(SESSION_KEY);
        if (messages != null) {
            for (FacesMessage message : messages) {
                context.addMessage(null, message);
            }
        }
    }

    /** Keeps the messages posted to the page for the view rendered next. */
    @Override
    public void afterPhase(PhaseEvent event) {
        if (event.getPhaseId() != PhaseId.RENDER_RESPONSE) {
            for (Iterator<FacesMessage> posted = event.getFacesContext().getMessages(null); posted.hasNext(); posted.remove()) {
                FacesMessages.keep(event.getFacesContext().getExternalContext().getSessionMap(), posted.next());
            }
        }
    }

    /** The servlet request being served by this thread, or null. */
    public static HttpServletRequest getCurrentRequest() {
        return currentRequest.get();
    }

    @Override
    public void requestInitialized(ServletRequestEvent event) {
        if (event.getServletRequest() instanceof HttpServletRequest) {
            currentRequest.set((HttpServletRequest) event.getServletRequest());
        }
    }

    @Override
    public void requestDestroyed(ServletRequestEvent event) {
        currentRequest.remove();
    }
}
