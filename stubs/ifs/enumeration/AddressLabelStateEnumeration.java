// Stand-in for the framework enumeration of address label states, which is not served.
package ifs.enumeration;

public class AddressLabelStateEnumeration {

    public enum Enum { TRANSFERRED, FAILED, RETRY }

    public static final Enum TRANSFERRED = Enum.TRANSFERRED;
    public static final Enum FAILED = Enum.FAILED;
}
