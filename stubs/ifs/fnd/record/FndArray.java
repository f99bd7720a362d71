// Stand-in for the framework's record array, which is not served: the nested records of one kind.
package ifs.fnd.record;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class FndArray<T extends FndRecord> {

    private final List<T> items = new ArrayList<>();
    private final Supplier<T> factory;

    public FndArray(FndRecord owner, String name, Supplier<T> factory) {
        this.factory = factory;
        owner.add(name, this);
    }

    public void add(T item) {
        items.add(item);
    }

    public int size() {
        return items.size();
    }

    public T get(int index) {
        return items.get(index);
    }

    /** Adds and returns a new, empty item; used when a record is read. */
    public T addNew() {
        T item = factory.get();
        items.add(item);
        return item;
    }
}
