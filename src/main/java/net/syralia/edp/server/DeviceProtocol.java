package net.syralia.edp.server;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.syralia.edp.common.ConnectionReportMessage;
import net.syralia.edp.common.MT;
import net.syralia.edp.common.Multiplexer;
import net.syralia.edp.common.OverloadException;
import net.syralia.edp.common.SecurityEnforcer;
import net.syralia.edp.common.SecurityEnforcerMP;
import net.syralia.edp.common.SecurityEnforcerNonMP;
import net.syralia.edp.common.SecurityListener;
import net.syralia.edp.common.SecuritySchemeSettings;
import net.syralia.edp.common.SecuritySchemeSource;
import net.syralia.edp.common.SecuritySettings;
import net.syralia.edp.common.Traffic;
import net.syralia.edp.common.Transport;
import net.syralia.edp.common.TransportWriteErrorListener;
import net.syralia.edp.common.message.IncomingMessageEnd;
import net.syralia.edp.common.message.MessageEndUtil;
import net.syralia.edp.common.security.Security;
import net.syralia.protocol.common.ConnectionStateListener;
import net.syralia.protocol.common.DeviceID;
import net.syralia.protocol.common.DeviceIdentifier;
import net.syralia.protocol.common.EventTracker;
import net.syralia.protocol.common.ProtocolContext;
import net.syralia.protocol.common.ProtocolEvent;
import net.syralia.protocol.common.ProtocolEventImpl;
import net.syralia.protocol.common.ProtocolTransport;
import net.syralia.protocol.server.ConnectionReport;
import net.syralia.protocol.server.DeviceConnectionManager;
import net.syralia.protocol.server.TrafficReport;
import net.syralia.util.PropertiesManager;
import net.syralia.util.lang.ThrowableUtil;
import net.syralia.util.log.Log;
import net.syralia.util.net.IPAddress;

import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.impl.StdSchedulerFactory;

/**
 * The core of the Embrace Device Protocol technology.
 */
public class DeviceProtocol implements 
    Runnable, EDPDeviceConnection, 
    DiscoveryListener,
    ConnectionReportListener, RedirectReportListener, VersionListener,
    SecurityListener, TransportWriteErrorListener
{
    /**
     * These three keys are read from System properties, not PropertiesManager, and only the exact
     * string "true" turns a switch on.
     */
    private final static String STOP_INACTIVE_CONNECTIONS = "server.stop.inactive.connections";
    private final static String INACTIVE_WAIT_PERIOD = "server.inactive.wait";
    /**
     * Default repeat interval of the inactivity job in milliseconds: 10000 ms fires every 10
     * seconds.
     */
    private final static int INACTIVE_WAIT_MSEC = 10000;
    /**
     * String form of the default, so a missing property parses to the same 10000.
     */
    private final static String INACTIVE_WAIT_PERIOD_DEF = new Integer(INACTIVE_WAIT_MSEC).toString();
    private final static String FORCE_CONNECTION_REMOVAL = "server.force.connection.removal";

    /**
     * Read once per instance at construction; a later property change does not affect an existing
     * protocol.
     */
    private boolean debugEnabled = 
        "true".equals(PropertiesManager.getInstance().getProperty("server.debug.messages"));
    /**
     * Defaults to "true", so removal on write errors is on unless the property is set to something
     * else.
     */
    private boolean removeOnErrors = 
        "true".equals(PropertiesManager.getInstance().getProperty("server.remove.on.errors", "true"));

    /** Set to true to enable all debug messages */
    public final static boolean DEBUG = false;
    /** General pupose Protocol group static string*/
    public final static String PROT_GROUP = "Protocol";

    /**
     * Used both as the Quartz group name and as the name prefix, so jobs and triggers are named
     * "Protocol_<key>" in group "Protocol".
     */
    protected final static String JOB_PROT = "Protocol";
    protected final static String TRIGGER_PROT = "Protocol";
    /**
     * Job data map key under which the accKey of this protocol is handed to ActivityCheckerJob.
     */
    protected final static String ACCKEY = "Key";

    protected final static String IN = "in";
    protected final static String OUT = "out";


    // Communication layers - all instantiated up front

    /** The facilities map. Associate String name with <code>Facility</code> instance.*/
    private Map facilities = new HashMap();

    /** The multiplexer layer. */
    private Multiplexer multiplexer = new Multiplexer();

    /** The security layer. */
    private Security security = new Security();

    /** The discovery layer. */
    private Discovery discovery = new Discovery();

    /** The version layer. */
    private Version version = new Version();

    /** The trafic measurement layer. */
    private Traffic traffic = new Traffic();

    /** The transport layer.*/
    private Transport transport;

    /** The message layer at the bottom of the layer stack. */
    private IncomingMessageEnd stackBottom;

    /** The negotiated version */
    private int connVersion;

    /** The device ID of the currently connected device.*/
    private DeviceIdentifier id;

    /**  Contains information sent from the device to the server as part of the discovery process.*/
    private DiscoveryInformation di;

    /** Set to true if we have ever received a redirect report (even if we are redirected).*/
    private boolean redirectReportReceived = false;

    /** The CDP compatible connection report.*/
    private ConnectionReport connectionReport; 

    /** Set to true if we have told the DeviceConnectionManager about this DeviceProtocol*/
    private boolean inDeviceConnectionManager = false;

    /**
     * Set to true to indicate that we are disconnecting to device and 
     * we expect the remote machine to disconnect in response.  -- this
     * may indicate the connection is going to be forwarded to another server,
     * so we don't want to think this is a problem like when devices disconnect
     * due to packet problems.
     */
    private boolean expectingRemoteClose = false;

    /** Set to true when we receive a discovery done message*/
    private boolean receivedDiscoveryDone = false;

    /** Filter apled to main notification */
    private NotificationFilter filter;

    /** The device security settings */
    private SecuritySettings settings = null;
    /**
     * While null, no lookup happens and the default settings are checked as they are.
     */
    private SecuritySchemeSource securitySchemeSource = null;

    /** The list of connection state listener. Each connection state listener is of type <code>ConnectionStateListener</code>.*/
    private List stateListeners;

    /** Contains information about this and other parts of the embrace device protocol so that we know how to communicate through our layers.*/
    private ProtocolContext context;

    /** Set to true when we believe the connection is closed by the device*/
    private boolean connectionClosedByDevice = false;

    /** time the protocol was created in this instance of the class
     * (ie, not related to disconnect and reconections)
     */
    private Date startTime;

    /**
     * Only filled when debugEnabled; otherwise every addEvent is dropped.
     */
    private EventTracker eventTracker;

    /**
     * Identifier for the InactiveConnectionChecker 
     * if we have started on.
     */
    long accKey = -1;

    /**
     * Builds the fixed layer stack and the notification filters; the transport is attached later,
     * in run().
     */
    public DeviceProtocol(ProtocolContext context)
    {
        this.context = context;

        stateListeners = new ArrayList();

        eventTracker = new EventTracker();

        settings = new SecuritySettings();

        version.setVersionListener( this );
        discovery.setDiscoveryListener( this );


        // Attach layers

        MessageEndUtil.attach( multiplexer, discovery );
        // Order of attachment defines the stack: multiplexer, discovery, security, version,
        // traffic, with traffic lowest.
        MessageEndUtil.attach( discovery, security );
        MessageEndUtil.attach( security, version );
        MessageEndUtil.attach( version, traffic );
        // The transport is attached below this layer in configureProtocol; a layer added under
        // traffic must become stackBottom instead.
        this.stackBottom = traffic;	


        // Must exist before addNotificationFilter is called, which writes into it.
        filter = new NotificationFilter();
        // Becomes false once the connection is registered, so the completion path in
        // receivedNewInformation runs at most once.
        addNotificationFilter( new InDeviceConnectionManagerFilter() );
        // These two filters split on connVersion; exactly one of them carries a real condition at
        // any time.
        addNotificationFilter( new VersionOneFilter() );
        addNotificationFilter( new NotVersionOneFilter() );
        addNotificationFilter( new DiscoveryDoneFilter() );

        // The context goes to security before the listener is added.
        security.setContext( context );
        security.addSecurityListener( this );


        this.startTime = new Date();

        // Runs last, after eventTracker exists; addEvent would fail on a null tracker.
        addEvent (new ProtocolConstructed());

    }

    /**
     * @see EDPDeviceConnection#addEvent(ProtocolEvent)
     */
    public void addEvent (ProtocolEvent event)
    {
        // With debugging off, events are not recorded and dumpEventList prints nothing.
        if (debugEnabled)
            eventTracker.add (event);
    }

    /**
     * @see EDPDeviceConnection#dumpEventList()
     */
    public void dumpEventList ()
    {
        if (debugEnabled)
            Log.log (this,
                    eventTracker.toString(),
                    1,
                    8196);
    }

    /**
     * Provide access to the event tracker for this protocol.
     *
     * @return The event tracker associated with this protocol.
     */
    public EventTracker getEventTracker ()
    {
        return (eventTracker);
    }

    /**
     * Constructor - Instantiate a protocol instance and set the AIC flag
     * of its security layer.
     */
    public DeviceProtocol(ProtocolContext context,  boolean aic)
    {
        // The AIC flag is set after the full constructor, so the security layer already has its
        // context and listener.
        this( context );
        security.setAICFlag( aic );
    }



    public void setTransport( ProtocolTransport transport )
    {
        // Only Transport implementations fit the layer stack; anything else is rejected here
        // rather than failing later in run().
        if (!(transport instanceof Transport))
            throw new RuntimeException("The ProtocolTransport must implement the 'Transport' interface to be part of the Embrace Device Protocol.");

        this.transport = (Transport)transport;
    }


    // Implementation of EDPDeviceConnection

    /**
     * Returns the name of the transport that is being used.
     * @see EDPDeviceConnection#getTransportName()
     */
    public String getTransportName()
    {
        // "None" until setTransport has been called.
        if (transport == null)
            return "None";
        else
            return transport.toString();
    }

    /**
     * @see EDPDeviceConnection#getConnectionReport()
     */
    public ConnectionReport getConnectionReport()
    {
        // Until the device sends its report an empty one is returned. It is not kept, so
        // NotVersionOneFilter still waits for the device's report.
        if (connectionReport != null)
            return connectionReport;
        else
            return EDPConnectionReportMessage.create( new ConnectionReportMessage() );    

    }

    /**
     * @see EDPDeviceConnection#getVersion()
     */
    public int getVersion()
    {
        return connVersion;
    }

    /**
     * @see EDPDeviceConnection#getDeviceID()
     */
    public DeviceIdentifier getDeviceID()
    {
        return id;
    }

    /**
     * @see EDPDeviceConnection#getDeviceType()
     */
    public String getDeviceType()
    {
        // di is null until a discovery callback arrives; calling this earlier throws
        // NullPointerException.
        return di.getDeviceType();
    }

    /**
     * @see EDPDeviceConnection#getDestination()
     */
    public URL getDestination()
    {
        return di.getDestination();
    }

    /**
     * Returns the security layer.
     */
    public Security getSecurityLayer()
    {
        return security;
    }

    /**
     * Returns the multiplexer layer.
     */
    public Multiplexer getMultiplexerLayer()
    {
        return multiplexer;
    }

    /**
     * Returns the version layer.
     */
    public Version getVersionLayer()
    {
        return version;
    }
    /**
     * Returns the discovery layer.
     */
    public Discovery getDiscoveryLayer()
    {
        return discovery;
    }

    /**
     * Returns the transport layer.
     */
    public ProtocolTransport getTransportLayer()
    {
        return transport;
    }

    /**
     * @see EDPDeviceConnection#closed()
     */
    public boolean closed()
    {
        // Also true as soon as disconnect or redirect was sent, before the transport has actually
        // closed.
        return connectionClosedByDevice || expectingRemoteClose;
    }

    /**
     * Returns true if the remote device closed the connection.
     */
    public boolean closedByDevice()
    {
        return connectionClosedByDevice;
    }

    /**
     * @see EDPDeviceConnection#getStartTime()
     */
    public Date getStartTime()
    {
        return startTime;
    }





    /**
     * Installs a facility on the given multiplexer subchannel, behind
     * a security enforcer, and registers it under the given name.
     */
    public void add(int tag, Facility facility, String name)
    {
        // Install the security enforcer

        SecurityEnforcer se;
        // The enforcer type follows the facility's schema and is built from the current settings.
        if (facility.isMPschema())
            se = new SecurityEnforcerMP(settings);
        else
            se = new SecurityEnforcerNonMP(settings);

        // Chain runs facility, then enforcer, then the multiplexer subchannel for the tag.
        MessageEndUtil.attach( (IncomingMessageEnd)facility, se );

        // Install the facility

        MessageEndUtil.attach( se, multiplexer.getSubchannel( tag ) );

        // A second facility under the same name replaces the map entry; the earlier chain stays
        // attached here.
        facilities.put( name, facility );    
    }


    // Implementation of listeners

    /**
     * @see DiscoveryListener#discoveryDestination(DiscoveryInformation)
     */
    public void discoveryDestination(DiscoveryInformation di)
    {
        // Replaces any earlier discovery information; validateUsedSecurity reads its destination.
        this.di = di;
        validateUsedSecurity();
    }

    /**
     * The destination has arrived.
     * <p>
     * @see DiscoveryListener#destinationURLArrived(URL)
     *
     * @param destinationURL The target destination (inc. port, resource id etc)
     */
    public void destinationURLArrived(URL destinationURL)
    {
        // The destination may arrive before any discovery information, so an empty holder is
        // created for it.
        if (this.di == null)
            this.di = new DiscoveryInformation();
        this.di.setDestination(destinationURL);
        // This check also copies the key size and the application-enforced flag, which
        // validateUsedSecurity does not.
        validateUsedSecurityNew(destinationURL);

        addEvent (new DestinationProcessed());
    }


    /**
     * @see DiscoveryListener#discoveryDone(DiscoveryInformation)
     */
    public void discoveryDone(DiscoveryInformation di)
    {
        this.di = di;

        // Only versions above 0x0100 (256) take the destination from the security layer.
        if (getVersion() > 0x0100)
        {
            //add the URL to the discovery information
            URL url = null;
            try
            {
                // On a malformed or missing URL, url stays null and the destination below is set
                // to null, replacing what discovery supplied.
                url = new URL(getSecurityLayer().getDestinationURL());
            }
            catch(Exception e)
            {
                //ignore...?
            }
            this.di.setDestination(url);
        }
        
        debug("Discovery done message received for: " + id);

        // Must be set before receivedNewInformation, or DiscoveryDoneFilter blocks the
        // notification.
        receivedDiscoveryDone = true;
        receivedNewInformation();

        addEvent (new DiscoveryProcessed());
    }


    /**
     * @see VersionListener#versionDone(int)
     */
    public void versionDone(int version)
    {
        // Stored first so the layers and filters see the negotiated value.
        this.connVersion = version;
        // Needs "Facility_CC" registered; otherwise getFacility throws.
        informLayersOfVersion();
    }

    /**
     * Private method to disconnect the protocol, but not inform 
     * the connection state listeners.
     */
    private void disconnectPrivate()
    {
        // Stops the transport without telling listeners; throws NullPointerException when no
        // transport is set.
        transport.stop();
    }

    /**
     * @see VersionListener#versionFailure()
     */
    public void versionFailure()
    {
        // Listeners hear of the failure before the transport stops; id may still be null here.
        informConnectionStateListenersOfFailure();
        disconnectPrivate();
    }

    /**
     * @see EDPDeviceConnection#addConnectionStateListener(ConnectionStateListener)
     */
    public void addConnectionStateListener(ConnectionStateListener csl)
    {
        // No duplicate check: a listener added twice is called twice.
        stateListeners.add(csl);
    }

    /**
     * Informs the listeners of a failed connection.
     */
    private void informConnectionStateListenersOfFailure()
    {
        Iterator it = stateListeners.iterator();
        while (it.hasNext())
        {
            ConnectionStateListener csl = (ConnectionStateListener)it.next();
            // id is null when security has not completed yet.
            csl.connectionFailed(id);
        }
    }

    /**
     * Informs the listeners of a successful connection.
     */
    private void informConnectionStateListenersOfCompletion()
    {
        Iterator it = stateListeners.iterator();
        while (it.hasNext())
        {
            ConnectionStateListener csl = (ConnectionStateListener)it.next();
            csl.connectionComplete(id);
        }
    }

    /**
     * Used to set the way this instance looks up security scheme
     * settings from destination URLs.
     *
     * @param s the resolving security scheme source object
     */
    public void setSecuritySchemeSource(SecuritySchemeSource s)
    {
        this.securitySchemeSource = s;
    }

    /**
     * Validates that the ID verification scheme was used as
     * required by the devices policy, and inserts a violation
     * if it wasn't.
     */
    private void validateUsedSecurity()
    {
        // Resolve device security requirement

        URL destination = di.getDestination();
        // A null result keeps the current settings unchanged.
        SecuritySchemeSettings sss = null;

        if (securitySchemeSource != null)
            sss = securitySchemeSource.getSecuritySchemeSettings(destination);

        if (sss != null)
        {
            settings.setIdVerification(sss.getAuthenticationScheme());
            settings.setNonMpSchema(sss.getDiscoveryScheme());
            settings.setMpSchema(sss.getMessagePassingScheme());
        }

        // An authentication mismatch takes precedence: because of the else-if, the discovery
        // schema is checked only when authentication matched, so at most one violation is raised
        // per call.
        if (settings.getAuthenticationScheme() != security.getUsedAuthentication())
        {
            Log.log (this,
                    "The authentication scheme used did not match the " + 
                    " authentication scheme required.\n" +
                    "The settings require '" + settings.getAuthenticationScheme() +
                    "' but '" + security.getUsedAuthentication() + "' was used.",
                    4,
                    8196);
            security.violation(true);
        }

        // Also check if we information sent as part of the discovery
        // message was secure; if it wasn't insert a violation.

        else if (settings.getDiscoveryScheme() != discovery.getUsedSchema())
        {
            Log.log (this,
                    "Discovery did not match the required security.\n" +
                    "Settings require '" + settings.getDiscoveryScheme() +
                    "' but '" + discovery.getUsedSchema() + "' was used.",
                    4,
                    8196);
            security.violation(false);
        }
    }


    /**
     * Validates that the ID verification scheme was used as required
     * by the devices policy, and inserts a violation if it wasn't.
     * also checks whether the encryption key was of the expected size.
     * 
     */
    private void validateUsedSecurityNew(URL destination)
    {
        // Resolve device security requirement

        SecuritySchemeSettings sss = null;

        if (securitySchemeSource != null)
            sss = securitySchemeSource.getSecuritySchemeSettings(destination);

        if (sss != null)
        {
            settings.setIdVerification(sss.getAuthenticationScheme());
            settings.setNonMpSchema(sss.getDiscoveryScheme());
            settings.setMpSchema(sss.getMessagePassingScheme());
            settings.setApplicationEnforcedMessagePassingSecurity (
                    sss.isApplicationEnforcedMessagePassingSecurity());
            settings.setKeySize (sss.getEncryptionKeySize());
        }
        debug("Using application security settings: " + settings);
        // Unlike validateUsedSecurity, the discovery schema is not compared here.
        if (settings.getAuthenticationScheme() != security.getUsedAuthentication())
        {
            Log.log (this,
                    "Authentication did not match the required security.\n" +
                    "Settings require '" + settings.getAuthenticationScheme() +
                    "' but '" + security.getUsedAuthentication() + "' was used.",
                    4,
                    8196);
            security.violation(true);
        }

        // Also check if the key was of the required size.

        if (settings.getAuthenticationScheme() != 0 &&
                settings.getEncryptionKeySize() != security.getKeySize())
        {            
            // Reached only when a non-zero authentication scheme is required and the key size
            // differs; with scheme 0 no key size is enforced. This and the authentication
            // violation can both be raised in one call.
            Log.log (this,
                    "Encryption key did not have the required size.\n" + 
                    "Settings require a size of " +
                    settings.getEncryptionKeySize() + " bytes but a" +
                    " size of " + security.getKeySize() +
                    " bytes was used.",
                    4,
                    8196);
            security.violation(true);
        }
    }


    /**
     * @see ConnectionReportListener#connectionReportArrived(ConnectionReportMessage)
     */
    public void connectionReportArrived(ConnectionReportMessage cram)
    {
        // Encapsulate connection report

        connectionReport = EDPConnectionReportMessage.create(cram);
        // Property names follow CDP connection report naming.
        connectionReport.setProperty("protname", "CDP");
        connectionReport.setProperty("protvers", new Integer(getVersion()));

        // Set MT specific values:

        if (transport instanceof MT)
        {
            MT mt = (MT)getTransportLayer();

            // Last Known IP address

            InetAddress in = mt.getPeerIPAddress();

            // No peer address means no "lastknownaddress" property at all.
            if (in != null)
            {
                IPAddress devIP = new IPAddress(in.getHostAddress());
                IPAddress rptIP = cram.getIPAddress();

                // Set only when the address the device reports equals the socket peer address;
                // otherwise left unset.
                if (devIP != null && devIP.equals(rptIP))
                    connectionReport.setProperty("lastknownaddress", rptIP);
            }

            connectionReport.setProperty("commlayername", "MT");
            connectionReport.setProperty("commlayervers", new Integer(mt.getVersion()));
            connectionReport.setProperty("commlayerrx", new Integer(mt.getKeepAliveRx()));
            connectionReport.setProperty("commlayertx", new Integer(mt.getKeepAliveTx()));
            connectionReport.setProperty("commlayerwait", new Integer(mt.getKeepAliveWait()));
            connectionReport.setProperty("devnetaddr", mt.getRemoteAddr());
        }
        else if (transport instanceof MDHConnection)
        {
            MDHConnection mdh = (MDHConnection)transport;

            connectionReport.setProperty("commlayername", "MDH");
            connectionReport.setProperty("commlayervers", new Integer(mdh.getVersion()));
            connectionReport.setProperty("commlayerrx", new Integer(mdh.getKeepAliveRx()));
            connectionReport.setProperty("commlayertx", new Integer(mdh.getKeepAliveTx()));
            connectionReport.setProperty("commlayerwait", new Integer(mdh.getKeepAliveWait()));
            connectionReport.setProperty("devnetaddr", mdh.getRemoteAddr());
            connectionReport.setProperty("viaheader", mdh.getViaHeader());
        }

        // A connection report can be the last piece the filters wait for.
        receivedNewInformation();

        addEvent (new ConnectionReportProcessed());
    }


    /**
     * Fires when a redirect report arrives.
     * @see RedirectReportListener#redirectReportArrived()
     */
    public void redirectReportArrived()
    {
        // Set for any redirect report, including one that does not redirect.
        redirectReportReceived = true;
        receivedNewInformation();

        addEvent (new RedirectReportProcessed());
    }

    /**
     * Notification method which fires when new device information is 
     * received.
     */
    private void receivedNewInformation()
    {
        // All filters must pass; since InDeviceConnectionManagerFilter then fails, this block runs
        // once per instance. Listeners are told before the DeviceConnectionManager registration.
        if (filter.satisfied())
        {
            informConnectionStateListenersOfCompletion();
            inDeviceConnectionManager = true;
            debug("Notifying DCM of new connection: " + id);
            DeviceConnectionManager.getInstance().addDeviceConnection(id, this);
            Log.log (this,
                    "Connection opened.",
                    1,
                    8196);
        }
    }

    /**
     * Adds a connection notification filter
     */
    public void addNotificationFilter(ConnectionNotificationFilter filter)
    {
        this.filter.add(filter);
    }

    /**
     * Starts the inactive connection checker and closes the transport
     * as configured by the system properties, and closes the transport
     * if the remote side is expected to close.
     */
    public void shutdownConnection()
    {
        if ("true".equals(System.getProperty(STOP_INACTIVE_CONNECTIONS)))
            startInactiveConnectionChecker();

        if ("true".equals(System.getProperty(FORCE_CONNECTION_REMOVAL)))
            closeTransport();

        // After disconnect or redirect the local side also closes; with removal forced this may
        // call closeTransport twice, which ignores errors.
        if (expectingRemoteClose)
            closeTransport();
    }

    /** Starts the inactive connection checker */
    private void startInactiveConnectionChecker()
    {
        try
        {
            Scheduler sched = new org.quartz.impl.StdSchedulerFactory().getScheduler();
            // get acc key
            accKey = ActivityCheckerJob.storeProtocol( this );
            // For accKey 7 both names are "Protocol_7".
            String jobName = getJobName( accKey ),
            triggerName = getTriggerName( accKey );

            int repeatFreq = INACTIVE_WAIT_MSEC; 

            // Any value that is not an integer falls back to 10000 ms.
            String prop = System.getProperty( INACTIVE_WAIT_PERIOD, INACTIVE_WAIT_PERIOD_DEF );
            try
            {
                repeatFreq = Integer.parseInt( prop );
            } catch (NumberFormatException e)
            {
                // ignore and use default
            }

            // remove earlier trigger
            sched.unscheduleJob( triggerName, TRIGGER_PROT );

            // schedule trigger
            JobDetail job = new JobDetail( jobName, JOB_PROT, ActivityCheckerJob.class );
            // Starts now, has no end time, and repeats every repeatFreq milliseconds. The trigger
            // of the same name was removed just before, so scheduling again under one key does not
            // clash.
            SimpleTrigger trigger = new SimpleTrigger( triggerName, TRIGGER_PROT, jobName, JOB_PROT,
            new Date(), null, SimpleTrigger.REPEAT_INDEFINITELY, repeatFreq );
            // put the acc key
            job.getJobDataMap().put (ACCKEY,accKey);
            // The job finds this protocol through the key stored under ACCKEY.
            sched.scheduleJob( job, trigger );
            // The shared scheduler starts in standby; start() again on a started one only logs.
            sched.start();
        } catch (SchedulerException e)
        {
            String error = "Unable to start InactiveConnectionChecker: " + e.toString();
            Log.log( this, error, 4, 4 );
            // Logged, then rethrown unchecked, so the failure propagates out of
            // shutdownConnection.
            throw new RuntimeException( error );
        }
    }

    /** Stop the inactive connection checker for this protocol */
    private void stopInactiveConnectionChecker()
    {
        // -1 means the checker was never started. accKey is not reset afterwards, so a second call
        // drops and unschedules again.
        if (accKey >= 0)
        {
            try
            {
                // The protocol is dropped from the job's store before its trigger is removed.
                ActivityCheckerJob.dropProtocol( accKey );

                // remove trigger
                Scheduler sched = new org.quartz.impl.StdSchedulerFactory().getScheduler();
                sched.unscheduleJob( getTriggerName( accKey ), TRIGGER_PROT );
            } catch (SchedulerException e)
            {
                String error = "Unable to stop InactiveConnectionChecker: " + e.toString();
                Log.log( this, error, 4, 4 );
                throw new RuntimeException( error );
            }
        }
    }
    
	protected static String getTriggerName(long key)
	{
		// Key 42 gives "Protocol_42"; must match the name used when scheduling.
		return TRIGGER_PROT + "_" + key;
	}
    
	protected static String getJobName(long key)
	{
		return JOB_PROT + "_" + key;
	}


    /**
     * @see EDPDeviceConnection#disconnect()
     */
    public void disconnect()
    {	
        // Set before sending so the device's closing is not treated as unexpected in run(), and
        // closed() returns true at once.
        expectingRemoteClose = true;
        ConnectionControl cc = getControl();
        cc.sendDisconnect();
    }

    /**
     * Retrieve the <code>ConnectionControl</code> instance.
     */
    private ConnectionControl getControl()
    {
        // Throws if no facility was registered under FAC_CC.
        return (ConnectionControl)getFacility(FAC_CC);
    }

    /**
     * @see EDPDeviceConnection#getFacility(String)
     */
    public Facility getFacility(String name)
    {
        Facility o = (Facility)facilities.get(name);

        // A missing name throws instead of returning null.
        if (o == null)
        {
            throw new RuntimeException("The facility \"" +
                    name + "\" is not" +
                    " registered with the Device Protocol");

        }

        return o;
    }

    /**
     * @see EDPDeviceConnection#redirect(List)
     */
    public void redirect(List destinations)
    {
        expectingRemoteClose = true;
        ConnectionControl cc = getControl();
        cc.sendRedirect(destinations);
    }

    /**
     * @see java.lang.Runnable#run()
     */
    public void run()
    {
        // The transport must be set; the stack is attached before start so the first incoming
        // message reaches the layers.
        configureProtocol(transport);

        // Add the TransportWriteErrorListener

        transport.addWriteErrorListener(this);

        transport.start();

        try
        {
            // Only an exception ends this loop.
            while( true )
            {
                transport.receive( true );
            }
        }
        catch (EOFException eof)
        {
            // end of stream, nothing to do
        }
        catch (OverloadException oe)
        {
            Log.log(this, oe.getMessage(), 2, 8192);
        }
        catch (Exception e)
        {
            // When we asked for the close, the exception is expected and the connection is not
            // marked as closed by the device.
            if (!expectingRemoteClose)
            {
                connectionClosedByDevice = true;

                Log.log (this,
                        "Unhandled exception while running device " +
                        "protocol:\n" + ThrowableUtil.getStackTrace(e),
                        2,
                        9220);

                unexpectedConnectionClosure();
            }

            try
            {
                // Any error while stopping is ignored; the loop has already ended.
                transport.stop();
            }
            catch (Exception e2)
            {
                // ignore
            }
        }
    }

    /**
     * Called when the transport has closed; stops the activity checker
     * and removes the connection from the DeviceConnectionManager.
     */
    public void transportClosed()
    {
        Log.log (this,
                "Connection closed.",
                1,
                8196);

        // Stop activity checker

        stopInactiveConnectionChecker();

        // Only a registered connection is removed.
        if (inDeviceConnectionManager)
            DeviceConnectionManager.getInstance().removeDeviceConnection(id);

        addEvent (new TransportClosed());

        // dump timing stamp list to log

        dumpEventList();
    }

    /**
     * @see net.syralia.edp.common.TransportWriteErrorListener#writeError(IOException)
     */
    public void writeError(IOException ioe)
    {
        // Each write error starts a new thread, so writeError returns without waiting for the
        // removal; id may be null.
        if(removeOnErrors)
        {
            //remove the device from the DCM
            Thread removerThread = new Thread(new Runnable()
            {
                public void run()
                {
                    DeviceConnectionManager.getInstance().removeDeviceConnection(id);
                }
            });
            removerThread.start();
        }
    }

    /**
     * Closes the current transport. This method should be used with care.
     */
    public void closeTransport()
    {
        try
        {
            // Every exception is swallowed, including the NullPointerException when no transport
            // is set.
            transport.stop();
        }
        catch (Exception e)
        {
            //ignore...
        }

    }

    /**
     * A string representation of the Embrace Device Protocol.
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        return "Embrace Device Protocol";
    }

    /**
     * Helper method, logs errors through the static error log.
     */
    private void logException(Exception e, int level)
    {
        Log.log (this,
                e.getMessage(),
                level,
                8196);
    }

    private void debug(String message)
    {
        if (debugEnabled)
            Log.log (this,
                    message,
                    1,
                    8708);
    }

    /**
     * Helper method, configures a default protocol setup with an 
     * already-instantiated transport at the bottom of the
     * protocol stack.
     */
    private void configureProtocol(Transport t)
    {
        // Places the transport under the lowest message layer.
        MessageEndUtil.attach( stackBottom, t );
    }


    // Private accessor methods

    /**
     * Informs the facilities of the DeviceID once security is done.
     */
    private void informFacilitiesOfDeviceID()
    {
        // Every registered facility receives the same id.
        Iterator it = facilities.keySet().iterator();
        while (it.hasNext())
        {
            String key = (String)it.next();
            Facility f = (Facility)facilities.get(key);
            f.setDeviceID(id);
        }
    }

    /**
     * Informs other layers of the determined version of the protocol 
     * once the version is negotiated.
     */
    private void informLayersOfVersion()
    {
        // The connection control goes first; if it is missing, getFacility throws and the security
        // and discovery layers are not told.
        getControl().setVersion(connVersion);
        getSecurityLayer().setProtocolVersion(connVersion);
        getDiscoveryLayer().setProtocolVersion(connVersion);
    }

    /**
     * Called when the connection closes unexpectedly.
     */
    private void unexpectedConnectionClosure()
    {
        informConnectionStateListenersOfFailure();
    }




    /**
     * Device ID is supplied once security is done.
     * @see SecurityListener#securityDone(DeviceID)
     */
    public void securityDone(DeviceID id)
    {
        // Stored before facilities are told. No notification check runs here; a later report or
        // discovery message triggers it.
        this.id = id;
        informFacilitiesOfDeviceID();
    }

    /**
     * Informs the state listeners that the connection has failed and 
     * disconnects the protocol.
     * @see SecurityListener#securityFailure()
     */
    public void securityFailure()
    {
        informConnectionStateListenersOfFailure();
        disconnectPrivate();
    }

    /**
     * Not used; the device ID is taken when securityDone fires.
     * @see SecurityListener#deviceIDArrived(DeviceID)
     */
    public void deviceIDArrived(DeviceID deviceID)
    {
        // Just store the DeviceID when 'securityDone' fires.
    }

    class TransportClosed extends ProtocolEventImpl
    {
        public TransportClosed()
        {
            super ("Transport closed");
        }
    }

    class ConnectionReportProcessed extends ProtocolEventImpl
    {
        public ConnectionReportProcessed()
        {
            super ("Connection report processed");
        }
    }

    class RedirectReportProcessed extends ProtocolEventImpl
    {
        public RedirectReportProcessed()
        {
            super ("Redirect report processed");
        }
    }

    class DestinationProcessed extends ProtocolEventImpl
    {
        public DestinationProcessed()
        {
            super ("Destination processed");
        }
    }

    class DiscoveryProcessed extends ProtocolEventImpl
    {
        public DiscoveryProcessed()
        {
            super ("Discovery processed");
        }
    }

    class ProtocolConstructed extends ProtocolEventImpl
    {
        public ProtocolConstructed()
        {
            super ("Protocol constructed");
        }
    }





    /**
     * Returns a TrafficReport built from the byte counts of the
     * traffic measurement layer.
     */
    public TrafficReport getTrafficReport()
    {	
        return new TrafficReport(traffic.getBytesIn(), traffic.getBytesOut());
    }


    public class DiscoveryDoneFilter implements ConnectionNotificationFilter
    {
        public boolean satisfied()
        {
            //DONE when all conclusive discovery info received
            return receivedDiscoveryDone;
        }
    }





    /**
     * A <code>ConnectionNotificationFilter</code> implementation which
     * will only permit connections which have not been registered with
     * the <code>DeviceConnectionManager</code>.
     */
    public class InDeviceConnectionManagerFilter implements ConnectionNotificationFilter
    {
        public boolean satisfied()
        {
            return !inDeviceConnectionManager;
        }
    }

    /**
     * Requires a device which is not version one to have a device ID,
     * a connection report and a redirection report (redirect or no redirect).
     */
    public class NotVersionOneFilter implements ConnectionNotificationFilter
    {
        public boolean satisfied()
        {
            // Before negotiation connVersion is 0, so the full requirements apply until version
            // one is known.
            if (connVersion == 1)
                return true;
            else
                return id != null && 
                connectionReport != null && 
                redirectReportReceived;
        }
    }

    /**
     * Requires a version one device to have a device ID.
     */
    public class VersionOneFilter implements ConnectionNotificationFilter
    {
        public boolean satisfied()
        {
            // Any version other than 1, including 0 before negotiation, passes here.
            if (connVersion != 1)
                return true;
            else
                return id != null;
        }
    }

    /**
     * An implementation of the <code>ConnectionNotificationFilter</code>
     * interface which contains and manages other 
     * <code>ConnectionNotificationFilter</code> instances.  This class
     * is used by the class itself to satisfy multiple filters 
     * using the <code>ConnectionNotificationFilter</code> interface
     * interface methods.
     */
    public class NotificationFilter implements ConnectionNotificationFilter
    {
        private List filters;

        public NotificationFilter()
        {
            filters = new ArrayList();
        }

        /**
         * Returns true if all of the filters contained in this filter
         * are true, otherwise false.
         */
        public boolean satisfied()
        {
            boolean satisfied = true;
            Iterator i = filters.iterator();
            while (i.hasNext())
            {
                ConnectionNotificationFilter cf =
                    (ConnectionNotificationFilter)i.next();
                // Every filter is evaluated with no short-circuit; an empty list gives true.
                satisfied &= cf.satisfied();
            }

            return satisfied;
        }

        /**
         * Adds a filter ot this filter, to track.
         */
        public void add(ConnectionNotificationFilter cf)
        {
            this.filters.add(cf);
        }
    }
}
