// Stand-in for the framework class ifs.fnd.record.serialization.Base64, which is not served: decodes Base64 text from a stream.
package ifs.fnd.record.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Base64 {

    public Base64() {
    }

    // Line breaks and other characters outside the Base64 alphabet are skipped. Neither stream
    // is closed.
    public void decode(InputStream in, OutputStream out) throws IOException {
        java.util.Base64.getMimeDecoder().wrap(in).transferTo(out);
    }
}
