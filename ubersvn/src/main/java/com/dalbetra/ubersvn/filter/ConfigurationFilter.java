/*
 * Keeps the application on its setup pages until BackupPaths reports the server configured. After
 * that, configuration pages redirect to the welcome page and all other requests continue. Before
 * that, only configuration pages, JSF resources, chooser popups and image, stylesheet and icon
 * files continue; every other request is redirected to the configuration welcome page.
 */
package com.dalbetra.ubersvn.filter;

import com.dalbetra.ubersvn.admin.BackupPaths;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ConfigurationFilter implements Filter {

    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse res = (HttpServletResponse) response;
        // the path the request is served by: decoded, without path parameters
        StringBuffer url = new StringBuffer(req.getContextPath() + req.getServletPath() + (req.getPathInfo() != null ? req.getPathInfo() : ""));
        // Asked on each request rather than stored in the filter.
        boolean isConfigured = BackupPaths.isServerConfigured();
        if (isConfigured)
        {
            // Once the server is configured, the setup pages are closed off by redirecting any
            // request for them.
            if(url != null && url.toString().contains("ubersvn/views/platform/configuration"))
                res.sendRedirect("/ubersvn/views/platform/shared/welcome.jsf");
            else 
            {
                chain.doFilter(request, response);
            }
        }
        else 
        {
            // Configuration pages must pass here, because the redirect target below is one of them
            // and would otherwise redirect to itself.
            if(url != null && (url.toString().contains("javax.faces.resource") || url.toString().contains("/webui/jsf") || url.toString().contains("ubersvn/views/platform/configuration") ||
                    url.toString().endsWith("/faces/folderChooserPopup.jsp") || url.toString().endsWith(".png") || url.toString().endsWith(".css") ||
                    url.toString().endsWith("/faces/fileChooserPopup.jsp") || url.toString().endsWith(".ico")))
                chain.doFilter(request, response);
            else 
            {
                res.sendRedirect("/ubersvn/views/platform/configuration/welcome.jsf");
            }
        }
    }

    @Override
    public void init(FilterConfig config) throws ServletException {
    }

    @Override
    public void destroy() {
    }
}
