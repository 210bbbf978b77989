package com.dalbetra.ubersvn.admin;

import com.dalbetra.ubersvn.admin.exceptions.ServerXmlException;
import com.dalbetra.ubersvn.dao.ConfigurationsDAO;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Writes uberSVN's ports into the configuration of its servlet container, {@code <home>/tomcat/conf/server.xml}:
 * the secure connector (SSL) listens on the uberSVN SSL port, the plain HTTP connector on the uberSVN port and
 * redirects to the SSL port. The container reads them when it is restarted.
 */
public class ServerXmlUpdater {

    /**
     * @throws ServerXmlException if server.xml cannot be read or written
     */
    public static void update() throws ServerXmlException {
        File serverXml = new File(BackupPaths.getInstallPath(),
                "tomcat" + File.separator + "conf" + File.separator + "server.xml");
        ConfigurationsDAO settings = new ConfigurationsDAO();
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(serverXml);
            NodeList connectors = document.getElementsByTagName("Connector");
            for (int i = 0; i < connectors.getLength(); i++) {
                Element connector = (Element) connectors.item(i);
                if (connector.getAttribute("protocol").startsWith("AJP")) {
                    continue;
                }
                if ("true".equals(connector.getAttribute("SSLEnabled"))
                        || "true".equals(connector.getAttribute("secure"))) {
                    connector.setAttribute("port", settings.getUberSVNSSLPort());
                } else {
                    connector.setAttribute("port", settings.getUberSVNPort());
                    connector.setAttribute("redirectPort", settings.getUberSVNSSLPort());
                }
            }
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document),
                    new StreamResult(serverXml));
        } catch (IOException | SAXException | ParserConfigurationException | TransformerException e) {
            throw new ServerXmlException("Could not update " + serverXml + ": " + e.getMessage(), e);
        }
    }
}
