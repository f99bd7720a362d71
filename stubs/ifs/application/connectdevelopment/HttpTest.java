// Stand-in for the framework's test-request handler interface, which is not served.
package ifs.application.connectdevelopment;

import ifs.fnd.base.IfsException;

import java.io.IOException;

public interface HttpTest {

    /** A skeleton request for one operation of a service. */
    byte[] getRequestForOperation(String url, String name, String operation) throws IfsException, IOException;

    /** A skeleton request for a BizAPI, in the envelope the parameters ask for. */
    byte[] getRequestData(RequestParameters params) throws IfsException, IOException;
}
