// Stand-in for the framework's record serializer, which is not served: a record as XML, each attribute and
// array an element named as the field in upper snake case, each array item named after its record type.
package ifs.fnd.record.serialization;

import ifs.fnd.base.SystemException;
import ifs.fnd.record.FndArray;
import ifs.fnd.record.FndAttribute;
import ifs.fnd.record.FndRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class FndXmlUtil {

    private FndXmlUtil() {
    }

    public static byte[] formatRecord(FndRecord rec) throws SystemException {
        return formatRecord(rec, true);
    }

    /**
     * Writes the record as UTF-8 XML, leaving out attributes that were never set and empty arrays.
     * The flag writes the XML declaration first.
     */
    public static byte[] formatRecord(FndRecord rec, boolean declaration) throws SystemException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
            if (declaration) {
                writer.writeStartDocument("UTF-8", "1.0");
            }
            write(writer, rec);
            writer.writeEndDocument();
            writer.close();
            return out.toByteArray();
        } catch (XMLStreamException e) {
            throw new SystemException(e, "Can't format record &1", new String[] {rec.getType()});
        }
    }

    private static void write(XMLStreamWriter writer, FndRecord rec) throws XMLStreamException {
        writer.writeStartElement(rec.getType());
        for (Map.Entry<String, Object> member : rec.getMembers().entrySet()) {
            if (member.getValue() instanceof FndArray) {
                FndArray<?> array = (FndArray<?>)member.getValue();
                if (array.size() == 0) {
                    continue;
                }
                writer.writeStartElement(member.getKey());
                for (int i = 0; i < array.size(); i++) {
                    write(writer, array.get(i));
                }
                writer.writeEndElement();
            } else {
                FndAttribute<?> attr = (FndAttribute<?>)member.getValue();
                if (!attr.exist()) {
                    continue;
                }
                writer.writeStartElement(member.getKey());
                if (!attr.isNull()) {
                    writer.writeCharacters(attr.format());
                }
                writer.writeEndElement();
            }
        }
        writer.writeEndElement();
    }

    /**
     * Fills the record from XML written by formatRecord. A document whose root is not the record's
     * type is refused; unknown elements are skipped.
     */
    public static void parseRecord(byte[] data, FndRecord rec) throws SystemException {
        try {
            XMLInputFactory factory = XMLInputFactory.newInstance();
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
            XMLStreamReader reader = factory.createXMLStreamReader(new ByteArrayInputStream(data));
            reader.nextTag();
            if (!rec.getType().equals(reader.getLocalName())) {
                throw new SystemException("Expected a &1 record but found &2", new String[] {rec.getType(), reader.getLocalName()});
            }
            read(reader, rec);
        } catch (XMLStreamException | RuntimeException e) {
            throw new SystemException(e, "Can't parse record &1: &2", new String[] {rec.getType(), e.getMessage()});
        }
    }

    private static void read(XMLStreamReader reader, FndRecord rec) throws XMLStreamException {
        while (reader.nextTag() == XMLStreamConstants.START_ELEMENT) {
            Object member = rec.getMembers().get(reader.getLocalName());
            if (member instanceof FndArray) {
                while (reader.nextTag() == XMLStreamConstants.START_ELEMENT) {
                    read(reader, ((FndArray<?>)member).addNew());
                }
            } else if (member instanceof FndAttribute) {
                String text = reader.getElementText();
                ((FndAttribute<?>)member).parse(text.isEmpty() ? null : text);
            } else {
                skip(reader);
            }
        }
    }

    private static void skip(XMLStreamReader reader) throws XMLStreamException {
        for (int depth = 1; depth > 0; ) {
            int event = reader.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
                depth++;
            } else if (event == XMLStreamConstants.END_ELEMENT) {
                depth--;
            }
        }
    }
}
