/*
 * Sends requests to a progress page while Constants.backupInProgress or
 * Constants.restoreInProgress is set, and reads both flags on each request. A backup takes
 * precedence when both are set. The progress pages, welcome pages, JSF resources and image and
 * stylesheet files continue down the chain whatever the flags are.
 */
package com.dalbetra.ubersvn.filter;

import com.dalbetra.ubersvn.constants.Constants;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MaintenanceFilter implements Filter {

    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
                         FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse res = (HttpServletResponse) response;

        // the path the request is served by: decoded, without path parameters
        StringBuffer url = new StringBuffer(req.getContextPath() + req.getServletPath() + (req.getPathInfo() != null ? req.getPathInfo() : ""));
        // The progress pages must stay in this list. Otherwise a redirect to backupInProgress.jsf
        // would itself be redirected, looping until the flag clears.
        if(url != null && url.toString().contains("/ubersvn/backupInProgress.jsf") || url.toString().contains("/ubersvn/restoreInProgress.jsf") ||
            url.toString().endsWith(".png") || url.toString().endsWith("ubersvn/views/welcome.jsf") || url.toString().endsWith("ubersvn/views/platform/shared/welcome.jsf") || url.toString().endsWith(".css") || url.toString().contains("javax.faces.resource")) {
            chain.doFilter(request, response);
        }
        else if (Constants.backupInProgress) {
            res.sendRedirect("/ubersvn/backupInProgress.jsf");
        }
        else if (Constants.restoreInProgress) {
            res.sendRedirect("/ubersvn/restoreInProgress.jsf");
        }
        else {
            chain.doFilter(request,response);
        }
    }

    @Override
    public void init(FilterConfig config) throws ServletException {
    }

    @Override
    public void destroy() {
    }
}
