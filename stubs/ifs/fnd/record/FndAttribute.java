// Stand-in for the framework's record attribute, which is not served: a named value that knows whether it
// was set and how it reads and writes as text.
package ifs.fnd.record;

public abstract class FndAttribute<T> {

    private final String name;
    private T value;
    private boolean exist;

    protected FndAttribute(FndRecord owner, String name) {
        this.name = name;
        owner.add(name, this);
    }

    public String getName() {
        return name;
    }

    public void setValue(T value) {
        this.value = value;
        this.exist = true;
    }

    public T getValue() {
        return value;
    }

    /** True once a value, null included, has been set or read. */
    public boolean exist() {
        return exist;
    }

    public boolean isNull() {
        return value == null;
    }

    /** The value as XML text; called only for a value that is not null. */
    public String format() {
        return value.toString();
    }

    /** Sets the value from XML text; null stands for an empty element. */
    public void parse(String text) {
        setValue(text == null ? null : fromText(text));
    }

    protected abstract T fromText(String text);
}
