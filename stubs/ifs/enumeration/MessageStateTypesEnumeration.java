// Stand-in for the framework enumeration of application message states, which is not served.
package ifs.enumeration;

public class MessageStateTypesEnumeration {

    public enum Enum { RELEASED, FAILED, WAITING, FINISHED }
}
