package com.dalbetra.ubersvn.admin;

import static org.junit.Assert.assertEquals;

import com.dalbetra.ubersvn.dao.ConfigurationsDAO;
import com.dalbetra.ubersvn.dao.UserDAO;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.NodeList;

/**
 * The ports of the settings are written into the servlet container's server.xml.
 */
public class ServerXmlUpdaterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void connectorsTakeTheUberSvnPorts() throws Exception {
        System.setProperty("ubersvn.home", folder.getRoot().getAbsolutePath());
        BackupPaths.initialize();
        File serverXml = new File(folder.getRoot(), "tomcat/conf/server.xml");
        FileUtils.writeStringToFile(serverXml, "<Server port=\"8005\"><Service name=\"Catalina\">"
                + "<Connector port=\"8080\" protocol=\"HTTP/1.1\" redirectPort=\"8443\"/>"
                + "<Connector port=\"8443\" protocol=\"HTTP/1.1\" SSLEnabled=\"true\" secure=\"true\"/>"
                + "<Connector port=\"8009\" protocol=\"AJP/1.3\"/></Service></Server>", StandardCharsets.UTF_8);
        Map<String, Object> ports = new HashMap<String, Object>();
        ports.put(ConfigurationsDAO.UBER_PORT, "9890");
        ports.put(ConfigurationsDAO.UBER_SSL_PORT, "9443");
        BackupPaths.saveConfigurations(UserDAO.getSystemUser(), ports);

        ServerXmlUpdater.update();

        NodeList connectors = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(serverXml)
                .getElementsByTagName("Connector");
        assertEquals("9890", connectors.item(0).getAttributes().getNamedItem("port").getNodeValue());
        assertEquals("9443", connectors.item(0).getAttributes().getNamedItem("redirectPort").getNodeValue());
        assertEquals("9443", connectors.item(1).getAttributes().getNamedItem("port").getNodeValue());
        assertEquals("8009", connectors.item(2).getAttributes().getNamedItem("port").getNodeValue());
    }
}
