package com.dalbetra.ubersvn.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.application.FacesMessage;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequestEvent;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

import com.dalbetra.ubersvn.jsf.listeners.MultiPageMessagesListener;
import com.dalbetra.ubersvn.jsf.managedBeans.TestFacesContext;

/**
 * Rules of the message bundle helpers.
 */
public class MessagesTest {

    @Test
    public void argumentsAreFormatted() {
        assertEquals("User alice was created.", Messages.getMessage("userCreated", "alice"));
        assertEquals("Team devs could not be created: no space left",
                Messages.getMessage("teamNotCreated", new Object[] { "devs", "no space left" }));
        assertEquals("User bob was not imported: the user name is longer than 25 characters.",
                Messages.getMessage("UserImportFailedExcedeLength", "bob", 25));
        assertEquals("The Apache server is restarting.", Messages.getMessage("ApacheServerRestarting", (Object[]) null));
    }

    @Test
    public void unknownKeyFallsBackToItsText() {
        assertEquals("Could not build job", Messages.getMessage("Could not build job"));
        assertEquals("Job nightly failed", Messages.getMessage("Job {0} failed", "nightly"));
        assertEquals("Text with {braces", Messages.getMessage("Text with {braces", "x"));
    }

    @Test
    public void helpersWorkWithoutFacesContext() {
        assertNull(FacesContext.getCurrentInstance());
        FacesMessages.addInfoMessage("multisiteRestError", null, false);
        FacesMessages.addErrorMessage("PackageInstallFailed", new Object[] { "disk full" }, true);
        FacesMessages.logFailure("LoginError", null, false);
        FacesMessages.addInfoMessage("invalidPage", null, true);
        NotificationService.sendWarning("postUnpinFailed", new Object[0], false);
    }

    @Test
    public void keptMessageOutsideFacesGoesToTheRequestSession() {
        Map<String, Object> attributes = new HashMap<String, Object>();
        ExternalContext page = new TestFacesContext(attributes).getExternalContext();
        ServletRequestEvent event = new ServletRequestEvent((ServletContext) page.getContext(),
                (HttpServletRequest) page.getRequest());
        MultiPageMessagesListener listener = new MultiPageMessagesListener();
        listener.requestInitialized(event);
        try {
            FacesMessages.addInfoMessage("invalidPage", null, true);
        } finally {
            listener.requestDestroyed(event);
        }
        @SuppressWarnings("unchecked")
        List<FacesMessage> kept = (List<FacesMessage>) attributes.get(MultiPageMessagesListener.SESSION_KEY);
        assertEquals(1, kept.size());
        assertEquals("You are not allowed to view that page.", kept.get(0).getSummary());
        assertEquals(FacesMessage.SEVERITY_INFO, kept.get(0).getSeverity());
    }
}
