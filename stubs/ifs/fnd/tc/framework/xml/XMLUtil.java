// Stand-in for the framework class ifs.fnd.tc.framework.xml.XMLUtil, which is not served: tells whether bytes are well-formed XML or a SOAP envelope.
package ifs.fnd.tc.framework.xml;

import java.io.ByteArrayInputStream;
import javax.xml.XMLConstants;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public final class XMLUtil {

    private static final String SOAP_ENV_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    private XMLUtil() {
    }

    public static boolean isXML(byte[] data) {
        return rootOf(data) != null;
    }

    public static boolean isSOAP(byte[] data) {
        String[] root = rootOf(data);
        return root != null && SOAP_ENV_NS.equals(root[0]) && "Envelope".equals(root[1]);
    }

    // Parses the whole document; gives the root's namespace and local name, or null when the
    // bytes are not well-formed XML.
    private static String[] rootOf(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        final String[] root = new String[2];
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setValidating(false);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // DefaultHandler also serves as the error handler: it throws on fatal errors and
            // prints nothing.
            factory.newSAXParser().parse(new InputSource(new ByteArrayInputStream(data)), new DefaultHandler() {
                @Override
                public void startElement(String uri, String localName, String qName, Attributes atts) {
                    if (root[1] == null) {
                        root[0] = uri;
                        root[1] = localName;
                    }
                }
            });
        } catch (Exception e) {
            return null;
        }
        return root[1] == null ? null : root;
    }
}
