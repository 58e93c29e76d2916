package net.syralia.edp.common;

import net.syralia.edp.common.security.SecurityConstants;
import net.syralia.util.log.Log;

/**
 * Central store for the security settings.
 * <p>
 * The types of security available are specified by their
 * constants from <code>SecurityConstants</code>.
 * 
 *
 */
public class SecuritySettings implements SecuritySchemeSettings {

    private static final SecurityConstants SC = new SecurityConstants();

    // Set with default parameters
    private byte idVerification = DefaultSecuritySettings.getInstance().getAuthenticationScheme();
    private byte nonMpSchema = DefaultSecuritySettings.getInstance().getDiscoveryScheme();
    private byte mpSchema = DefaultSecuritySettings.getInstance().getMessagePassingScheme();
    private byte keySizeMax = DefaultSecuritySettings.getInstance().getEncryptionKeySize();
    /**
     * Field initialisers run before the constructor body, so keySizeMax already holds the default
     * maximum when the constructor clamps keySize against it.
     */
    private byte keySize = keySizeMax;
    private boolean appEnforced = DefaultSecuritySettings.getInstance().isApplicationEnforcedMessagePassingSecurity();
    
    public SecuritySettings() {
        this(DefaultSecuritySettings.getInstance().getAuthenticationScheme(),
             DefaultSecuritySettings.getInstance().getDiscoveryScheme(),
             DefaultSecuritySettings.getInstance().getMessagePassingScheme());
    }
    
    /**
     * Sets security parameters given default values.
     * 
     * @param idVerification
     * @param nonMpSchema
     * @param mpSchema
     */
    public SecuritySettings(byte idVerification, byte nonMpSchema, byte mpSchema) {
        // Every short constructor delegates to the five-argument one, so validate() always runs on
        // construction.
        this(idVerification, nonMpSchema, mpSchema, 
                DefaultSecuritySettings.getInstance().isApplicationEnforcedMessagePassingSecurity(),
                DefaultSecuritySettings.getInstance().getEncryptionKeySize());
    }

    /**
     * Sets security parameters given default values.
     * 
     * @param idVerification
     * @param nonMpSchema
     * @param mpSchema
     * @param appEnforced
     */
    public SecuritySettings(byte idVerification, byte nonMpSchema, 
            byte mpSchema, boolean appEnforced) {
        this(idVerification, nonMpSchema, mpSchema, appEnforced,
                DefaultSecuritySettings.getInstance().getEncryptionKeySize());
    }

    /**
     * Sets all security parameters.
     * 
     * @param idVerification
     * @param nonMpSchema
     * @param mpSchema
     * @param appEnforced
     * @param keySize key size, limited to the default maximum key size
     */
    public SecuritySettings(byte idVerification, byte nonMpSchema, 
            byte mpSchema, boolean appEnforced, byte keySize) {
        this.appEnforced = appEnforced;
        this.idVerification = idVerification;
        this.nonMpSchema = nonMpSchema;
        this.mpSchema = mpSchema;
        // Zero, negative or too-large sizes fall back to the maximum. With a maximum of 32: 0, -1
        // and 40 give 32, and 16 stays 16. Since byte is signed, values above 127 arrive negative
        // and also become the maximum.
        if (keySize <= 0 || keySize > this.keySizeMax) {
            this.keySize = this.keySizeMax;
        } else {
            this.keySize = keySize;
        }
        validate();
    }
    
    /**
     * Validates the overall security scheme.
     * <p>
     * Errors in security risk leaving applications unsecure
     * just because problems are not reported.  Consequently,
     * inconsistent settings are logged and rejected with an
     * exception.
     */ 
    protected void validate() {
        // Only an idVerification of 0 is checked. Any non-zero ID verification accepts every pair
        // of coding schemes.
        if (idVerification == 0) {
            if (nonMpSchema == SC.schema_CLEAR &&
                    mpSchema == SC.schema_CLEAR) {
                return; // No security - everything is valid
            }
            String err = "Inconsistent security settings: ID verification is " +
                "\"simple\", but Non-MP coding scheme is \""+nonMpSchema+"\" and "+
                "MP coding scheme is \""+mpSchema+"\".";
            // The full detail goes only to the log; the exception carries a generic message.
            Log.log(this, err, 8, 
                    8708);
            throw new RuntimeException("Inconsistent security settings");
        }
    }
    
    // interface SecuritySchemeSettings
    public byte getAuthenticationScheme() {
        return idVerification;
    }
    
    // interface SecuritySchemeSettings
    public byte getDiscoveryScheme() {
        return nonMpSchema;
    }
    
    // interface SecuritySchemeSettings
    public byte getMessagePassingScheme() {
        return mpSchema;
    }

    // interface SecuritySchemeSettings
    public boolean isApplicationEnforcedMessagePassingSecurity() {
        return appEnforced;
    }

    // interface SecuritySchemeSettings
    public byte getMaxEncryptionKeySize() {
        return keySizeMax;
    }
    
    // interface SecuritySchemeSettings
    public byte getEncryptionKeySize() {
        return keySize;
    }
    
    /**
     * True indicates that the MP scheme is not enforced by the
     * Comms Interface, and it is the application's responsibility
     * to secure it.
     * 
     * @param appEnforced
     */
    public void setApplicationEnforcedMessagePassingSecurity(boolean appEnforced) {
        this.appEnforced = appEnforced;
    }
    
    /**
     * These setters do not re-run validate(), so the constructor's consistency check does not
     * cover later changes.
     */
    public void setIdVerification(byte idVerification) {
        this.idVerification = idVerification;
    }
    
    public void setNonMpSchema(byte nonMpSchema) {
        this.nonMpSchema = nonMpSchema;
    }
    
    public void setMpSchema(byte mpSchema) {
        this.mpSchema = mpSchema;
    }
    
    /**
     * Same clamping rule as the constructor.
     */
    public void setKeySize(byte keySize) {
        if (keySize <= 0 || keySize > this.keySizeMax) {
            this.keySize = this.keySizeMax;
        } else {
            this.keySize = keySize;
        }
        // no validation should be necessary
    }
    
    /**
     * The format is [id/nonMp/mp/appEnforced/keySize], for example "[1/2/3/true/16]".
     */
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        sb.append(idVerification);
        sb.append('/');
        sb.append(nonMpSchema);
        sb.append('/');
        sb.append(mpSchema);
        sb.append('/');
        sb.append(appEnforced);
        sb.append('/');
        sb.append(keySize);
        sb.append(']');
        return sb.toString();
    }
}
