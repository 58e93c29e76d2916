package net.syralia.edp.common;

/**
 * Enforces the discovery scheme of the settings on every facility but message passing.
 */
public class SecurityEnforcerNonMP extends SecurityEnforcer {

    public SecurityEnforcerNonMP(SecuritySchemeSettings settings) {
        super(null, null, settings);
    }

    public byte getSchema() {
        return settings.getDiscoveryScheme();
    }
}
