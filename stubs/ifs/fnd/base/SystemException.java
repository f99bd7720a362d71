// Stand-in for the framework class ifs.fnd.base.SystemException, which is not served: the checked IfsException that the code throws.
package ifs.fnd.base;

public class SystemException extends IfsException {

    private static final long serialVersionUID = 1L;

    public SystemException(String msg, String... params) {
        super(msg, params);
    }

    public SystemException(Throwable cause, String msg, String... params) {
        super(cause, msg, params);
    }
}
