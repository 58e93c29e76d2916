/*
 * Sits between the device link and the next receiver, handling discovery-facility traffic in both
 * directions. Incoming messages are dispatched by opcode: destination and device-type messages
 * fill a shared DiscoveryInformation, the init-done message hands it to the listener, and payload
 * messages are unwrapped and passed to the incoming receiver. Outgoing messages are wrapped by
 * prepending the payload opcode. The first non-payload message fixes the security schema for the
 * life of the object, and a later mismatch triggers a violation message. Payload messages are
 * rejected until a device type has arrived, and destination messages are acted on only at protocol
 * version 0x100.
 */
package net.syralia.edp.server;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import net.syralia.edp.common.DiscoveryConstants;
import net.syralia.edp.common.message.IncomingMessageReceiver;
import net.syralia.edp.common.message.Message;
import net.syralia.edp.common.message.MessageBridge;
import net.syralia.edp.common.message.MessageImpl;
import net.syralia.edp.common.message.MessageSender;
import net.syralia.edp.common.message.OutgoingMessageReceiver;
import net.syralia.edp.common.message.ReceiverVisitor;
import net.syralia.edp.common.security.SecurityConstants;
import net.syralia.util.lang.ByteUtil;
import net.syralia.util.log.Log;

/**
 * Implementation of EDP MessageEnd interface. Takes Discovery facility
 * messages from device and forwards their payload to the next Receiver
 * in the chain. On the outgoing side, a payload message is turned into
 * a Discovery facility message by prepending the payload opcode.
 */
public class Discovery implements MessageBridge,
                                  MessageSender {

   private static final DiscoveryConstants DISCOVERY_CONSTANTS =
      new DiscoveryConstants( );

   private static final SecurityConstants SECURITY_CONSTANTS =
      new SecurityConstants( );

   /**
    * Gets unwrapped payloads; omr gets wrapped outgoing messages and violation notices. Both must
    * be set before start.
    */
   private IncomingMessageReceiver imr;
   private OutgoingMessageReceiver omr;
   private boolean started;

   /**
    * Optional; each notification checks for null.
    */
   private DiscoveryListener listener;
   /**
    * Accumulates the destination and device type across messages; the same instance is passed to
    * every listener call.
    */
   private DiscoveryInformation di;

   /** Contains schema used by incoming messages. -1 means not yet determined. */
   private int schema;
   /**
    * Stays 0 until setProtocolVersion is called, so destination messages are ignored by default.
    */
   private int _version;

   public Discovery( )
   {
      this( null, null );
   }

   public Discovery( IncomingMessageReceiver imr )
   {
      this( imr, null );
   }

   public Discovery( OutgoingMessageReceiver omr )
   {
      this( null, omr );
   }

   public Discovery( IncomingMessageReceiver imr,
                     OutgoingMessageReceiver omr )
   {
      this.imr = imr;
      this.omr = omr;
      this.started = false;
      this.listener = null;
      this.di = new DiscoveryInformation( );
      this.schema = -1;
   }

   public void setDiscoveryListener( DiscoveryListener listener )
   {
      this.listener = listener;
   }

   public void setOutgoingMessageReceiver( OutgoingMessageReceiver omr )
   {
      this.omr = omr;
   }

   public void setIncomingMessageReceiver( IncomingMessageReceiver imr )
   {
      this.imr = imr;
   }

   /**
    * Wraps an outgoing message into a discovery payload message and
    * passes it on.
    */
   public void receiveOutgoingMessage( Message message )
   {
      int length = message.getLength( );
      // Caps the wrapped message at 65535 bytes (one opcode byte plus at most 65534 payload
      // bytes); anything larger or negative is logged and dropped.
      if( ( length > 65534 ) || 
          ( length < 0 ) )
      {
         Log.log( this, "Error: length is " + length,
                  8, 8708 );
         return;
      }
      byte [ ] orig = message.getData( );
      // The copy is one byte longer than the input, e.g. a 10-byte message becomes 11 bytes with
      // the payload opcode added.
      byte [ ] data = new byte[ 1 + length ];
      data[ DISCOVERY_CONSTANTS.PROT_OPCODE_OFFSET ] =
         DISCOVERY_CONSTANTS.OP_DISCOVERY_PAYLOAD;
      System.arraycopy( orig, 0, data, 
                        DISCOVERY_CONSTANTS.PROT_PAYLOAD_OFFSET, length );
      Message m = new MessageImpl( data );
      // Carries the original message's parameters onto the wrapped copy.
      m.setAllParameters( message );
      omr.receiveOutgoingMessage( m );
   }

   /**
    * Used to receive an incoming discovery message and dispatch it by
    * its opcode.
    */
   public void receiveIncomingMessage( Message message )
   {
      byte[] data = message.getData();

      // A message too short to hold an opcode is logged and discarded.
      if ( data.length <  DISCOVERY_CONSTANTS.PROT_OPCODE_OFFSET + 1 )
      {
         Log.log( this, "No discovery opcode in received message.",
                  4, 8708 );
         return;
      }

      byte opcode =
      data[ DISCOVERY_CONSTANTS.PROT_OPCODE_OFFSET ];
      /*
       * Payload messages are not checked for a consistent security schema.
       */
      if (opcode != DISCOVERY_CONSTANTS.OP_DISCOVERY_PAYLOAD)
      {
         Byte b = (Byte)message.getParameter( "secure" );
         
         // A message without a "secure" parameter counts as schema_CLEAR.
         byte schemaInMsg = b == null ? SECURITY_CONSTANTS.schema_CLEAR : b.byteValue( );

         // Only the first checked message sets the schema; it is never reset afterwards.
         if( schema == -1 )
         {
            schema = schemaInMsg;
         }
         if( schema != schemaInMsg )
         {
            Log.log( this, "Incoming Discovery messages have different " +
                     "security schemas.", 2, 8196 );
            // The mismatching message is not dispatched.
            sendViolation( );
            return;
         }
      }
      switch( opcode )
      {
         case 3:
         {
            // A destination message at any other protocol version is silently dropped.
            if (getProtocolVersion() == 0x100 )
               handleDestination( data );
            break;
         }
         case 5:
         {
            handleInitDone( data );
            break;
         }
         case 4:
         {
            handleDeviceType( data );
            break;
         }
         case 0:
         {
            // The message parameters travel with the unwrapped payload.
            handlePayload( data, message.getAllParameters( ) );
            break;
         }
         default:
         {
            Log.log( this, "Received unexpected opcode " + opcode,
                     4, 8708 );
            break;
         }
      }
   }

   private void handlePayload( byte [ ] data, HashMap props )
   {
      // Device type is the marker for finished initialization; a payload arriving earlier throws
      // instead of being forwarded.
      if( di.getDeviceType( ) == null )
      {
         throw new RuntimeException( "Received a payload message " +
            "before discovery was initialized." );
      }
      // Everything after the single opcode byte is treated as payload.
      byte [ ] payload = new byte[ data.length - 1 ];
      System.arraycopy( data, DISCOVERY_CONSTANTS.PROT_PAYLOAD_OFFSET,
                        payload, 0, payload.length );
      Message m = new MessageImpl( payload );
      m.setAllParameters( props );
      imr.receiveIncomingMessage( m );
   }

   private void handleDestination( byte [ ] data )
   {
      String urlAsString;
      int offset = DISCOVERY_CONSTANTS.PROT_OPCODE_OFFSET + 1;
      // The message must hold the opcode plus a LEN_MSG_LEN-byte length field before the length
      // can be read.
      if( data.length < offset + DISCOVERY_CONSTANTS.LEN_MSG_LEN )
      {
         Log.log( this, "Destination message too short.",
                  4, 8708 );
         return;
      }
      int len = ByteUtil.getMultiByte( data, offset,
                                       DISCOVERY_CONSTANTS.LEN_MSG_LEN );
      offset += DISCOVERY_CONSTANTS.LEN_MSG_LEN;
      // The declared length must fit in the bytes after the length field; e.g. a length of 20 with
      // only 15 bytes left is rejected.
      if( ( len < 0 ) || ( len > data.length - offset ) )
      {
         Log.log( this, "Destination length " + len +
                  " does not match message size.",
                  4, 8708 );
         return;
      }
      // Decodes with the platform default charset.
      urlAsString = new String( data, offset, len );
      try
      {
         // An unparseable URL leaves the earlier destination in place and the listener is not
         // told.
         URL url = new URL( urlAsString );
         di.setDestination( url );
         Log.log( this, "Received destination: " + url,
                  1, 8260 );
      }
      catch( MalformedURLException mue )
      {
         Log.log( this, "Received bad destination: " + urlAsString +
                  " - " + mue.getMessage( ),
                  4, 8708 );
         return;
      }
      if( listener != null )
      {
         listener.discoveryDestination( di );
      }
   }

   private void handleDeviceType( byte [ ] data )
   {
      Log.log( this, "Received device type.", 1, 8260 );
      String deviceType;
      int offset = DISCOVERY_CONSTANTS.PROT_OPCODE_OFFSET + 1;
      if( data.length < offset + DISCOVERY_CONSTANTS.LEN_MSG_LEN )
      {
         Log.log( this, "Device type message too short.",
                  4, 8708 );
         return;
      }
      int len = ByteUtil.getMultiByte( data, offset,
                                       DISCOVERY_CONSTANTS.LEN_MSG_LEN );
      offset += DISCOVERY_CONSTANTS.LEN_MSG_LEN;
      if( ( len < 0 ) || ( len > data.length - offset ) )
      {
         Log.log( this, "Device type length " + len +
                  " does not match message size.",
                  4, 8708 );
         return;
      }
      deviceType = new String( data, offset, len );
      // Setting this is what lets handlePayload forward payloads; no listener is notified here.
      di.setDeviceType( deviceType );
   }

   private void handleInitDone( byte [ ] data )
   {
      // The message body is not read; only the opcode matters.
      if( listener != null )
      {
         listener.discoveryDone( di );
      }
   }

   public void start( )
   {
      // Repeat calls are no-ops, so the receivers are started only once.
      if( started )
      {
         return;
      }
      if( imr == null )
      {
         throw new RuntimeException( "The IncomingMessageReceiver must " +
                                     "be set before Discovery can be " +
                                     "started." );
      }
      if( omr == null )
      {
         throw new RuntimeException( "The OutgoingMessageReceiver must " +
                                     "be set before Discovery can be " +
                                     "started." );
      }
      // Marked started before the receivers start, so a failure in imr.start does not allow a
      // retry.
      started = true;
      imr.start( );
      omr.start( );
   }

   public void stop( )
   {
   }

   public void apply( ReceiverVisitor visitor )
   {
      visitor.visit( imr );
      visitor.visit( omr );
   }

   public byte getUsedSchema()
   {
      // Returns -1 while no schema has been seen.
      return( byte )schema;
   }

   private void sendViolation()
   {
      byte [] data = {0};
      Message m = new MessageImpl( data );
      // A one-byte message flagged with "secViolation" goes to the outgoing side.
      m.setParameter( "secViolation", new Boolean( true ) );
      omr.receiveOutgoingMessage( m );
   }
   
   public byte getSchema() {
      return (byte)schema;
   }
   
   public void setProtocolVersion(int ver) {
      _version = ver;
   }
   
   public int getProtocolVersion() {
      return _version;
   }

   public void sendMsg(int msgID) {
   }

}
