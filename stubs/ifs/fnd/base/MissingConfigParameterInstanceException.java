// Stand-in for the framework class ifs.fnd.base.MissingConfigParameterInstanceException, which is not served: signals that a configuration instance does not exist.
package ifs.fnd.base;

public class MissingConfigParameterInstanceException extends IfsException {

    private static final long serialVersionUID = 1L;

    public MissingConfigParameterInstanceException(String message) {
        super(message);
    }
}
