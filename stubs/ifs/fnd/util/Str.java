// Stand-in for the framework class ifs.fnd.util.Str, which is not served: message formatting and small string helpers.
package ifs.fnd.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class Str {

    private Str() {
    }

    // Fills &1..&n from params in one pass over msg. Where digits follow '&', the longest number
    // that names a parameter wins (so &10 is parameter 10 when there are ten), and inserted values
    // are not scanned again.
    public static String formatMessage(String msg, Object[] params) {
        if (msg == null || params == null || params.length == 0) {
            return msg;
        }
        StringBuilder out = new StringBuilder(msg.length() + 16);
        int i = 0;
        while (i < msg.length()) {
            char ch = msg.charAt(i);
            if (ch == '&') {
                int end = i + 1;
                while (end < msg.length() && Character.isDigit(msg.charAt(end)) && end - i <= 9) {
                    end++;
                }
                int used = 0;
                for (int e = end; e > i + 1; e--) {
                    int n = Integer.parseInt(msg.substring(i + 1, e));
                    if (n >= 1 && n <= params.length) {
                        out.append(String.valueOf(params[n - 1]));
                        used = e - i;
                        break;
                    }
                }
                if (used > 0) {
                    i += used;
                    continue;
                }
            }
            out.append(ch);
            i++;
        }
        return out.toString();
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
