// Stand-in for the framework's message body record, which is not served: only the fields the code uses.
package ifs.application.applicationmessage;

import ifs.enumeration.BodyTypesEnumeration;
import ifs.fnd.record.FndBinary;
import ifs.fnd.record.FndBoolean;
import ifs.fnd.record.FndEnumeration;
import ifs.fnd.record.FndNumber;
import ifs.fnd.record.FndRecord;
import ifs.fnd.record.FndText;

/**
 * A MESSAGE_BODY record, whose messageValue holds the body bytes that
 * ApplicationServer.receiveMessage rejects when missing or empty.
 */
public class MessageBody extends FndRecord {

    public final FndText name = new FndText(this, "NAME");
    public final FndNumber addressSeqNo = new FndNumber(this, "ADDRESS_SEQ_NO");
    public final FndBoolean reply = new FndBoolean(this, "REPLY");
    public final FndEnumeration<BodyTypesEnumeration.Enum> bodyType =
        new FndEnumeration<>(this, "BODY_TYPE", BodyTypesEnumeration.Enum.class);
    public final FndBinary messageValue = new FndBinary(this, "MESSAGE_VALUE");

    public MessageBody() {
        super("MESSAGE_BODY");
    }
}
