package net.syralia.edp.common.rci;

/**
 * Handles RCI Compression capability messages.
 */
public class RCICompressionCapability
 implements RCIRcvMsg, RCISndMsg 
{
    private byte opCode; 
    private int flags; 
    private int count; 
    private byte[] algorithms;

   
    /**
     * Constructs for sending request or reply message.
     */
    public RCICompressionCapability(int flags, 
        byte[] algorithms) 
    {
        opCode = (byte) 0xB0;
		this.flags = flags;
        // The argument array is copied, so the caller can reuse it. getMessage() writes count as a
        // single byte (0 to 255).
        count = algorithms.length;
		this.algorithms = new byte[count];

        System.arraycopy(algorithms, 0, this.algorithms, 0, count);
    }
 
    /**
     * Constructs from a received incoming message.
     *
     * @param srcData the incoming message.
     */
	public RCICompressionCapability(byte[] srcData) 
	{
		// Layout is opcode, flags, count, then count algorithm bytes. Flags and count are read
		// unsigned, and srcData must hold at least 3 + count bytes or arraycopy throws.
		opCode =  srcData[0];
        flags = srcData[1] & 0xFF;
        count = srcData[2] & 0xFF;
		algorithms = new byte[count];
        System.arraycopy(srcData, 3, algorithms, 0, count);
	}

	/**
     * Check if it is a request message.
     *
     * @return true if it is a RCI compressoin capabilty request message.
     */
    public boolean isRequest() 
	{
        // Only the lowest flag bit marks a request; other bits are ignored here.
        return (flags & 1) == 1;
    }

    /**
     * Returns Compression capability flags.
     *
     * @return an integer Compression capability flags.
     */
    public int getFlags() {
        return flags;
    }

    /**
     * Sets Compression capability flags.
     *
     * @param flags the Compression capability flags.
     */
    public void setFlags(int flags) {
        this.flags = flags;
    }

  
    /**
     * Get message data as byte[].
     *
     * @return message data.
     */
    public byte[] getMessage() 
	{
		byte[] message;

        // Example: flags 1 and algorithms {a, b} give 5 bytes: opcode, 0x01, 0x02, a, b.
        message = new byte[3 + count];

        message[0] = opCode;
        message[1] = (byte)(flags & 0xFF);
        message[2] = (byte)(count & 0xFF);
        
        System.arraycopy(algorithms, 0, message, 3, count);

        return message;
    }

	/**
	 * Get algotithis as byte[].
	 *
	 * @return byte[] of algorithms.
	 */
	public byte[] getAlgorithms()
	{
		// Returns a copy so callers cannot change the stored algorithms.
		byte[] data = new byte[algorithms.length];
        
        System.arraycopy(algorithms, 0, data, 0, algorithms.length);
        
		return data;
	}
}
