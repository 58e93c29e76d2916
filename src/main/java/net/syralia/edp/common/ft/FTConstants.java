package net.syralia.edp.common.ft;

/**
 * Defines constants used by the Filetransfer class and its components.
 */
public interface FTConstants
{
	/**
	 * Position of the opcode byte within a message's data.
	 */
	public static final int INDX_OPCODE = 0;
	public static final int FT_FACILITY_CODE = 176;
  public static final int FT_FACILITY_MAX_PACKET_SIZE = 1500;
}
