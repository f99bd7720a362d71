// Stand-in for the framework class ifs.fnd.log.Tags, which is not served: a list of names shown in each log line.
package ifs.fnd.log;

import java.util.ArrayList;
import java.util.List;

public class Tags {

    private final List<String> names = new ArrayList<>();

    public Tags(String name) {
        if (name != null) {
            names.add(name);
        }
    }

    public void add(Tags other) {
        names.addAll(other.names);
    }

    @Override
    public String toString() {
        return String.join(",", names);
    }
}
