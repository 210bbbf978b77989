package com.dalbetra.ubersvn.support;

import javax.faces.context.FacesContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Gives beans the HTTP session of the current request.
 */
public class SessionHolder {

    /**
     * @return the session of the request being served
     */
    public static HttpSession getSession() {
        return ((HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext().getRequest())
                .getSession();
    }
}
