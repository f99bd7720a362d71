/*
 * Empty holder class; the private constructor prevents creating any instances.
 */
package ifs.fnd.connectserver.util;

public class Debug {
    private Debug() { }
}
