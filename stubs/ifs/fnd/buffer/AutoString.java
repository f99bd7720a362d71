// Stand-in for the framework class ifs.fnd.buffer.AutoString, which is not served: a growing text buffer.
package ifs.fnd.buffer;

public class AutoString {

    private final StringBuilder buf = new StringBuilder();

    public AutoString append(char c) {
        buf.append(c);
        return this;
    }

    public AutoString append(String s) {
        buf.append(s);
        return this;
    }

    @Override
    public String toString() {
        return buf.toString();
    }
}
