// Stand-in for the framework's enumeration attribute, which is not served; its XML text is the constant's name.
package ifs.fnd.record;

public class FndEnumeration<E extends Enum<E>> extends FndAttribute<E> {

    private final Class<E> type;

    public FndEnumeration(FndRecord owner, String name, Class<E> type) {
        super(owner, name);
        this.type = type;
    }

    public String format() {
        return getValue().name();
    }

    protected E fromText(String text) {
        return Enum.valueOf(type, text.trim());
    }
}
