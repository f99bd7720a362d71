// Stand-in for the framework's application message record, which is not served: only the fields the code uses.
package ifs.application.applicationmessage;

import ifs.enumeration.MessageStateTypesEnumeration;
import ifs.fnd.record.FndArray;
import ifs.fnd.record.FndEnumeration;
import ifs.fnd.record.FndRecord;
import ifs.fnd.record.FndText;

/**
 * An APPLICATION_MESSAGE record whose two arrays make their AddressLabel and MessageBody elements
 * through the no-argument constructors.
 */
public class ApplicationMessage extends FndRecord {

    public final FndText createdFrom = new FndText(this, "CREATED_FROM");
    public final FndText subject = new FndText(this, "SUBJECT");
    public final FndEnumeration<MessageStateTypesEnumeration.Enum> state =
        new FndEnumeration<>(this, "STATE", MessageStateTypesEnumeration.Enum.class);
    public final FndText errorText = new FndText(this, "ERROR_TEXT");
    public final FndArray<AddressLabel> addressLabelList = new FndArray<>(this, "ADDRESS_LABEL_LIST", AddressLabel::new);
    public final FndArray<MessageBody> messageBodies = new FndArray<>(this, "MESSAGE_BODIES", MessageBody::new);

    public ApplicationMessage() {
        super("APPLICATION_MESSAGE");
    }
}
