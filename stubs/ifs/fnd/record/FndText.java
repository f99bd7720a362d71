// Stand-in for the framework's text attribute, which is not served.
package ifs.fnd.record;

public class FndText extends FndAttribute<String> {

    public FndText(FndRecord owner, String name) {
        super(owner, name);
    }

    public String getTrimmedValue() {
        return isNull() ? null : getValue().trim();
    }

    protected String fromText(String text) {
        return text;
    }
}
