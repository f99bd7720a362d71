// Stand-in for the framework class ifs.fnd.service.IfsConstants, which is not served: the line separator and the installation folder and instance name.
package ifs.fnd.service;

public final class IfsConstants {

    private IfsConstants() {
    }

    public static String LINE_SEPARATOR = System.lineSeparator();

    public static String IFS_HOME = System.getProperty("ifs.home", System.getProperty("user.dir"));

    public static String IFS_INSTANCE = System.getProperty("ifs.instance", "local");
}
