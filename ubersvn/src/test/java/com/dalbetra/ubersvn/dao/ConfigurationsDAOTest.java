package com.dalbetra.ubersvn.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Rules of the settings bean: only the settings a setter really changes are recorded.
 */
public class ConfigurationsDAOTest {

    private static ConfigurationsDAO current() {
        Map<String, String> values = new HashMap<String, String>();
        values.put(ConfigurationsDAO.UBER_SERVER_NAME, "svnhost");
        values.put(ConfigurationsDAO.SMTP_AUTHENTICATION_ENABLED, "true");
        return new ConfigurationsDAO(values);
    }

    @Test
    public void settingTheCurrentValuesChangesNothing() {
        ConfigurationsDAO config = current();
        config.setUberServerName("svnhost");
        config.setSMTPAuthenticationEnabled(Boolean.TRUE);
        config.setEmailEnabled(config.isEmailEnabled());
        config.setSMTPHost("");
        assertTrue(config.getChangedConfigurations().isEmpty());
    }

    @Test
    public void changedSettingsAreRecordedUnderTheirKeys() {
        ConfigurationsDAO config = current();
        config.setUberServerName("newhost");
        config.setSMTPAuthenticationEnabled(Boolean.FALSE);
        config.setDefaultAuthzFile("/etc/alt.authz");
        Map<String, Object> changed = config.getChangedConfigurations();
        assertEquals(3, changed.size());
        assertEquals("newhost", changed.get("Uber Server Name"));
        assertEquals(Boolean.FALSE, changed.get(ConfigurationsDAO.SMTP_AUTHENTICATION_ENABLED));
        assertEquals("/etc/alt.authz", (String) changed.get("Alternative Authz File"));
        assertEquals("newhost", config.getUberServerName());
        assertFalse(config.isSMTPAuthenticationEnabled());
    }
}
