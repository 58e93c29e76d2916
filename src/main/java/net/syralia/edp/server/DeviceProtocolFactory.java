package net.syralia.edp.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.syralia.protocol.common.ProtocolContext;
import net.syralia.protocol.common.ProtocolTransport;
import net.syralia.protocol.common.TransportFactory;

/**
 * Builds the DeviceProtocol of each connection, and holds the protocol context and the
 * transport factories by name for all plug-in instances.
 */
public class DeviceProtocolFactory
{
    private static ProtocolContext context = null;
    private static Map transportFactories = new HashMap();

    public static synchronized void setProtocolContext(ProtocolContext pc)
    {
        context = pc;
    }

    public static synchronized void addTransportFactory(String name, TransportFactory factory)
    {
        transportFactories.put(name, factory);
    }

    public static synchronized void removeTransportFactory(String name)
    {
        transportFactories.remove(name);
    }

    public static synchronized TransportFactory getTransportFactory(String name)
    {
        return (TransportFactory)transportFactories.get(name);
    }

    public static synchronized List getTransportFactoryNames()
    {
        return new ArrayList(transportFactories.keySet());
    }

    /**
     * @return a new transport from the factory registered under transportName.
     */
    public static ProtocolTransport getTransport(String transportName)
    {
        TransportFactory factory = getTransportFactory(transportName);
        if (factory == null)
            throw new RuntimeException("No transport factory is registered as \"" +
                transportName + "\".");
        return factory.getTransport();
    }

    /**
     * Builds the protocol of a connection the device opened.
     */
    public static DeviceProtocol create(ProtocolTransport transport)
    {
        return configure(new DeviceProtocol(context), transport);
    }

    /**
     * @param aic true when the server called the device.
     */
    public static DeviceProtocol create(ProtocolTransport transport, boolean aic)
    {
        return configure(new DeviceProtocol(context, aic), transport);
    }

    /**
     * Sets the transport and the security scheme source, installs every facility of
     * FacilitiesFactory, and lets the protocol hear the reports of the connection control.
     */
    private static DeviceProtocol configure(DeviceProtocol dp, ProtocolTransport transport)
    {
        dp.setTransport(transport);
        dp.setSecuritySchemeSource(new DefaultSecuritySource());

        FacilitiesRegistry registry = FacilitiesFactory.create();
        Iterator it = registry.getNames().iterator();
        while (it.hasNext())
        {
            String name = (String)it.next();
            RegisteredFacility rf = registry.get(name);
            dp.add(rf.getSubchannelCode(), rf.createFacility(), name);
        }

        ConnectionControl cc = (ConnectionControl)dp.getFacility(EDPDeviceConnection.FAC_CC);
        cc.setConnectionReportListener(dp);
        cc.setRedirectReportListener(dp);
        return dp;
    }
}
