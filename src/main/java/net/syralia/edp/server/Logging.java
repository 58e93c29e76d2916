/*
 * Log facility that buffers incoming log messages in a FIFO list for a blocking reader. Incoming
 * data is appended and one waiting reader is woken, and the listener is told. enable and disable
 * record the state locally and send a one-byte command to the outgoing receiver. Reads and appends
 * synchronize on the instance.
 */
package net.syralia.edp.server;

import java.util.LinkedList;

import net.syralia.edp.common.message.IncomingMessageEnd;
import net.syralia.edp.common.message.Message;
import net.syralia.edp.common.message.MessageImpl;
import net.syralia.edp.common.message.OutgoingMessageReceiver;
import net.syralia.edp.common.message.ReceiverVisitor;
import net.syralia.protocol.common.DeviceIdentifier;
import net.syralia.util.log.Log;

public class Logging implements IncomingMessageEnd, Facility {
   private static final byte OPCODE_DISABLE = 0x00;
   private static final byte OPCODE_ENABLE  = 0x01;

   /**
    * Raw byte arrays of received log messages, oldest first.
    */
   private LinkedList list;
   private boolean started;
   private boolean enabled;
   private OutgoingMessageReceiver omr;
   private LoggingListener listener;
   private DeviceIdentifier deviceID;

   public Logging( ) {
      this( null );
   }

   public Logging( OutgoingMessageReceiver omr )
   {
      this.omr = omr;
      this.started = false;
      this.enabled = false;
      list = new LinkedList( );
   }
    
   public void setDeviceID( DeviceIdentifier deviceID )
   {
      this.deviceID = deviceID;
   }

   public void setLoggingListener( LoggingListener listener )
   {
      this.listener = listener;
   }


   // Required by OutgoingMessageSender interface
   public void setOutgoingMessageReceiver( OutgoingMessageReceiver omr )
   {
      this.omr = omr;
   }

   public synchronized void receiveIncomingMessage( Message m )
   {
      Log.log( this, "Received log message.", 2, 516 );
      byte [] data = m.getData( );
      // Only the data is kept; message parameters are dropped.
      list.add( data );
      if( listener != null )
      {
         listener.receivedLog( );
      }
      // Wakes one thread blocked in read, matching the single entry just added.
      notify( );
   }

   public synchronized byte [] read( )
   {
      try
      {
         // Looping re-checks the list after each wake-up, so a thread that finds it empty waits
         // again.
         while( list.size( ) < 1 )
         {
            wait( );
         }
      }
      catch( InterruptedException ie )
      {
         Log.log( this, "InterruptedException: " + ie.getMessage( ),
                  4, 2564 );
         // The read ends without a message, and the interrupt is kept for the caller.
         Thread.currentThread( ).interrupt( );
         return null;
      }
      // Returns and removes the oldest entry.
      return ( byte [] )list.removeFirst( );
   }

   public boolean isLogging( )
   {
      // Reflects the last enable or disable call, not a reply from the device.
      return enabled;
   }

   public synchronized void enable( )
   {
      enabled = true;
      byte [] data = new byte[ 1 ];
      data[ 0 ] = OPCODE_ENABLE;
      Message m = new MessageImpl( data );
      Log.log( this, "Enabling logging.", 2, 516 );
      omr.receiveOutgoingMessage( m );
   }

   public synchronized void disable( )
   {
      enabled = false;
      byte [] data = new byte[ 1 ];
      data[ 0 ] = OPCODE_DISABLE;
      Message m = new MessageImpl( data );
      Log.log( this, "Disabling logging.", 2, 516 );
      omr.receiveOutgoingMessage( m );
   }

   // Required by MessageEnd interface
   public void start( )
   {
      if( started )
      {
         return;
      }
      if( omr == null )
      {
         throw new RuntimeException( "The OutgoingMessageReceiver must " +
                 "be set before Discovery can be started." );
      }
      started = true;
      omr.start( );
   }

   // Required by MessageEnd interface
   public void stop( )
   {
   }

   // Required by ReceiverVisitable interface
   public void apply( ReceiverVisitor visitor )
   {
      visitor.visit( omr );
   }

   public boolean isMPschema()
   {
      return false;
   }

}
