/*
 * Handles messages arriving for the DDI facility by logging them only, taking the first byte as
 * the opcode and the sender from the device ID passed to setDeviceID.
 */
package net.syralia.edp.server;

import net.syralia.edp.common.message.AbstractIncomingMessageEnd;
import net.syralia.edp.common.message.Message;
import net.syralia.protocol.common.DeviceIdentifier;
import net.syralia.util.log.Log;

/**
 * The DDI facility. Incoming messages are logged, but no opcode is handled and nothing is
 * sent back.
 */
public class DDIFacility extends AbstractIncomingMessageEnd
                      implements Facility
{
   private DeviceIdentifier deviceID;

   public void processIncomingMessage( Message message )
   {
      byte[] data =  message.getData();
      // An empty message has no opcode, so it gets its own log line and returns before data[0] is
      // read.
      if ( data.length < 1 )
      {
         Log.log( this, "No opcode in DDI facility " +
                  "received message .", 4, 8708 );
         return;
      }
      Log.log( this, "Received unexpected DDI facility " +
               "message opcode: " + data[ 0 ] + " (" + data.length +
               " bytes) from " + deviceID, 4, 8708 );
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
