// Stand-in for the framework's binary attribute, which is not served; its XML text is base64.
package ifs.fnd.record;

import java.util.Base64;

public class FndBinary extends FndAttribute<byte[]> {

    public FndBinary(FndRecord owner, String name) {
        super(owner, name);
    }

    public String format() {
        return Base64.getEncoder().encodeToString(getValue());
    }

    protected byte[] fromText(String text) {
        return Base64.getMimeDecoder().decode(text);
    }
}
