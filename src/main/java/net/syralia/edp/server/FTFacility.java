/*
 * File-transfer facility endpoint. Incoming messages are optionally hex-dumped when the
 * "server.trace.ft" property is exactly "true", then dispatched by their first byte; the switch
 * has only a default branch, so each opcode is logged as unexpected. start requires an outgoing
 * receiver and starts it once.
 */
package net.syralia.edp.server;

import net.syralia.edp.common.ft.FTConstants;
import net.syralia.edp.common.message.IncomingMessageEnd;
import net.syralia.edp.common.message.Message;
import net.syralia.edp.common.message.OutgoingMessageReceiver;
import net.syralia.edp.common.message.ReceiverVisitor;
import net.syralia.protocol.common.DeviceIdentifier;
import net.syralia.util.PropertiesManager;
import net.syralia.util.lang.ByteUtil;
import net.syralia.util.log.Log;

public class FTFacility implements IncomingMessageEnd, Facility, FTConstants {

   private boolean started;
   private OutgoingMessageReceiver omr;
   private DeviceIdentifier deviceID;
   private boolean tracing;

   public FTFacility()
   {
      // Read once at construction; a later property change has no effect on this instance.
      tracing = "true".equals( PropertiesManager.getInstance()
                                  .getProperty( "server.trace.ft" ) );
   }

   public void setDeviceID( DeviceIdentifier deviceID )
   {
      this.deviceID = deviceID;
   }


   public void receiveIncomingMessage( Message message )
   {
      byte[] data =  message.getData();
      // Tracing happens before the length check, so empty messages are dumped too.
      traceData( DIRECTION.received, data );
      if ( data.length < 1 )
      {
         Log.log( this, "No opcode in File Transfer facility " +
                  "received message .", 4, 8708 );
         return;
      }
      byte opcode = data[ 0 ];
      switch( opcode )
      {
         default:
         {
            Log.log( this, "Received unexpected File Transfer facility " +
                     "message opcode: " + data[ 0 ], 4,
                     8708 );
            break;
         }
      }
   }

   /* Required by MessageEnd interface */
   public void setOutgoingMessageReceiver( OutgoingMessageReceiver omr )
   {
      this.omr = omr;
   }


   /* Required by MessageEnd interface */
   public void start( )
   {
      // Repeat calls return early so omr.start runs once.
      if( started )
      {
         return;
      }
      if( omr == null )
      {
         throw new RuntimeException( "The OutgoingMessageReceiver must " +
                 "be set before the FT facility can be started." );
      }
      started = true;
      omr.start( );
   }

   /* Required by MessageEnd interface */
   public void stop( )
   {
   }

   /* Implementing ReceiverVisitable */
   public void apply( ReceiverVisitor visitor )
   {
      // Only the outgoing receiver is exposed to visitors.
      visitor.visit( omr );
   }

   public boolean isMPschema()
   {
      return false;
   }

   private static enum DIRECTION
   {
      received, transmitted;
   }

   private void traceData( DIRECTION direction, byte[] data )
   {
      if ( ! tracing )
      {
         return;
      }
      // A null array is logged as "NULL" rather than dumped.
      Log.log( this, "FT " + direction.name() + ":\n" +
               (( data != null ) ? ByteUtil.dump( data ) : "NULL"),
                  2, 516 );
   }

}
