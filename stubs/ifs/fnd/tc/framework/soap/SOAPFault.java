// Stand-in for the framework's SOAP 1.1 fault, which is not served: fault code, string, actor and detail.
package ifs.fnd.tc.framework.soap;

public class SOAPFault {

    /** Code 0 is a server fault, any other a client fault. */
    private final int code;
    private final String actor;
    private final String string;
    private final String detail;

    public SOAPFault(int code, String text) {
        this(code, null, text);
    }

    public SOAPFault(int code, String actor, String text) {
        this(code, actor, text, text);
    }

    SOAPFault(int code, String actor, String string, String detail) {
        this.code = code;
        this.actor = actor;
        this.string = string;
        this.detail = detail;
    }

    public String getFaultCode() {
        return code == 0 ? "Server" : "Client";
    }

    public String getFaultString() {
        return string;
    }

    public String getActor() {
        return actor;
    }

    public String getDetail() {
        return detail;
    }
}
