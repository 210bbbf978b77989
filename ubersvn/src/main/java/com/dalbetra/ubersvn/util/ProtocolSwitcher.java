package com.dalbetra.ubersvn.util;

import com.dalbetra.ubersvn.admin.BackupPaths;
import com.dalbetra.ubersvn.dao.ConfigurationsDAO;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Works out where a request must go when it came in over the other protocol than the server serves: over https
 * to the SSL port when the server serves https, else over http to the uberSVN port.
 */
public class ProtocolSwitcher {

    /**
     * @param request the request
     * @param context the web application
     * @param switchNeeded true when the server serves https
     * @return the address of the request under the served protocol, or null when it already came in over it
     */
    public static String getSwitchUrl(HttpServletRequest request, ServletContext context, boolean switchNeeded) {
        if (request.isSecure() == switchNeeded) {
            return null;
        }
        ConfigurationsDAO settings = new ConfigurationsDAO();
        StringBuilder url = new StringBuilder(switchNeeded ? "https://" : "http://");
        url.append(BackupPaths.getHostName()).append(':');
        url.append(switchNeeded ? settings.getUberSVNSSLPort() : settings.getUberSVNPort());
        url.append(request.getRequestURI());
        if (request.getQueryString() != null) {
            url.append('?').append(request.getQueryString());
        }
        return url.toString();
    }
}
