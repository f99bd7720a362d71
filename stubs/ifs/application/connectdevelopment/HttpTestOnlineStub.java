// Stand-in for the framework's online test-request handler, which is not served: asks the application
// server's client gateway for skeleton requests, with the server that saveToThread left on this thread.
package ifs.application.connectdevelopment;

import ifs.fnd.ap.Server;
import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.record.serialization.FndXmlUtil;
import ifs.fnd.tc.http.HTTPClient;
import ifs.fnd.tc.http.InternalServerErrorException;

import java.io.IOException;

public class HttpTestOnlineStub implements HttpTest {

    /** An operation request comes in the SOAP_SIMPLE envelope; the gateway gets "name:operation". */
    public byte[] getRequestForOperation(String url, String name, String operation) throws IfsException, IOException {
        RequestParameters params = new RequestParameters();
        params.bizapiName.setValue(name + ":" + operation);
        params.envelope.setValue("SOAP_SIMPLE");
        params.originalUrl.setValue(url);
        return getRequestData(params);
    }

    public byte[] getRequestData(RequestParameters params) throws IfsException, IOException {
        Server srv = Server.getFromThread();
        HTTPClient http = new HTTPClient(srv.getConnectionString(), true, null);
        try {
            http.setAuthorization(srv.getUser(), srv.getPassword());
            return http.post(FndXmlUtil.formatRecord(params));
        } catch (InternalServerErrorException e) {
            throw new SystemException(e, e.getMessage());
        } finally {
            http.disconnect();
        }
    }
}
