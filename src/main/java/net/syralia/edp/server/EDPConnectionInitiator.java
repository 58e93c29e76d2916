/*
 * Opens a device connection: it looks up the transport named in the connection properties and
 * connects it on the caller's thread, then builds a DeviceProtocol over it. The protocol's
 * security layer is configured with the device ID and URL, and the listener taken from the
 * properties is registered. Finally the protocol runs on its own thread, which calls
 * transportClosed once run returns.
 */
package net.syralia.edp.server;

import net.syralia.edp.common.security.Security;
import net.syralia.protocol.common.ConnectionInitiator;
import net.syralia.protocol.common.ConnectionProperties;
import net.syralia.protocol.common.ConnectionStateListener;
import net.syralia.protocol.common.DeviceID;
import net.syralia.protocol.common.DeviceIdentifier;
import net.syralia.protocol.common.ProtocolTransport;
import net.syralia.util.log.ThreadLogInfo;

/**
 * EDP's plugin implementation of a ConnectionInitiator.
 * 
 */
public class EDPConnectionInitiator implements ConnectionInitiator 
{
   public static final String LISTENER_PROP = 
                              "connectionstatelistener";

   public void connect(ConnectionProperties cp) throws Exception 
   {
      final DeviceIdentifier deviceIdentifier = cp.getDeviceIdentifier();
      final String url = cp.getURL();
      final ProtocolTransport transport = 
                   DeviceProtocolFactory.getTransport( cp.getTransportName() );
      // Exceptions from the transport connect propagate to the caller before any thread exists.
      transport.connect( cp );
      final DeviceProtocol dp =
                   DeviceProtocolFactory.create( transport, true );
      Security s = dp.getSecurityLayer();
      s.setDeviceID( new DeviceID( deviceIdentifier.toString() ) );
      s.setDestinationURL( url );
      dp.addConnectionStateListener(
         (ConnectionStateListener)cp.getProperty( LISTENER_PROP ) );

      Thread t = new Thread( new Runnable() 
      {
         public void run() 
         {
            ThreadLogInfo.setThreadLogInfo();
            dp.run( );
            dp.transportClosed( );
         }
      } );
      // The thread name embeds the device identifier.
      t.setName( "AIC-" + deviceIdentifier.toString() );
      t.start( ); 
   }
}
