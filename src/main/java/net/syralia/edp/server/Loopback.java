/*
 * Echoes each incoming message back out through sendOutgoingMessage, passing the received Message
 * object itself.
 */
package net.syralia.edp.server;

import net.syralia.edp.common.message.AbstractIncomingMessageEnd;
import net.syralia.edp.common.message.Message;
import net.syralia.protocol.common.DeviceIdentifier;

/**
 * Simple loopback MessageEnd - returns everything it receives.
 */
public class Loopback extends AbstractIncomingMessageEnd
                      implements Facility
{
   private DeviceIdentifier deviceID;

   public void processIncomingMessage( Message m )
   {
      sendOutgoingMessage( m );
   }

   public void setDeviceID( DeviceIdentifier deviceID )
   {
      this.deviceID = deviceID;
   }

   public boolean isMPschema()
   {
      return false;
   }

}
