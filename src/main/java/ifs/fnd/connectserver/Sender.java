package ifs.fnd.connectserver;

import ifs.application.applicationmessage.AddressLabel;
import ifs.application.applicationmessage.ApplicationMessage;

/**
 * Contract for a server-driven sender: init prepares it, send delivers a message to the labelled
 * receiver and returns the reply, and shutdown ends all sessions.
 */
public interface Sender
{
   /**
    * Called by the server to initialize the Sender.
    */
   public void init() throws Exception;

   /**
    * Called by the server for passing on the actual application message and
    * the AddressLabel defining the receiver.
    *
    * @return Message with reply
    */
   public ApplicationMessage send(ApplicationMessage am, AddressLabel instruction) throws Exception;

   /**
    * Called by the server when the Sender should shutdown all
    * communication sessions.
    */
   public void shutdown();
}
