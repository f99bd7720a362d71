package ifs.fnd.connectserver;

import ifs.application.applicationmessage.AddressLabel;
import ifs.application.applicationmessage.ApplicationMessage;
import ifs.enumeration.AddressLabelStateEnumeration;

/**
 *  This is an example implementation of the Sender interface. In this
 *  example the Sender transmits nothing; it only marks the messages
 *  as transferred.
 *
 */

public class ConnectorSender implements Sender {

    public ConnectorFramework fw;

    /**
     *  Create a new Sender.
     *
     *  @param fw the ConnectorFramework object for this connection.
     */
    public ConnectorSender(ConnectorFramework fw) {
        this.fw = fw;
        // Logs at construction, before init() has run.
        fw.writeInfoToLog("Is started");
    }
    
    /**
     *  This should be viewed as and extension of the constructor. Perform
     *  any extra initialization you might need here.
     *
     *  @throws an exception in case of errors.
     */
    public void init() throws Exception {
        // Level 1 reaches the integration log only when trace is enabled.
        fw.debug("Is initialized", 1);
    }
    
    /**
     *
     *  The Sender should do the transmission of the message
     *  here. In this example it will do nothing but return the message
     *  as is.
     *
     *  @param  mess an ApplicationMessage envelope containing the message to transmit
     *  @param  addr is a the address label related to receiver
     *
     *  @throws an exception in case of any errors sending the message
     *          like for example connection errors.
     *
     *  @returns the mess with addr set to state TRANSFERRED.
     */
    public ApplicationMessage send(ApplicationMessage mess, AddressLabel addr) throws Exception {
        fw.debug("Send is started", 1);

        // The address label is changed in place. The message itself is returned unchanged.
        addr.state.setValue(AddressLabelStateEnumeration.TRANSFERRED);

        return mess;
    }

    public void check() {
    }
    
    /**
     *  Perform shutdown. Remember to free allocated resources.
     */
    public void shutdown() {
        // Logged both as a level 1 debug line and as info.
        fw.debug("Is destroyed", 1);
        fw.writeInfoToLog("Is destroyed");
    }
}
