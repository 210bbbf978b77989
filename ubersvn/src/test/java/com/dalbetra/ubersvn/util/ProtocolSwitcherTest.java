package com.dalbetra.ubersvn.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dalbetra.ubersvn.admin.BackupPaths;
import com.dalbetra.ubersvn.dao.ConfigurationsDAO;
import com.dalbetra.ubersvn.dao.UserDAO;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A request over the protocol the server does not serve is sent to the same address over the other one.
 */
public class ProtocolSwitcherTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void settings() throws Exception {
        System.setProperty("ubersvn.home", folder.getRoot().getAbsolutePath());
        BackupPaths.initialize();
        Map<String, Object> settings = new HashMap<String, Object>();
        settings.put(ConfigurationsDAO.UBER_SERVER_NAME, "svn.example.org");
        settings.put(ConfigurationsDAO.UBER_PORT, "9890");
        settings.put(ConfigurationsDAO.UBER_SSL_PORT, "9443");
        BackupPaths.saveConfigurations(UserDAO.getSystemUser(), settings);
    }

    private static HttpServletRequest request(boolean secure) {
        return (HttpServletRequest) Proxy.newProxyInstance(ProtocolSwitcherTest.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "isSecure":
                        return secure;
                    case "getRequestURI":
                        return "/ubersvn/views/platform/dashboard.jsf";
                    case "getQueryString":
                        return "tab=1";
                    default:
                        return null;
                    }
                });
    }

    @Test
    public void plainRequestGoesToTheSslPortWhenSslIsServed() {
        assertEquals("https://svn.example.org:9443/ubersvn/views/platform/dashboard.jsf?tab=1",
                ProtocolSwitcher.getSwitchUrl(request(false), null, true));
    }

    @Test
    public void secureRequestGoesToThePlainPortWhenSslIsNotServed() {
        assertEquals("http://svn.example.org:9890/ubersvn/views/platform/dashboard.jsf?tab=1",
                ProtocolSwitcher.getSwitchUrl(request(true), null, false));
    }

    @Test
    public void requestOverTheServedProtocolStays() {
        assertNull(ProtocolSwitcher.getSwitchUrl(request(true), null, true));
    }
}
