/*
 * Redirects requests to another protocol's URL when BackupPaths reports that a switch is needed.
 * ProtocolSwitcher supplies the target URL from the request and the servlet context. If no switch
 * is needed, or no URL comes back, the request continues down the chain.
 */
package com.dalbetra.ubersvn.filter;

import com.dalbetra.ubersvn.admin.BackupPaths;
import com.dalbetra.ubersvn.util.ProtocolSwitcher;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * A servlet filter to handle Protocol switching by redirecting requests to
 * the switch URL.
 */
public class ProtocolSwitchFilter implements Filter {

    /**
     * Set in init and cleared in destroy. doFilter reads its servlet context only when a switch is
     * needed.
     */
    private FilterConfig filterConfig = null;

    private final Logger log = Logger.getLogger(getClass().getPackage().getName());

    @Override
    public void doFilter(ServletRequest request,
                         ServletResponse response,
                         FilterChain chain)
            throws IOException, ServletException {

        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse res = (HttpServletResponse) response;

        boolean switchNeeded = BackupPaths.isProtocolSwitchNeeded();
        if (switchNeeded) {
            String switchUrl = ProtocolSwitcher.getSwitchUrl(req,
                    filterConfig.getServletContext(), switchNeeded);
            if (switchUrl != null) {
                if (log.isDebugEnabled()) {
                    log.debug("protocol switch needed, redirecting to '"
                            + switchUrl + "'");
                }
                // encodeRedirectURL can add the session id when cookies are not available.
                // Returning here skips the chain, so nothing else writes the response after the
                // redirect.
                res.sendRedirect(res.encodeRedirectURL(switchUrl));
                return;
            }
        }

        chain.doFilter(req, res);
    }

    @Override
    public void init(FilterConfig config) throws ServletException {
        this.filterConfig = config;
    }

    @Override
    public void destroy() {
        this.filterConfig = null;
    }
}
