/*
 * Holds the process-wide security choices: the authentication, discovery and message-passing
 * scheme bytes, the encryption key size and its maximum, and an application-enforced
 * message-passing flag. getInstance lazily builds one shared instance whose schemes come from
 * properties, defaulting to 1, 1 and 0. The constructor clamps the key size and then calls
 * validate, which rejects an authentication scheme of 0 paired with any non-clear scheme. The
 * setters change fields without validating again, so a caller that changes schemes must call
 * validate itself.
 */
package net.syralia.edp.common;

import net.syralia.edp.common.security.SecurityConstants;
import net.syralia.util.PropertiesManager;
import net.syralia.util.log.Log;

public class DefaultSecuritySettings implements SecuritySchemeSettings {
    /**
     * Used in this class only for its schema_CLEAR value in validate.
     */
    private static final SecurityConstants SC = new SecurityConstants();

    private static final String DEVPROTO_SECURITY_ID = "devproto.security.authentication";
    private static final byte DEVPROTO_SECURITY_ID_DEF = 1;
    private static final String DEVPROTO_SECURITY_NONMP = "devproto.security.discovery";
    private static final byte DEVPROTO_SECURITY_NONMP_DEF = 1;
    private static final String DEVPROTO_SECURITY_MP = "devproto.security.messagepassing";
    private static final byte DEVPROTO_SECURITY_MP_DEF = 0;

    private byte _idVerification = DEVPROTO_SECURITY_ID_DEF;
    private byte _nonMpSchema = DEVPROTO_SECURITY_NONMP_DEF;
    private byte _mpSchema = DEVPROTO_SECURITY_MP_DEF;
    /**
     * Field initializers run before the constructor body, so the constructor's clamping sees the
     * property value here.
     */
    private byte _keySizeMax = (byte) PropertiesManager.getInstance().getNumericProperty("license.maxkeysize", 0);
    private byte _keySize = _keySizeMax;
    private boolean _appEnforced = false;

    private static DefaultSecuritySettings _instance = null;

    /**
     * keySize is passed as 0, so the key size always ends up equal to the maximum.
     */
    private DefaultSecuritySettings() {
        this((byte) PropertiesManager.getInstance().getNumericProperty(DEVPROTO_SECURITY_ID, DEVPROTO_SECURITY_ID_DEF),
                (byte) PropertiesManager.getInstance().getNumericProperty(DEVPROTO_SECURITY_NONMP, DEVPROTO_SECURITY_NONMP_DEF),
                (byte) PropertiesManager.getInstance().getNumericProperty(DEVPROTO_SECURITY_MP, DEVPROTO_SECURITY_MP_DEF),
                false, (byte) 0);
    }

    private DefaultSecuritySettings(byte idv, byte nonmp, byte mpprot, boolean appEnforced, byte keySize) {
        _appEnforced = appEnforced;
        _idVerification = idv;
        _nonMpSchema = nonmp;
        _mpSchema = mpprot;

        // sanity check on the parameters
        if (_keySizeMax == 0)
            _keySizeMax = 16;
        // Worked cases: a maximum of 0 becomes 16; keySize 8 with maximum 16 keeps 8; keySize 0, a
        // negative byte, or 20 with maximum 16 all give 16.
        if ((keySize > 0) && (keySize <= _keySizeMax))
            _keySize = keySize;
        else
            _keySize = _keySizeMax;

        // If this throws, getInstance propagates the exception and leaves _instance null, so the
        // next call tries again.
        validate(); // can throw a RuntimeException
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized DefaultSecuritySettings getInstance() {
        if (_instance == null) {
            _instance = new DefaultSecuritySettings();
        }

        return _instance;
    }

    public void validate() {
        // validate that all the defaults are reasonable
        boolean contradict = false;

        // if no security, then no security anywhere

        if (_idVerification == 0) {
            // Only an authentication scheme of 0 is checked; a nonzero value allows any discovery
            // and message-passing scheme.
            if (_nonMpSchema != SC.schema_CLEAR)
                contradict = true;
            if (_mpSchema != SC.schema_CLEAR)
                contradict = true;
        }
        if (contradict) {
            Log.log(this, "Error: Inconsistent Default Security Settings", 8, 8708);
            throw new RuntimeException("Error: Inconsistent security settings");
        }
    }

    public byte getAuthenticationScheme() {
        return _idVerification;
    }

    public byte getDiscoveryScheme() {
        return _nonMpSchema;
    }

    public byte getMessagePassingScheme() {
        return _mpSchema;
    }

    public byte getMaxEncryptionKeySize() {
        return _keySizeMax;
    }

    public byte getEncryptionKeySize() {
        return _keySize;
    }

    public boolean isApplicationEnforcedMessagePassingSecurity() {
        return _appEnforced;
    }

    public void setApplicationEnforcedMessagePassingSecurity(boolean appEnforced) {
        _appEnforced = appEnforced;
    }

    public void setIdVerification(byte idv) {
        _idVerification = idv;
    }

    public void setNonMpSchema(byte nonmp) {
        _nonMpSchema = nonmp;
    }

    public void setMpSchema(byte mp) {
        _mpSchema = mp;
    }

    /**
     * Maps 0 to 16 as the constructor does, and resets the current key size to the new maximum,
     * dropping any smaller size set before.
     */
    public void setMaxEncryptionKeySize(byte keySize) {
        _keySizeMax = keySize;

        if (_keySizeMax == 0)
            _keySizeMax = 16;

        _keySize = _keySizeMax;
    }

    /**
     * Prints authentication, discovery, message-passing, application-enforced flag and current key
     * size, e.g. "[1/1/0/false/16]"; the maximum key size is not shown.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[").append(_idVerification).append("/").append(_nonMpSchema).append("/")
                .append(_mpSchema).append("/").append(_appEnforced).append("/").append(_keySize)
                .append("]");
        return sb.toString();
    }
}
