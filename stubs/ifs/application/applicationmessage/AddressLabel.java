// Stand-in for the framework's address label record, which is not served: only the fields the code uses.
package ifs.application.applicationmessage;

import ifs.enumeration.AddressLabelStateEnumeration;
import ifs.fnd.record.FndEnumeration;
import ifs.fnd.record.FndNumber;
import ifs.fnd.record.FndRecord;
import ifs.fnd.record.FndText;

/**
 * Declares only fields and the record name ADDRESS_LABEL, with no behaviour beyond FndRecord.
 */
public class AddressLabel extends FndRecord {

    public final FndNumber seqNo = new FndNumber(this, "SEQ_NO");
    public final FndText senderInstance = new FndText(this, "SENDER_INSTANCE");
    public final FndText transportConnector = new FndText(this, "TRANSPORT_CONNECTOR");
    public final FndText addressData = new FndText(this, "ADDRESS_DATA");
    public final FndEnumeration<AddressLabelStateEnumeration.Enum> state =
        new FndEnumeration<>(this, "STATE", AddressLabelStateEnumeration.Enum.class);
    public final FndText errorText = new FndText(this, "ERROR_TEXT");
    public final FndText reply = new FndText(this, "REPLY");

    public AddressLabel() {
        super("ADDRESS_LABEL");
    }
}
