package net.syralia.edp.server;

import java.io.IOException;

import net.syralia.edp.common.MT;
import net.syralia.edp.common.OverloadException;
import net.syralia.edp.common.message.MessageImpl;
import net.syralia.util.io.BidirectionalStream;
import net.syralia.util.io.InputStreamUtil;
import net.syralia.util.lang.ByteUtil;
import net.syralia.util.log.Log;

/**
 * The server end of MT: each call of receivePrivate reads one frame from the device.
 * <p>
 * The first frame tells the MT version by its bytes 2 and 3. A version 2 device starts with the
 * version request: type MT_VERSION, length MT_VERSION_LN, then the 4-byte MT version, answered
 * with MT_VERSION_OK or MT_VERSION_ERR. A version 1 device starts with a payload frame, a 2-byte
 * length and the 4-byte EDP version, whose first two bytes are 0.
 * <p>
 * Version 2 frames are a 2-byte type, a 2-byte length and the data. Payload frames go up to the
 * incoming receiver; MT_RX, MT_TX and MT_WAIT carry a 2-byte value for keepAliveRx, keepAliveTx
 * (seconds) and keepAliveWait; a keep-alive carries nothing; MT_OVERLOAD throws an
 * OverloadException. Every frame resets the rx timer.
 */
public class MTserver extends MT
{
    public MTserver()
    {
        super();
    }

    public MTserver(BidirectionalStream stream)
    {
        super(stream);
    }

    protected void receivePrivate(boolean wantMsg) throws IOException
    {
        // Without wantMsg, a call returns at once when no frame has begun to arrive.
        if (!wantMsg && is.available() == 0)
            return;

        if (version == UNKNOWN_MT_VERSION)
        {
            receiveStart();
        }
        else if (version == NO_MT_TYPE_VERSION)
        {
            int len = ByteUtil.getMultiByte(InputStreamUtil.readExactly(is, MT1_FIXED), 0, MT1_FIXED);
            byte[] data = InputStreamUtil.readExactly(is, len);
            resetRx();
            passUp(data);
        }
        else
        {
            byte[] header = InputStreamUtil.readExactly(is, MT2_FIXED);
            int type = ByteUtil.getMultiByte(header, 0, MT2_FIXED/2);
            int len = ByteUtil.getMultiByte(header, MT2_FIXED/2, MT2_FIXED/2);
            byte[] data = InputStreamUtil.readExactly(is, len);
            resetRx();
            handleFrame(type, data);
        }
    }

    /**
     * Reads the first frame and settles the MT version from it.
     */
    private void receiveStart() throws IOException
    {
        byte[] start = InputStreamUtil.readExactly(is, fixedReadSize);
        resetRx();
        if (ByteUtil.getMultiByte(start, MT2_FIXED/2, MT2_FIXED/2) == MT_VERSION_LN)
        {
            byte[] request = InputStreamUtil.readExactly(is, MT_VERSION_LN);
            int requested = ByteUtil.getMultiByte(request, 0, MT_VERSION_LN);
            if (requested >= FIRST_MT_TYPE_VERSION && requested <= LAST_MT_VERSION)
            {
                setVersion(requested);
                sendMT2message(MT_VERSION_OK, MT_VERSION_OK_LN, 0);
            }
            else
            {
                // The version stays unknown, so the device may ask again for another one.
                Log.log(this, "Refused MT version " + requested + ".", 4, 2564);
                sendMT2message(MT_VERSION_ERR, MT_VERSION_ERR_LN, 0);
            }
        }
        else
        {
            setVersion(NO_MT_TYPE_VERSION);
            int len = ByteUtil.getMultiByte(start, 0, MT1_FIXED);
            // The start holds the first two payload bytes; the rest of the payload follows.
            byte[] data = new byte[len];
            System.arraycopy(start, MT1_FIXED, data, 0, fixedReadSize - MT1_FIXED);
            byte[] rest = InputStreamUtil.readExactly(is, len - (fixedReadSize - MT1_FIXED));
            System.arraycopy(rest, 0, data, fixedReadSize - MT1_FIXED, rest.length);
            passUp(data);
        }
    }

    private void handleFrame(int type, byte[] data)
    {
        setLastRxKa(type == MT_KEEP_ALIVE);
        if (type == MT_PAYLOAD)
        {
            passUp(data);
        }
        else if (type == MT_RX)
        {
            // The old timer is dropped first; resetRx registers the new one when it is not 0.
            stopTimerRx();
            setKeepAliveRx(ByteUtil.getMultiByte(data, 0, MT_RX_LN));
            resetRx();
        }
        else if (type == MT_TX)
        {
            stopTimerTx();
            setKeepAliveTx(ByteUtil.getMultiByte(data, 0, MT_TX_LN));
            resetTx();
        }
        else if (type == MT_WAIT)
        {
            setKeepAliveWait(ByteUtil.getMultiByte(data, 0, MT_WAIT_LN));
            resetRx();
        }
        else if (type == MT_OVERLOAD)
        {
            throw new OverloadException("The device at " + getRemoteAddr() + " is overloaded.");
        }
        else if (type != MT_KEEP_ALIVE)
        {
            Log.log(this, "Ignored a frame of unknown MT type " + type + ".", 4, 2564);
        }
    }

    private void passUp(byte[] data)
    {
        imr.receiveIncomingMessage(new MessageImpl(data));
    }
}
