package ifs.fnd.connectserver.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * Class for generating unique String based Ids based on IP number and system date/time. These
 * Ids should suffice for system distributed around the world, but might produced duplicated keys in
 * the event that the client is not properly initialized with the correct date information. For
 * best result dates should be found from a reliable external source.
 */
public class KeyGen {
    private static Calendar calendar = Calendar.getInstance();
    private static Random ran = new Random();
    private static int seqNo = 0;
    private static String baseString;
    static {
        // Initialize base string from network address (ie. xxxyyyzzzqqq).
        StringBuffer ipStr = new StringBuffer();
        StringTokenizer ipTokenStream;
        try {
            ipTokenStream = new StringTokenizer(InetAddress.getLocalHost().getHostAddress(),".");
        } catch (UnknownHostException e) {
            ipTokenStream = new StringTokenizer("0.0.0.0", ".");
        }
        while (ipTokenStream.hasMoreTokens()) {
            ipStr.append(ipTokenStream.nextToken());
        }
        baseString = Long.toHexString(ran.nextInt() + Long.parseLong(ipStr.toString()));
    }

    private KeyGen() {}

    /**
     * Produces a integer value previously unused within the server instance or the unique values
     * has been rolled over. Values can be negative.
     * @return The next sequence value combined with a random number.
     */
    private static int nextSeq() {
        // seqNo counts 1 to 256 and then resets to 0.
        if (seqNo < ((1 << 8)))
            seqNo++;
        else
            seqNo = 0;

        // The int sum can wrap, which is why the result may be negative.
        return seqNo + ran.nextInt();
    }

    /**
     * Generates a hex based key. The key is composed from a
     * base string set during creation, a timestamp, a sequence number which will
     * be incremented per call, and a random number. Do *not* consider the method 100%
     * bullet-proof, but high level of protection will be available.
     */
    public static String newId() {
        calendar.setTime(new Date());
        // Calendar.MONTH is zero-based, so the value is year*10000 + (month-1)*100 + day.
        int stamp1 = calendar.get(Calendar.YEAR)*10000 + calendar.get(Calendar.MONTH)
                *100 + calendar.get(Calendar.DATE);

        int stamp2 = calendar.get(Calendar.HOUR_OF_DAY)*10000 + calendar.get(Calendar.MINUTE)*100
                + calendar.get(Calendar.SECOND);

        // Parts are joined with no separator. Negative values give 8 hex digits, so the key length
        // varies.
        return baseString + Integer.toHexString(stamp1) + Integer.toHexString(stamp2) +
                Integer.toHexString(nextSeq()) + Integer.toHexString(ran.nextInt());
    }
}
