// Stand-in for the framework class ifs.fnd.base.IfsException, which is not served: the checked base exception, with &1..&n filled into its message.
package ifs.fnd.base;

import ifs.fnd.util.Str;

public class IfsException extends Exception {

    private static final long serialVersionUID = 1L;

    public IfsException(String msg, String... params) {
        super(Str.formatMessage(msg, params));
    }

    public IfsException(Throwable cause, String msg, String... params) {
        super(Str.formatMessage(msg, params), cause);
    }
}
