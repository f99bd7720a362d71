// Stand-in for the framework's number attribute, which is not served.
package ifs.fnd.record;

public class FndNumber extends FndAttribute<Long> {

    public FndNumber(FndRecord owner, String name) {
        super(owner, name);
    }

    public long longValue(long defaultValue) {
        return isNull() ? defaultValue : getValue();
    }

    protected Long fromText(String text) {
        return Long.valueOf(text.trim());
    }
}
