// Stand-in for the framework class ifs.fnd.util.Str, which is not served: message formatting and small string helpers.
package ifs.fnd.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class Str {

    private Str() {
    }

    // Fills &1..&n from params, the highest number first so that &1 does not take the start of &10.
    public static String formatMessage(String msg, Object[] params) {
        if (msg == null || params == null) {
            return msg;
        }
        for (int i = params.length; i >= 1; i--) {
            msg = msg.replace("&" + i, String.valueOf(params[i - 1]));
        }
        return msg;
    }

    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static String replace(String text, String from, String to) {
        if (text == null || from == null || from.isEmpty()) {
            return text;
        }
        return text.replace(from, to == null ? "" : to);
    }

    public static String getStackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        try (PrintWriter pw = new PrintWriter(sw)) {
            if (t == null) {
                pw.println("null");
            } else {
                t.printStackTrace(pw);
            }
        }
        return sw.toString();
    }
}
