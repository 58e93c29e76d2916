/*
 * Builds a new FacilitiesRegistry on every call, pairing each facility name from
 * EDPDeviceConnection with a numeric code and the class that implements it.
 */
package net.syralia.edp.server;

/**
 * Factory for creating facilities as used by the device proxy to handle
 * data from the device.
 * 
 */
public class FacilitiesFactory {

   /** Facility codes */
   private static final int SC_PIO          = 0x0000;
   private static final int SC_MP           = 0x0010;
   private static final int SC_TS_START     = 0x0020;
   private static final int SC_FS           = 0x0040;
   private static final int SC_DBG          = 0x0050;
   private static final int SC_LOG          = 0x0060;
   private static final int SC_FW           = 0x0070;
   private static final int SC_DDI          = 0x0080;
   private static final int SC_RCI          = 0x00A0;
   private static final int SC_FT           = 0x00B0;
   private static final int SC_DLOOP        = 0xFF00;
   private static final int SC_LOOP         = 0xFF01;
   private static final int SC_CC           = 0xFFFF;


   public static FacilitiesRegistry create( )
   {
      FacilitiesRegistry fr = new FacilitiesRegistry( );
      // The registry stores the class, not an instance.
      fr.register( EDPDeviceConnection.FAC_MP,
                   new RegisteredFacility( SC_MP, MessagePassing.class ) );
      // Codes follow the array position: FAC_TS[3] gets 0x0020 + 3 = 0x0023, so the ten entries
      // take 0x0020 to 0x0029.
      for( int i = 0; i < EDPDeviceConnection.FAC_TS.length; i++ )
         fr.register( EDPDeviceConnection.FAC_TS[ i ],
                      new RegisteredFacility( SC_TS_START + i, TransparentSerial.class ) );
      fr.register( EDPDeviceConnection.FAC_RCI,
                   new RegisteredFacility( SC_RCI, RCIFacility.class ) );
      fr.register( EDPDeviceConnection.FAC_FT,
                   new RegisteredFacility( SC_FT, FTFacility.class ) );
      fr.register( EDPDeviceConnection.FAC_DDI,
                   new RegisteredFacility( SC_DDI, DDIFacility.class ) );
      fr.register( EDPDeviceConnection.FAC_CC,
                   new RegisteredFacility( SC_CC, ConnectionControl.class ) );
      fr.register( EDPDeviceConnection.FAC_LOG,
                   new RegisteredFacility( SC_LOG, Logging.class ) );
      fr.register( EDPDeviceConnection.FAC_LOOP,
                   new RegisteredFacility( SC_LOOP, Loopback.class ) );
      fr.register( EDPDeviceConnection.FAC_DLOOP,
                   new RegisteredFacility( SC_DLOOP, LoopBackFacility.class ) );
      // The configuration facility is registered under the SC_FS code.
      fr.register( EDPDeviceConnection.FAC_CFG,
                   new RegisteredFacility( SC_FS, Configuration.class ) );
      fr.register( EDPDeviceConnection.FAC_PIO,
                   new RegisteredFacility( SC_PIO, PIO.class ) );      
      return fr;
   }
}
