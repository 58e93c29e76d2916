package net.syralia.edp.common;

/**
 * Enforces the message passing scheme of the settings.
 */
public class SecurityEnforcerMP extends SecurityEnforcer {

    public SecurityEnforcerMP(SecuritySchemeSettings settings) {
        super(null, null, settings);
    }

    public byte getSchema() {
        return settings.getMessagePassingScheme();
    }
}
