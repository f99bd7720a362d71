// Stand-in for the framework enumeration of message body types, which is not served.
package ifs.enumeration;

public class BodyTypesEnumeration {

    public enum Enum { XML }

    public static final Enum XML = Enum.XML;
}
