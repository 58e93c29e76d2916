package net.syralia.edp.common.rci;

/**
 * An RCI message to send to the device.
 */
public interface RCISndMsg {

    byte[] getMessage();
}
