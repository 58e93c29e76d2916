/*
 * Protocol plugin whose transport-factory registry and protocol context live in
 * DeviceProtocolFactory's static methods; the plugin itself keeps only descriptive fields, the
 * context and the connection mechanism. start and stop walk every registered transport factory and
 * start or stop its listening control.
 */
package net.syralia.edp.server;

import java.util.Iterator;
import java.util.List;

import net.syralia.edp.common.en.Handler;
import net.syralia.protocol.common.ConnectionMechanism;
import net.syralia.protocol.common.DefaultDeviceIdentifierFactory;
import net.syralia.protocol.common.DeviceIdentifierFactory;
import net.syralia.protocol.common.ListeningControl;
import net.syralia.protocol.common.ProtocolContext;
import net.syralia.protocol.common.ProtocolPlugin;
import net.syralia.protocol.common.TransportFactory;

/**
 * The plugin implementation for the Embrace Device Protocol.
 * 
 */
public class EmbraceDeviceProtocolPlugin implements ProtocolPlugin {

   private String name;
   private String deviceType;
   private String description;
   private ProtocolContext context;
   private ConnectionMechanism conMech;

   public EmbraceDeviceProtocolPlugin( ) 
   {
      // Installs the en Handler as soon as the plugin is created.
      Handler.install( ); 
   }

   public void setProtocolContext( ProtocolContext pc )
   {
      this.context = pc;
      // Also forwarded so protocols the factory creates see the same context.
      DeviceProtocolFactory.setProtocolContext( pc );
   }

   public ProtocolContext getProtocolContext( )
   {
      return context;
   }

   public void setConnectionMechanism( ConnectionMechanism conMech ) 
   {
      this.conMech = conMech;
   }

   public ConnectionMechanism getConnectionMechanism(  ) 
   {
      return this.conMech;
   }

   public DeviceIdentifierFactory getDeviceIdentifierFactory( ) 
   {
      // Returns a new factory on every call.
      return new DefaultDeviceIdentifierFactory( );
   }

   public void addTransportFactory(String name, 
                                   TransportFactory transportFactory) 
   {
      DeviceProtocolFactory.addTransportFactory(name, transportFactory);
   }

   public void removeTransportFactory( String name ) 
   {
      DeviceProtocolFactory.removeTransportFactory( name );
   }

   public TransportFactory getTransportFactory(String name) 
   {
      return DeviceProtocolFactory.getTransportFactory( name );
   }

   public List getTransportFactoryNames( ) 
   {
      return DeviceProtocolFactory.getTransportFactoryNames( );
   }

   public void start( ) 
   {
      Iterator i = getTransportFactoryNames( ).iterator( );
      while( i.hasNext( ) ) 
      {
         String name = ( String )i.next( );
         TransportFactory factory = getTransportFactory( name );
         ListeningControl ctrl = factory.getListeningControl( );
         // Factories without a listening control are skipped.
         if( ctrl != null ) 
         {
            ctrl.start( );
         }
      }
   }

   public void stop( ) 
   {
      Iterator i = getTransportFactoryNames( ).iterator( );
      while( i.hasNext( ) ) 
      {
         String name = ( String )i.next( );
         TransportFactory factory = getTransportFactory( name );
         ListeningControl ctrl = factory.getListeningControl( );
         if( ctrl != null ) 
         {
            ctrl.stop( );
         }
      }
   }

   public void setName(String name) 
   {
      this.name = name;
   }
    
   public void setDeviceType(String deviceType) 
   {
      this.deviceType = deviceType;
   }

   public void setDescription(String description) 
   {
      this.description = description;
   }

   public String getName( ) 
   {
      return name;
   }

   public String getDeviceType( ) 
   {
      return deviceType;
   }
    
   public String getDescription( ) 
   {
      return description;
   }
}
