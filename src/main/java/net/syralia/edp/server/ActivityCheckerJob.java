package net.syralia.edp.server;

import java.util.HashMap;
import java.util.Map;

import org.quartz.Job;
import org.quartz.JobExecutionContext;

import net.syralia.util.log.Log;

/**
 * The inactive connection checker: a Quartz job that DeviceProtocol schedules for a connection
 * being shut down. Each run finds its protocol by the key in the job data map and closes the
 * transport when no bytes came in since the run before; the first run only takes the count.
 */
public class ActivityCheckerJob implements Job
{
    private static long nextKey = 0;

    /**
     * Stored protocols by key (Long).
     */
    private static Map protocols = new HashMap();

    /**
     * Bytes in of each protocol at the run before, by key (Long); no entry before the first run.
     */
    private static Map lastBytesIn = new HashMap();

    /**
     * Stores the protocol and returns its key; a protocol already stored keeps its key, and its
     * runs start over.
     */
    public static synchronized long storeProtocol(DeviceProtocol protocol)
    {
        Long key = new Long(protocol.accKey);
        if (protocols.get(key) != protocol)
        {
            key = new Long(nextKey++);
            protocols.put(key, protocol);
        }
        lastBytesIn.remove(key);
        return key.longValue();
    }

    /**
     * Forgets the protocol stored under key; a run that still fires for it does nothing.
     */
    public static synchronized void dropProtocol(long key)
    {
        protocols.remove(new Long(key));
        lastBytesIn.remove(new Long(key));
    }

    public void execute(JobExecutionContext context)
    {
        Long key = new Long(context.getJobDetail().getJobDataMap().getLong(DeviceProtocol.ACCKEY));
        DeviceProtocol protocol;
        Integer last;
        int bytesIn;
        synchronized (ActivityCheckerJob.class)
        {
            protocol = (DeviceProtocol)protocols.get(key);
            if (protocol == null)
                return;
            bytesIn = protocol.getTrafficReport().getBytesIn();
            last = (Integer)lastBytesIn.put(key, new Integer(bytesIn));
        }
        if (last != null && last.intValue() == bytesIn)
        {
            Log.log(this, "No traffic from " + protocol.getDeviceID() + " since the last check; closing the transport.", 2, 4);
            protocol.closeTransport();
        }
    }
}
