// Stand-in for the framework class ifs.fnd.util.XmlUtil, which is not served: returns the JDK's StAX factories.
package ifs.fnd.util;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;

public final class XmlUtil {

    private XmlUtil() {
    }

    public static XMLEventFactory newXMLEventFactory() {
        return XMLEventFactory.newInstance();
    }

    public static XMLOutputFactory newXMLOutputFactory() {
        return XMLOutputFactory.newInstance();
    }

    public static XMLInputFactory newXMLInputFactory() {
        return XMLInputFactory.newInstance();
    }
}
