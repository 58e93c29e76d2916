package net.syralia.edp.common.rci;

/**
 * Constants of the RCI facility.
 */
public interface RCIConstants {
}
