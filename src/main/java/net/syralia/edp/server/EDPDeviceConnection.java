/*
 * Facility names used as keys for getFacility and for the registry FacilitiesFactory builds.
 */
package net.syralia.edp.server;

import net.syralia.protocol.server.DeviceConnection;

/**
 * DeviceConnection interface specific to EDP to allow for selecting
 * of EDP facilities
 * 
 */
public interface EDPDeviceConnection extends DeviceConnection {

   String FAC_PIO = "Facility_PIO";
   String FAC_MP  = "Facility_MP";
   String FAC_TS_BASE = "Facility_TS";
   /**
    * Ten serial facility names, indexed 0 to 9; FacilitiesFactory assigns each a code from its
    * position.
    */
   String[] FAC_TS = { "Facility_TS0",
                       "Facility_TS1",
                       "Facility_TS2",
                       "Facility_TS3",
                       "Facility_TS4",
                       "Facility_TS5",
                       "Facility_TS6",
                       "Facility_TS7",
                       "Facility_TS8",
                       "Facility_TS9" };
   String FAC_LOG = "Facility_LOG";
   String FAC_DDI = "Facility_DDI";
   String FAC_LOOP = "Facility_LOOP";
   String FAC_DLOOP = "Facility_DLOOP";
   String FAC_CC = "Facility_CC";
   String FAC_CFG = "Facility_CFG";
   String FAC_RCI = "Facility_RCI";
   String FAC_FT = "Facility_FT";

   Facility getFacility(String facName);

}
