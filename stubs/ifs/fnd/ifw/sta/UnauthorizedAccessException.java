// Stand-in for the framework's exception for refused credentials (an HTTP 401), which is not served.
package ifs.fnd.ifw.sta;

import ifs.fnd.base.SystemException;

public class UnauthorizedAccessException extends SystemException {

    public UnauthorizedAccessException(String message, String[] params) {
        super(message, params);
    }
}
