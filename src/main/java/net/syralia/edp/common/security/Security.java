package net.syralia.edp.common.security;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.syralia.edp.common.SecurityListener;
import net.syralia.edp.common.message.IncomingMessageReceiver;
import net.syralia.edp.common.message.Message;
import net.syralia.edp.common.message.MessageBridge;
import net.syralia.edp.common.message.MessageImpl;
import net.syralia.edp.common.message.OutgoingMessageReceiver;
import net.syralia.edp.common.message.ReceiverVisitor;
import net.syralia.protocol.common.DeviceID;
import net.syralia.protocol.common.ProtocolContext;
import net.syralia.util.PropertiesManager;
import net.syralia.util.lang.ByteUtil;
import net.syralia.util.log.Log;

/**
 * The security layer of a connection, between Version and Discovery.
 * <p>
 * Once the protocol version is known, a state machine runs the handshake: the client sends its
 * form (ID verification scheme and key size), the device id and URL travel to the receiving side
 * and, with crypto ID verification, both sides prove knowledge of the shared secret by a
 * challenge and response (HMAC-SHA256 over both challenges) and derive the session key. The
 * server creates its machine when the client's form arrives; a client creates it in start().
 * <p>
 * Handshake messages start with a type byte from 0x10 up. Payloads start with their scheme byte:
 * 0 clear, 1 AES with the session key (a 16-byte IV, then the cipher text). Outgoing payloads
 * take the scheme from their "secure" parameter; incoming ones lose the byte and carry it as
 * "secure". A violation notice (type 0x17, then 1 when fatal) may travel at any time.
 */
public class Security implements MessageBridge
{
    private static final SecurityConstants SC = new SecurityConstants();

    /** The secret the server shares with its devices for crypto ID verification. */
    private static final String DEVPROTO_SECURITY_SECRET = "devproto.security.secret";

    private static final byte MSG_FORM = 0x10;
    private static final byte MSG_DEVICE_ID = 0x11;
    private static final byte MSG_URL = 0x12;
    private static final byte MSG_CHALLENGE = 0x13;
    private static final byte MSG_RESPONSE = 0x14;
    private static final byte MSG_FINAL_RESPONSE = 0x15;
    private static final byte MSG_URL_VERIFIER = 0x16;
    private static final byte MSG_VIOLATION = 0x17;

    /** Labels that keep the MACs of the different steps apart. */
    private static final byte LABEL_RESPONSE = 'R';
    private static final byte LABEL_FINAL = 'F';
    private static final byte LABEL_URL = 'U';
    private static final byte LABEL_KEY = 'K';

    private static final int NONCE_LEN = 16;
    private static final int MAC_LEN = 32;
    private static final int IV_LEN = 16;
    private static final String CIPHER = "AES/CBC/PKCS5Padding";

    private IncomingMessageReceiver imr;
    private OutgoingMessageReceiver omr;
    private boolean started;
    private ProtocolContext context;
    private ArrayList listeners;
    private StateMachineFactory factory;
    private StateMachine machine;
    private boolean failed;

    private int protocolVersion;
    private boolean aic;
    private int idVerificationScheme;
    private byte keySize;
    private String secret;
    /** The device's id: set on the side that sends it, received on the other. */
    private DeviceID deviceID;
    /** The destination URL: set on the side that sends it, received on the other. */
    private String destinationURL;

    private SecureRandom random;
    private byte[] challenge;
    private byte[] responseChallenge;
    private volatile SecretKeySpec sessionKey;

    /**
     * The server side: its machine comes from ServerStateMachineFactory and its secret from the
     * settings.
     */
    public Security()
    {
        this(new ServerStateMachineFactory());
        secret = PropertiesManager.getInstance().getProperty(DEVPROTO_SECURITY_SECRET);
    }

    public Security(StateMachineFactory factory)
    {
        this.factory = factory;
        listeners = new ArrayList();
        random = new SecureRandom();
        started = false;
        failed = false;
    }

    // implementation of the MessageBridge interface.

    public void setOutgoingMessageReceiver(OutgoingMessageReceiver omr)
    {
        this.omr = omr;
    }

    public void setIncomingMessageReceiver(IncomingMessageReceiver imr)
    {
        this.imr = imr;
    }

    /**
     * A message with the "secViolation" parameter goes out as a non-fatal violation notice;
     * any other is coded by its "secure" scheme.
     */
    public void receiveOutgoingMessage(Message message)
    {
        if (message.getParameter("secViolation") != null)
        {
            violation(false);
            return;
        }
        Byte secure = (Byte)message.getParameter("secure");
        byte scheme = secure == null ? SC.schema_CLEAR : secure.byteValue();
        byte[] data = message.getData();
        byte[] coded;
        try
        {
            if (scheme == SC.schema_AES)
            {
                byte[] iv = new byte[IV_LEN];
                random.nextBytes(iv);
                Cipher cipher = Cipher.getInstance(CIPHER);
                cipher.init(Cipher.ENCRYPT_MODE, sessionKey, new IvParameterSpec(iv));
                byte[] encrypted = cipher.doFinal(data);
                coded = new byte[1 + IV_LEN + encrypted.length];
                System.arraycopy(iv, 0, coded, 1, IV_LEN);
                System.arraycopy(encrypted, 0, coded, 1 + IV_LEN, encrypted.length);
            }
            else if (scheme == SC.schema_CLEAR)
            {
                coded = new byte[1 + data.length];
                System.arraycopy(data, 0, coded, 1, data.length);
            }
            else
            {
                Log.log(this, "Unknown security scheme " + scheme + "; message dropped.", 4, 8708);
                return;
            }
        }
        catch (GeneralSecurityException e)
        {
            Log.log(this, "Cannot encrypt outgoing message: " + e + "; message dropped.", 4, 8708);
            return;
        }
        coded[0] = scheme;
        Message m = new MessageImpl(coded);
        m.setAllParameters(message);
        omr.receiveOutgoingMessage(m);
    }

    /**
     * Before a handshake (no protocol version yet) payloads pass at once; the server's first
     * message after the version is the client's form, which picks its machine.
     */
    public synchronized void receiveIncomingMessage(Message message)
    {
        byte[] data = message.getData();
        if (failed)
        {
            Log.log(this, "Security has failed; incoming message dropped.", 2, 8192);
            return;
        }
        if (data.length == 2 && data[0] == MSG_VIOLATION)
        {
            Log.log(this, "The peer reports a " + (data[1] != 0 ? "fatal" : "non-fatal") +
                    " security violation.", 4, 8192);
            if (data[1] != 0)
            {
                fail();
            }
            return;
        }
        if (machine == null && protocolVersion == 0)
        {
            processIncomingMessage(message);
            return;
        }
        if (machine == null)
        {
            idVerificationScheme = data.length == 3 && data[0] == MSG_FORM ? data[1] : -1;
            if (!createMachine())
            {
                return;
            }
        }
        machine.receive(message);
    }

    /**
     * A client with a known protocol version creates its machine and sends its form here.
     */
    public void start()
    {
        if (started)
        {
            return;
        }
        if (imr == null)
        {
            throw new RuntimeException("The IncomingMessageReceiver must be set before Security can be started.");
        }
        if (omr == null)
        {
            throw new RuntimeException("The OutgoingMessageReceiver must be set before Security can be started.");
        }
        started = true;
        imr.start();
        omr.start();
        if (protocolVersion != 0 && createMachine())
        {
            machine.start();
        }
    }

    public void stop()
    { // unsupported operation
    }

    public void apply(ReceiverVisitor visitor)
    {
        visitor.visit(imr);
        visitor.visit(omr);
    }

    // settings

    public void setContext(ProtocolContext context)
    {
        this.context = context;
    }

    public void addSecurityListener(SecurityListener listener)
    {
        listeners.add(listener);
    }

    /**
     * True for a connection the server initiates (AIC).
     */
    public void setAICFlag(boolean aic)
    {
        this.aic = aic;
    }

    public void setProtocolVersion(int version)
    {
        protocolVersion = version;
    }

    /**
     * Device side: 0 simple, 1 crypto. The server learns it from the client's form.
     */
    public void setIDVerificationScheme(int scheme)
    {
        idVerificationScheme = scheme;
    }

    /**
     * Device side: the session key size in bytes (16, 24 or 32). The server learns it from the
     * client's form.
     */
    public void setKeySize(byte keySize)
    {
        this.keySize = keySize;
    }

    /**
     * Device side: the secret shared with the server. The server reads it from the settings.
     */
    public void setSharedSecret(String secret)
    {
        this.secret = secret;
    }

    /**
     * The device's id: a device's own, or the one a server sends in AIC.
     */
    public void setDeviceID(DeviceID id)
    {
        deviceID = id;
    }

    /**
     * The destination URL this side sends as originator information.
     */
    public void setDestinationURL(String url)
    {
        destinationURL = url;
    }

    public String getDestinationURL()
    {
        return destinationURL;
    }

    public byte getUsedAuthentication()
    {
        return (byte)idVerificationScheme;
    }

    public byte getKeySize()
    {
        return keySize;
    }

    int getProtocolVersion()
    {
        return protocolVersion;
    }

    boolean isAICEnabled()
    {
        return aic;
    }

    int getIDVerificationScheme()
    {
        return idVerificationScheme;
    }

    /**
     * Tells the peer of a violation; a fatal one fails the connection.
     */
    public void violation(boolean fatal)
    {
        if (failed)
        {
            return;
        }
        Log.log(this, "Sending " + (fatal ? "fatal" : "non-fatal") + " security violation.", 4, 8192);
        send(new byte[] { MSG_VIOLATION, (byte)(fatal ? 1 : 0) });
        if (fatal)
        {
            fail();
        }
    }

    // called by the states

    void sendForm()
    {
        send(new byte[] { MSG_FORM, (byte)idVerificationScheme, keySize });
    }

    void checkForm(Message message)
    {
        keySize = expect(message, MSG_FORM, 3)[2];
        Log.log(this, "Form: ID verification " + idVerificationScheme + ", key size " + keySize + ".", 1, 8192);
    }

    void sendDeviceID()
    {
        byte[] data = new byte[17];
        data[0] = MSG_DEVICE_ID;
        System.arraycopy(deviceID.getBytes(), 0, data, 1, 16);
        send(data);
    }

    void checkDeviceID(Message message)
    {
        deviceID = new DeviceID(Arrays.copyOfRange(expect(message, MSG_DEVICE_ID, 17), 1, 17));
        Iterator it = listeners.iterator();
        while (it.hasNext())
        {
            ((SecurityListener)it.next()).deviceIDArrived(deviceID);
        }
    }

    /**
     * Sends the device id, then the destination URL (length, then UTF-8).
     */
    void sendOriginatorInfo()
    {
        sendDeviceID();
        byte[] url = destinationURL.getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[3 + url.length];
        data[0] = MSG_URL;
        ByteUtil.setMultiByte(data, 1, 2, url.length);
        System.arraycopy(url, 0, data, 3, url.length);
        send(data);
    }

    void checkURL(Message message)
    {
        byte[] data = message.getData();
        int len = data.length < 3 ? 0 : ByteUtil.getMultiByte(data, 1, 2);
        expect(message, MSG_URL, 3 + len);
        destinationURL = new String(data, 3, len, StandardCharsets.UTF_8);
    }

    void sendChallenge()
    {
        challenge = new byte[NONCE_LEN];
        random.nextBytes(challenge);
        send(concat(MSG_CHALLENGE, challenge, null));
    }

    void checkChallenge(Message message)
    {
        challenge = Arrays.copyOfRange(expect(message, MSG_CHALLENGE, 1 + NONCE_LEN), 1, 1 + NONCE_LEN);
    }

    /**
     * Answers the challenge with a challenge of this side and the proof of the secret.
     */
    void sendResponse(Message message)
    {
        responseChallenge = new byte[NONCE_LEN];
        random.nextBytes(responseChallenge);
        send(concat(MSG_RESPONSE, responseChallenge, mac(LABEL_RESPONSE, null)));
    }

    void checkResponse(Message message)
    {
        byte[] data = expect(message, MSG_RESPONSE, 1 + NONCE_LEN + MAC_LEN);
        responseChallenge = Arrays.copyOfRange(data, 1, 1 + NONCE_LEN);
        verify(data, 1 + NONCE_LEN, mac(LABEL_RESPONSE, null), "response");
    }

    void sendFinalResponse(Message message)
    {
        send(concat(MSG_FINAL_RESPONSE, mac(LABEL_FINAL, null), null));
    }

    void checkFinalResponse(Message message)
    {
        verify(expect(message, MSG_FINAL_RESPONSE, 1 + MAC_LEN), 1, mac(LABEL_FINAL, null), "final response");
    }

    void sendURLVerifier()
    {
        send(concat(MSG_URL_VERIFIER, mac(LABEL_URL, destinationURL.getBytes(StandardCharsets.UTF_8)), null));
    }

    void checkURLVerifier(Message message)
    {
        verify(expect(message, MSG_URL_VERIFIER, 1 + MAC_LEN), 1,
                mac(LABEL_URL, destinationURL.getBytes(StandardCharsets.UTF_8)), "URL verifier");
    }

    /**
     * Derives the AES session key of the form's key size from the secret and both challenges.
     */
    void createSessionKey()
    {
        if (keySize != 16 && keySize != 24 && keySize != 32)
        {
            throw new SecurityException("AES takes no key of " + keySize + " bytes.");
        }
        sessionKey = new SecretKeySpec(mac(LABEL_KEY, null), 0, keySize, "AES");
    }

    void notifyDestination()
    {
        URL url;
        try
        {
            url = new URL(destinationURL);
        }
        catch (MalformedURLException e)
        {
            Log.log(this, "Bad destination URL '" + destinationURL + "'; not passed on.", 4, 8708);
            return;
        }
        Iterator it = listeners.iterator();
        while (it.hasNext())
        {
            ((SecurityListener)it.next()).destinationURLArrived(url);
        }
    }

    void notifySecurityDone()
    {
        Log.log(this, "Security done for device " + deviceID + ".", 2, 8192);
        Iterator it = listeners.iterator();
        while (it.hasNext())
        {
            ((SecurityListener)it.next()).securityDone(deviceID);
        }
    }

    void freezeStateMachine()
    {
        machine.freeze();
    }

    /**
     * Strips the scheme byte of a payload, decrypting scheme 1, and passes it up with "secure".
     */
    void processIncomingMessage(Message message)
    {
        byte[] data = message.getData();
        byte[] plain;
        try
        {
            if (data.length > 0 && data[0] == SC.schema_AES)
            {
                Cipher cipher = Cipher.getInstance(CIPHER);
                cipher.init(Cipher.DECRYPT_MODE, sessionKey, new IvParameterSpec(data, 1, IV_LEN));
                plain = cipher.doFinal(data, 1 + IV_LEN, data.length - 1 - IV_LEN);
            }
            else if (data.length > 0 && data[0] == SC.schema_CLEAR)
            {
                plain = Arrays.copyOfRange(data, 1, data.length);
            }
            else
            {
                Log.log(this, "Incoming message has no known security scheme; dropped.", 4, 8708);
                return;
            }
        }
        catch (GeneralSecurityException | IllegalArgumentException e)
        {
            Log.log(this, "Cannot decrypt incoming message: " + e + "; dropped.", 4, 8708);
            return;
        }
        Message m = new MessageImpl(plain);
        m.setAllParameters(message);
        m.setParameter("secure", new Byte(data[0]));
        imr.receiveIncomingMessage(m);
    }

    // helpers

    /**
     * @return false after failing the connection when the factory has no machine for the
     * version, AIC flag and scheme.
     */
    private boolean createMachine()
    {
        machine = factory.create(this);
        if (machine == null)
        {
            Log.log(this, "No security state machine for ID verification scheme " + idVerificationScheme + ".", 4, 8192);
            violation(true);
            return false;
        }
        Log.log(this, "Security state machine " + machine + ".", 1, 8192);
        return true;
    }

    private void fail()
    {
        if (failed)
        {
            return;
        }
        failed = true;
        if (machine != null)
        {
            machine.fail();
        }
        Iterator it = listeners.iterator();
        while (it.hasNext())
        {
            ((SecurityListener)it.next()).securityFailure();
        }
    }

    private void send(byte[] data)
    {
        omr.receiveOutgoingMessage(new MessageImpl(data));
    }

    /**
     * @return the message's data when it has the given type and length.
     */
    private byte[] expect(Message message, byte type, int length)
    {
        byte[] data = message.getData();
        if (data.length != length || data[0] != type)
        {
            throw new SecurityException("Expected message type " + type + " of " + length + " bytes, got " +
                    ByteUtil.dump(data));
        }
        return data;
    }

    private static byte[] concat(byte type, byte[] a, byte[] b)
    {
        int blen = b == null ? 0 : b.length;
        byte[] data = new byte[1 + a.length + blen];
        data[0] = type;
        System.arraycopy(a, 0, data, 1, a.length);
        if (b != null)
        {
            System.arraycopy(b, 0, data, 1 + a.length, blen);
        }
        return data;
    }

    /**
     * HMAC-SHA256 under the shared secret over the label, both challenges and extra.
     */
    private byte[] mac(byte label, byte[] extra)
    {
        if (secret == null || secret.length() == 0)
        {
            throw new SecurityException("No shared secret (" + DEVPROTO_SECURITY_SECRET + ") is set.");
        }
        try
        {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            mac.update(label);
            mac.update(challenge);
            mac.update(responseChallenge);
            if (extra != null)
            {
                mac.update(extra);
            }
            return mac.doFinal();
        }
        catch (GeneralSecurityException e)
        {
            throw new SecurityException(e.toString());
        }
    }

    private static void verify(byte[] data, int off, byte[] expected, String what)
    {
        if (!MessageDigest.isEqual(Arrays.copyOfRange(data, off, off + MAC_LEN), expected))
        {
            throw new SecurityException("The peer's " + what + " does not prove the shared secret.");
        }
    }
}
