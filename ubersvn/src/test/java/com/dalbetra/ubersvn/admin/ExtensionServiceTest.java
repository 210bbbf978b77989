package com.dalbetra.ubersvn.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dalbetra.ubersvn.admin.exceptions.ExtensionRestException;
import com.dalbetra.ubersvn.dao.ExtensionDAO;
import com.dalbetra.ubersvn.dao.UserDAO;
import com.dalbetra.ubersvn.persistence.TestDatabase;

/**
 * Rules of the extension tabs.
 */
public class ExtensionServiceTest {

    private final UserDAO admin = UserDAO.getSystemUser();

    @BeforeClass
    public static void startDatabase() {
        TestDatabase.start();
    }

    @Before
    public void noExtensions() throws Exception {
        for (ExtensionDAO extension : ExtensionService.getAllExtensions()) {
            ExtensionService.removeExtension(extension.getName());
        }
    }

    @Test
    public void extensionsAreAddedMovedUpAndDeletedAndFoundByTabOrder() throws Exception {
        ExtensionService.createExtension(admin, new ExtensionDAO("Wiki", "http://wiki.example.org"));
        ExtensionService.createExtension(admin, new ExtensionDAO("Build", "http://build.example.org"));
        ExtensionService.createExtension(admin, new ExtensionDAO("Docs", "http://docs.example.org"));
        assertEquals(3, ExtensionService.countExtensions());
        assertEquals("Build", ExtensionService.findExtension(2, admin).getName());

        ExtensionDAO docs = ExtensionService.findExtension(3, admin);
        ExtensionService.moveExtension(admin, docs, "UP");
        assertEquals(2, docs.getOrder());
        assertEquals("Docs", ExtensionService.findExtension(2, admin).getName());
        assertEquals("Build", ExtensionService.findExtension(3, admin).getName());

        ExtensionService.deleteExtension(admin, ExtensionService.findExtension(1, admin));
        assertEquals("Docs", ExtensionService.findExtension(1, admin).getName());
        assertEquals("Build", ExtensionService.findExtension(2, admin).getName());
        assertNull(ExtensionService.findExtension(3, admin));
        assertEquals(Long.valueOf(2), ExtensionService.getExtensionCount());
    }

    @Test
    public void theServerAddsAndRemovesAnExtensionByNameWhenItsLinkIsAServerAddress() throws Exception {
        try {
            ExtensionService.addExtension(new ExtensionDAO("Multisite", "localhost:8093"));
            fail("a link without protocol is no server address");
        } catch (ExtensionRestException e) {
            assertFalse(ExtensionService.isExtensionInstalled("Multisite"));
        }

        ExtensionService.addExtension(new ExtensionDAO("Multisite", "http://localhost:8093"));
        assertTrue(ExtensionService.isExtensionInstalled("Multisite"));

        ExtensionService.removeExtension("Multisite");
        assertFalse(ExtensionService.isExtensionInstalled("Multisite"));
    }
}
