/*
 * Calls KeyGen.newId a thousand times and checks that each id is lowercase hex and differs from
 * every earlier one.
 */
package ifs.fnd.connectserver.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class KeyGenTest {

    @Test
    void newIdIsANewHexIdOnEveryCall() {
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < 1000; i++) {
            String id = KeyGen.newId();
            assertTrue(id.matches("[0-9a-f]+"), id);
            assertTrue(ids.add(id), id);
        }
    }
}
