// Stand-in for the framework's record base class, which is not served: a record type name and its named
// attributes and arrays, in declaration order.
package ifs.fnd.record;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class FndRecord {

    private final String type;
    private final Map<String, Object> members = new LinkedHashMap<>();

    protected FndRecord(String type) {
        this.type = type;
    }

    /** The record type, e.g. APPLICATION_MESSAGE; it names the XML element of the record. */
    public String getType() {
        return type;
    }

    /** The attributes (FndAttribute) and arrays (FndArray) by element name, in declaration order. */
    public Map<String, Object> getMembers() {
        return members;
    }

    void add(String name, Object member) {
        members.put(name, member);
    }
}
