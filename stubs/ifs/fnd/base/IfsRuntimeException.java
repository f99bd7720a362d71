// Stand-in for the framework class ifs.fnd.base.IfsRuntimeException, which is not served: an unchecked exception, with &1..&n filled into its message.
package ifs.fnd.base;

import ifs.fnd.util.Str;

public class IfsRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public IfsRuntimeException(String msg, String... params) {
        super(Str.formatMessage(msg, params));
    }

    public IfsRuntimeException(Throwable cause, String msg) {
        super(msg, cause);
    }
}
