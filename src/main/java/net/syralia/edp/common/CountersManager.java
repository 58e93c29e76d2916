package net.syralia.edp.common;

import net.syralia.util.PropertiesManager;

/**
 * Counts the devices connected over MT, so that new MT connections can be refused once the
 * maximum set by "devproto.mt.maxconnections" is reached. Unset, or 0, means no limit.
 */
public class CountersManager
{
    private static CountersManager instance = null;

    private int maxDevicesMT = PropertiesManager.getInstance().
        getNumericProperty("devproto.mt.maxconnections", 0);
    private int devicesMT = 0;

    private CountersManager()
    {
    }

    public static synchronized CountersManager getInstance()
    {
        if (instance == null)
        {
            instance = new CountersManager();
        }
        return instance;
    }

    /**
     * @return false once the MT device count has reached the maximum.
     */
    public synchronized boolean acceptNewConnection()
    {
        return maxDevicesMT <= 0 || devicesMT < maxDevicesMT;
    }

    public synchronized void addDeviceMT()
    {
        devicesMT++;
    }

    public synchronized void delDeviceMT()
    {
        devicesMT--;
    }
}
