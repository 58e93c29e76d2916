package net.syralia.dc.server;

import java.io.IOException;

/**
Reads one reply of a DirectConnect device.
*/

public interface ReplyWaiter
{
	/**
	 * Returns the reply, or null when there is none; a blocking receive waits for the device.
	 */
	public byte[] receive( boolean aBlocking ) throws IOException;
}
