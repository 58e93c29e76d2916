package net.syralia.edp.server;

import net.syralia.edp.common.message.IncomingMessageEnd;
import net.syralia.edp.common.message.Message;
import net.syralia.edp.common.message.OutgoingMessageReceiver;
import net.syralia.edp.common.message.ReceiverVisitor;
import net.syralia.protocol.common.DeviceIdentifier;
import net.syralia.util.log.Log;

/**
 * DDI facility. Incoming messages are logged, but no opcode is handled and nothing is sent
 * back.
 */
public class DDIFacility implements IncomingMessageEnd, Facility {

   private boolean started;
   private OutgoingMessageReceiver omr;
   private DeviceIdentifier deviceID;

   public void setDeviceID( DeviceIdentifier deviceID )
   {
      this.deviceID = deviceID;
   }


   public void receiveIncomingMessage( Message message )
   {
      byte[] data =  message.getData();
      if ( data.length < 1 )
      {
         Log.log( this, "No opcode in DDI facility " +
                  "received message .", 4, 8708 );
         return;
      }
      Log.log( this, "Received unexpected DDI facility " +
               "message opcode: " + data[ 0 ] + " (" + data.length +
               " bytes)", 4, 8708 );
   }

   /* Required by MessageEnd interface */
   public void setOutgoingMessageReceiver( OutgoingMessageReceiver omr )
   {
      this.omr = omr;
   }


   /* Required by MessageEnd interface */
   public void start( )
   {
      // A second call returns at once, so omr is started only once.
      if( started )
      {
         return;
      }
      started = true;
      if( omr == null )
      {
         throw new RuntimeException( "The OutgoingMessageReceiver must " +
                 "be set before the DDI facility can be started." );
      }
      omr.start( );
   }

   /* Required by MessageEnd interface */
   public void stop( )
   {
   }

   /* Implementing ReceiverVisitable */
   public void apply( ReceiverVisitor visitor )
   {
      visitor.visit( omr );
   }

   public boolean isMPschema()
   {
      return false;
   }

}
