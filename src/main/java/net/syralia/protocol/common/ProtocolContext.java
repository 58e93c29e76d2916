package net.syralia.protocol.common;

/**
 * What the host server tells a protocol about its surroundings; the host hands it to the
 * plug-in through ProtocolPlugin.setProtocolContext.
 */
public interface ProtocolContext {
}
