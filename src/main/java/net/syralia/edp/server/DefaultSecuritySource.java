package net.syralia.edp.server;

import java.net.URL;

import net.syralia.edp.common.SecuritySchemeSettings;
import net.syralia.edp.common.SecuritySchemeSource;

/**
 * Default implementation of a security scheme resolving
 * object.  This implementation always returns <code>null</code>,
 * so the default security settings are left unchanged.
 */
public class DefaultSecuritySource implements SecuritySchemeSource
{
    /**
     * Returns the security scheme specification of the given
     * destination URL.
     *
     * @param destination the destination URL
     * @return always <code>null</code>
     */
    public SecuritySchemeSettings getSecuritySchemeSettings(URL destination)
    {
        // Returning null means no scheme settings are found, so DeviceProtocol leaves its
        // SecuritySettings exactly as constructed.
        return null;
    }
}
