// Stand-in for the framework's SOAP 1.1 envelope, which is not served: builds, serializes and parses an
// envelope whose body may hold a fault.
package ifs.fnd.tc.framework.soap;

import ifs.fnd.base.SystemException;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SOAPEnvelope {

    public static final String NS = "http://schemas.xmlsoap.org/soap/envelope/";

    private SOAPFault fault;

    public SOAPEnvelope() {
    }

    /** Parses an envelope; a Fault in its body becomes this envelope's fault. */
    public SOAPEnvelope(String xml) throws SystemException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
            if (!NS.equals(root.getNamespaceURI()) || !"Envelope".equals(root.getLocalName())) {
                throw new SystemException("Not a SOAP envelope: &1", new String[] {root.getTagName()});
            }
            NodeList faults = root.getElementsByTagNameNS(NS, "Fault");
            if (faults.getLength() > 0) {
                Element f = (Element)faults.item(0);
                fault = new SOAPFault("Server".equals(child(f, "faultcode")) ? 0 : 1,
                                      child(f, "faultactor"), child(f, "faultstring"), child(f, "detail"));
            }
        } catch (SystemException e) {
            throw e;
        } catch (Exception e) {
            throw new SystemException(e, "Can't parse SOAP envelope: &1", new String[] {e.getMessage()});
        }
    }

    /** The text of the fault's child element, without the namespace prefix of a fault code. */
    private static String child(Element fault, String name) {
        NodeList nodes = fault.getElementsByTagName(name);
        if (nodes.getLength() == 0) {
            return null;
        }
        String text = nodes.item(0).getTextContent();
        return name.equals("faultcode") ? text.substring(text.indexOf(':') + 1) : text;
    }

    public void setFault(SOAPFault fault) {
        this.fault = fault;
    }

    public SOAPFault getFault() {
        return fault;
    }

    public String serialize() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        sb.append("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"").append(NS).append("\"><SOAP-ENV:Body>");
        if (fault != null) {
            sb.append("<SOAP-ENV:Fault><faultcode>SOAP-ENV:").append(fault.getFaultCode()).append("</faultcode>");
            element(sb, "faultstring", fault.getFaultString());
            element(sb, "faultactor", fault.getActor());
            element(sb, "detail", fault.getDetail());
            sb.append("</SOAP-ENV:Fault>");
        }
        return sb.append("</SOAP-ENV:Body></SOAP-ENV:Envelope>").toString();
    }

    private static void element(StringBuilder sb, String name, String text) {
        if (text != null) {
            sb.append('<').append(name).append('>');
            sb.append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
            sb.append("</").append(name).append('>');
        }
    }
}
