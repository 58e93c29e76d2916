package net.syralia.edp.common.rci;

/**
 * An RCI message received from the device.
 */
public interface RCIRcvMsg {
}
