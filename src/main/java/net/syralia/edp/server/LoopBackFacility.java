/*
 * Queue-backed endpoint for the device loopback facility. Incoming messages are queued and the
 * listener is told; read blocks for the oldest queued message, and write sends bytes out.
 */
package net.syralia.edp.server;

import net.syralia.edp.common.message.AbstractIncomingMessageEnd;
import net.syralia.edp.common.message.Message;
import net.syralia.edp.common.message.MessageImpl;
import net.syralia.edp.common.message.OutgoingMessageReceiver;
import net.syralia.protocol.common.DeviceIdentifier;
import net.syralia.util.BlockingQueue;

public class LoopBackFacility extends AbstractIncomingMessageEnd
                              implements Facility
{

   private FacilityMessageListener messageListener;
   private DeviceIdentifier deviceID;
   /**
    * Created before the constructor body runs, so messageAvailable works during
    * setMessageListener.
    */
   private BlockingQueue queue = new BlockingQueue();

   public LoopBackFacility( ) {
      this( null );
   }

   public LoopBackFacility( OutgoingMessageReceiver omr )
   {
      super( omr );
      // Installs the no-op listener so notifyMessageListener never sees null.
      setMessageListener( null );
   }

   public FacilityMessageListener getMessageListener( )
   {
      return messageListener;
   }

   public void setDeviceID( DeviceIdentifier deviceID )
   {
      this.deviceID = deviceID;
   }

   public DeviceIdentifier getDeviceID( )
   {
      return deviceID;
   }

   public void setMessageListener( FacilityMessageListener ml )
   {
      if( ml != null )
      {
         messageListener = ml;
      }
      else
      {
         // A null listener becomes a no-op, so callers need not check.
         messageListener = new FacilityMessageListener( )
         {
            public void messageReceived( Facility fac ) { }
         };
      }
      // Messages that arrived before a listener was set are announced right away instead of
      // waiting for the next one.
      if( messageAvailable( ) )
      {
         notifyMessageListener( );
      }
   }

   private void notifyMessageListener( )
   {
      messageListener.messageReceived( this );
   }

   public synchronized void processIncomingMessage( Message m )
   {
      // Queued before the listener is told, so a read in response finds it.
      queue.put( m );
      notifyMessageListener( );
   }

   public boolean messageAvailable( )
   {
      return queue.size( ) > 0;
   }

   public byte [] read( )
   {
      try
      {
         // Waits with no practical time limit. An interrupt ends the read with null, and is
         // kept for the caller.
         Message message = ( Message ) queue.get( Long.MAX_VALUE );
         return message.getData( );
      }
      catch( InterruptedException ie )
      {
         Thread.currentThread( ).interrupt( );
         return null;
      }
   }

   public synchronized void write( byte [] data )
   {
      // Sends a new message with no parameters.
      sendOutgoingMessage( new MessageImpl( data ) );
   }

   public boolean isMPschema()
   {
      return false;
   }

}
