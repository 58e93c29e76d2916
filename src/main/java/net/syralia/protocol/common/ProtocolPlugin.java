package net.syralia.protocol.common;

import java.util.List;

/**
 * A device protocol as the host server loads it: the host hands in its context, the transport
 * factories and a connection mechanism, then starts and stops it.
 */
public interface ProtocolPlugin {

    void setProtocolContext(ProtocolContext context);

    ProtocolContext getProtocolContext();

    DeviceIdentifierFactory getDeviceIdentifierFactory();

    void addTransportFactory(String name, TransportFactory transportFactory);

    TransportFactory getTransportFactory(String name);

    List getTransportFactoryNames();

    void setConnectionMechanism(ConnectionMechanism connectionMechanism);

    ConnectionMechanism getConnectionMechanism();

    void start();

    void stop();

    void setName(String name);

    String getName();

    void setDeviceType(String deviceType);

    String getDeviceType();

    void setDescription(String description);

    String getDescription();
}
