package net.syralia.edp.common.rci;

import java.util.zip.Deflater;

/**
 * Chooses how RCI requests are compressed. Compression is used only while enabled (it is off
 * until {@link #enableCompression()}) and when both the server's and the device's capability list
 * zlib; the device's capability is unknown until it sends one.
 */
public class RCICompressionStrategy implements RCIConstants {

    private RCICompressionCapability serverCapability;
    private RCICompressionCapability deviceCapability;
    private boolean enabled;


    public void setServerCapability(RCICompressionCapability capability) {
        serverCapability = capability;
    }


    public RCICompressionCapability getServerCapability() {
        return serverCapability;
    }


    public void setDeviceCapability(RCICompressionCapability capability) {
        deviceCapability = capability;
    }


    public void enableCompression() {
        enabled = true;
    }


    public void disableCompression() {
        enabled = false;
    }


    /**
     * Gets the compressor for the next request.
     *
     * @return A new zlib compressor, which the user must end; {@code null} when the request goes
     *         uncompressed.
     */
    public Deflater getUsableCompressor() {
        if (enabled && lists(serverCapability) && lists(deviceCapability)) {
            return new Deflater();
        }
        return null;
    }


    private static boolean lists(RCICompressionCapability capability) {
        if (capability == null) {
            return false;
        }
        byte[] algorithms = capability.getAlgorithms();
        for (int i = 0; i < algorithms.length; i++) {
            if (algorithms[i] == COMPRESSION_ZLIB) {
                return true;
            }
        }
        return false;
    }
}
