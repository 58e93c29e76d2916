package net.syralia.dc.server;

/**
Takes the replies of a DirectConnect device.
*/

public interface ReplyHandler
{
	/**
	 * Returns true when the reply was handled.
	 */
	public boolean handle( byte[] aReply );


	public String getName();
}
