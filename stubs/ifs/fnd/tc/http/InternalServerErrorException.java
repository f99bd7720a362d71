// Stand-in for the framework's exception for an HTTP 500 answer, which is not served. It keeps the SOAP
// fault that came with the answer; a fault that tells of a missing configuration instance becomes its cause.
package ifs.fnd.tc.http;

import ifs.fnd.base.MissingConfigParameterInstanceException;
import ifs.fnd.tc.framework.soap.SOAPEnvelope;
import ifs.fnd.tc.framework.soap.SOAPFault;

public class InternalServerErrorException extends Exception {

    private final String soapFault;

    public InternalServerErrorException(String soapFault) {
        this(soapFault, parse(soapFault));
    }

    private InternalServerErrorException(String soapFault, SOAPFault fault) {
        super(fault == null ? soapFault : fault.getFaultString());
        this.soapFault = soapFault;
        String missing = MissingConfigParameterInstanceException.class.getName() + ": ";
        if (fault != null && fault.getDetail() != null && fault.getDetail().startsWith(missing)) {
            initCause(new MissingConfigParameterInstanceException(fault.getDetail().substring(missing.length())));
        }
    }

    private static SOAPFault parse(String soapFault) {
        try {
            return new SOAPEnvelope(soapFault).getFault();
        } catch (Exception e) {
            return null;
        }
    }

    public String getSOAPFault() {
        return soapFault;
    }
}
