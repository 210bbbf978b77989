/*
 * Allows or blocks requests based on the 'login' LoginBean held in the session. Matching uses the
 * path built from the context path, servlet path and path info. JSF resources, images,
 * stylesheets, icons, configuration pages, the welcome and reset pages, the chooser popups and the
 * commit hook pass without a check. A logged-in user is sent to the update page while
 * Constants.updateInProgress is set, moved from the welcome page to the dashboard, and refused
 * administration pages unless they are a system administrator. Everyone else is redirected to the
 * welcome page, and the requested URI and query are saved in the session as 'from'.
 */
package com.dalbetra.ubersvn.filter;

import com.dalbetra.ubersvn.common.FacesMessages;
import com.dalbetra.ubersvn.constants.Constants;
import com.dalbetra.ubersvn.jsf.managedBeans.LoginBean;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class AuthenticationFilter implements Filter {

    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
                         FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse res = (HttpServletResponse) response;
        // getSession() creates a session when none exists, so the attribute lookup below never
        // runs on a null session.
        HttpSession session = req.getSession();
        // the path the request is served by: decoded, without path parameters
        StringBuffer url = new StringBuffer(req.getContextPath() + req.getServletPath() + (req.getPathInfo() != null ? req.getPathInfo() : ""));
        LoginBean lb = (LoginBean) session.getAttribute("login");
        if(url != null && (url.toString().contains("javax.faces.resource") || url.toString().contains("/webui/jsf") || url.toString().endsWith("/ubersvn/views/platform/shared/welcomeReset.jsf") ||
            url.toString().endsWith(".png") || url.toString().endsWith("ubersvn/views/welcome.jsf") || url.toString().endsWith(".css") || url.toString().contains("ubersvn/views/platform/configuration") ||
            url.toString().endsWith("/faces/folderChooserPopup.jsp") || url.toString().endsWith("/ubersvn/commithook") || url.toString().endsWith("/faces/fileChooserPopup.jsp") || 
            url.toString().endsWith(".ico"))) 
            chain.doFilter(request, response);
        else if (lb != null && lb.isLoggedIn()) {
            // Leaving out the update page itself stops this redirect from looping.
            if (Constants.updateInProgress && !url.toString().endsWith("/ubersvn/updateInProgress.jsf"))
                res.sendRedirect("/ubersvn/updateInProgress.jsf");
            else if (url.toString().endsWith("/ubersvn/views/platform/shared/welcome.jsf"))
                res.sendRedirect("/ubersvn/views/platform/dashboard/viewDashboard.jsf");
            else if (isPageAllowed(url.toString(), lb)) 
                chain.doFilter(request, response);
            else {
                FacesMessages.addInfoMessage("invalidPage", null, true);
                res.sendRedirect("/ubersvn/views/platform/dashboard/viewDashboard.jsf");
            }
        /*
         * If the requested page is welcome.jsf pass through without
         * redirecting.
         */
        } else if (url.toString().endsWith("/ubersvn/views/platform/shared/welcome.jsf")) {
            // A visitor who is not logged in may view the welcome page; without this branch, the
            // final redirect to that page would loop.
            chain.doFilter(request, response);
        } else {
            // The bare root is not recorded. For any other page the query string is kept, for
            // example '/ubersvn/views/x.jsf?id=3'.
            if(!url.toString().endsWith("/ubersvn/")){
                String from = req.getRequestURI();
                if(req.getQueryString() != null){
                    from += "?"+req.getQueryString();
                }
                req.getSession().setAttribute("from", from);
            }
            res.sendRedirect("/ubersvn/views/platform/shared/welcome.jsf");
        }
    }

    @Override
    public void init(FilterConfig config) throws ServletException {
    }

    @Override
    public void destroy() {
    }

    /**
     * Tests if the requested page is allowed for the logged in user.
     * Administration pages are only allowed for system administrators.
     */
    private boolean isPageAllowed(String url, LoginBean lb) {
        boolean allowed = false;

        // A path containing either administration segment requires a system administrator, and
        // every other path is allowed. So '/ubersvn/views/platform/administration/users.jsf'
        // passes only when lb.isSysAdmin() is true.
        if(!url.contains("sections/platform/administration")  && !url.contains("views/platform/administration")) {
            allowed = true;
        } else if(lb.isSysAdmin()) {
            allowed = true;
        }

        return allowed;
    }
}
