package net.syralia.edp.server;

import java.util.Iterator;
import java.util.List;

import net.syralia.edp.common.ConnectionReportMessage;
import net.syralia.edp.common.message.AbstractIncomingMessageEnd;
import net.syralia.edp.common.message.Message;
import net.syralia.edp.common.message.MessageImpl;
import net.syralia.protocol.common.DeviceIdentifier;
import net.syralia.util.lang.ByteUtil;
import net.syralia.util.log.Log;
import net.syralia.util.net.IPAddress;

/**
 * The connection control facility. Each message starts with a 1-byte opcode.
 * <p>
 * Server to device: OP_DISCONNECT, no data: the device closes the connection. OP_REDIRECT: a
 * 1-byte count, then each destination as a 2-byte length and the string: the device closes and
 * connects to one of the destinations.
 * <p>
 * Device to server: OP_CONNECTION_REPORT: the 4 bytes of the IP address the device has.
 * OP_REDIRECT_REPORT, no data: the device has said how it came to connect here.
 */
public class ConnectionControl extends AbstractIncomingMessageEnd
                               implements Facility
{
    public static final byte OP_DISCONNECT = 1;
    public static final byte OP_REDIRECT = 2;
    public static final byte OP_CONNECTION_REPORT = 3;
    public static final byte OP_REDIRECT_REPORT = 4;

    private static final int IP_ADDRESS_LEN = 4;

    private DeviceIdentifier deviceID;
    /** The EDP version of the connection. */
    private int version;
    private ConnectionReportListener reportListener = null;
    private RedirectReportListener redirectListener = null;

    public void setConnectionReportListener(ConnectionReportListener listener)
    {
        this.reportListener = listener;
    }

    public void setRedirectReportListener(RedirectReportListener listener)
    {
        this.redirectListener = listener;
    }

    public void processIncomingMessage(Message message)
    {
        byte[] data = message.getData();
        if (data.length < 1)
        {
            Log.log(this, "No opcode in connection control message.", 4, 8708);
            return;
        }
        if (data[0] == OP_CONNECTION_REPORT)
        {
            if (data.length < 1 + IP_ADDRESS_LEN)
            {
                Log.log(this, "Connection report too short.", 4, 8708);
                return;
            }
            byte[] address = new byte[IP_ADDRESS_LEN];
            System.arraycopy(data, 1, address, 0, IP_ADDRESS_LEN);
            ConnectionReportMessage cram = new ConnectionReportMessage();
            cram.setIPAddress(new IPAddress(address));
            Log.log(this, "Connection report of " + deviceID + " (EDP version " + version +
                "): address " + cram.getIPAddress() + ".", 1, 8260);
            if (reportListener != null)
                reportListener.connectionReportArrived(cram);
        }
        else if (data[0] == OP_REDIRECT_REPORT)
        {
            if (redirectListener != null)
                redirectListener.redirectReportArrived();
        }
        else
        {
            Log.log(this, "Received unexpected connection control opcode " + data[0], 4, 8708);
        }
    }

    public void sendDisconnect()
    {
        sendOutgoingMessage(new MessageImpl(new byte[] { OP_DISCONNECT }));
    }

    /**
     * @param destinations the destinations, as Strings or URLs, in the order to try them.
     */
    public void sendRedirect(List destinations)
    {
        byte[][] strings = new byte[destinations.size()][];
        int len = 2;
        Iterator it = destinations.iterator();
        for (int i = 0; it.hasNext(); i++)
        {
            strings[i] = it.next().toString().getBytes();
            len += 2 + strings[i].length;
        }
        byte[] data = new byte[len];
        data[0] = OP_REDIRECT;
        data[1] = (byte)strings.length;
        int off = 2;
        for (int i = 0; i < strings.length; i++)
        {
            ByteUtil.setMultiByte(data, off, 2, strings[i].length);
            System.arraycopy(strings[i], 0, data, off + 2, strings[i].length);
            off += 2 + strings[i].length;
        }
        sendOutgoingMessage(new MessageImpl(data));
    }

    public void setVersion(int version)
    {
        this.version = version;
    }

    public void setDeviceID(DeviceIdentifier deviceID)
    {
        this.deviceID = deviceID;
    }

    public boolean isMPschema()
    {
        return false;
    }
}
