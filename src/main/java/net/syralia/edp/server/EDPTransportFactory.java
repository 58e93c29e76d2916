/*
 * Supplies a new MTserver transport on every call, and the listening control from
 * MTListeningControl.getInstance.
 */
package net.syralia.edp.server;

import net.syralia.protocol.common.ListeningControl;
import net.syralia.protocol.common.ProtocolTransport;
import net.syralia.protocol.common.TransportFactory;

/**
 * EDP's protocol plugin implementation of a TransportFactory.
 * 
 */
public class EDPTransportFactory implements TransportFactory 
{
   public ProtocolTransport getTransport() 
   {
      return new MTserver( );
   }

   public ListeningControl getListeningControl( ) 
   {
      return MTListeningControl.getInstance( );
   }
}
