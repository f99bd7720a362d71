// Stand-in for the framework's request parameters record of the test-request handler, which is not served.
package ifs.application.connectdevelopment;

import ifs.fnd.record.FndBoolean;
import ifs.fnd.record.FndRecord;
import ifs.fnd.record.FndText;

public class RequestParameters extends FndRecord {

    public final FndText bizapiName = new FndText(this, "BIZAPI_NAME");
    public final FndText envelope = new FndText(this, "ENVELOPE");
    public final FndText originalUrl = new FndText(this, "ORIGINAL_URL");
    public final FndBoolean soapAction = new FndBoolean(this, "SOAP_ACTION");

    public RequestParameters() {
        super("REQUEST_PARAMETERS");
    }
}
