// Stand-in for the framework's boolean attribute, which is not served; it reads and writes TRUE and FALSE.
package ifs.fnd.record;

public class FndBoolean extends FndAttribute<Boolean> {

    public FndBoolean(FndRecord owner, String name) {
        super(owner, name);
    }

    public boolean booleanValue(boolean defaultValue) {
        return isNull() ? defaultValue : getValue();
    }

    public String format() {
        return getValue() ? "TRUE" : "FALSE";
    }

    protected Boolean fromText(String text) {
        return "TRUE".equalsIgnoreCase(text.trim());
    }
}
