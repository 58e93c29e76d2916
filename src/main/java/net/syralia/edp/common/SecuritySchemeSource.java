package net.syralia.edp.common;

import java.net.URL;

/**
 * Looks up the security a destination requires.
 */
public interface SecuritySchemeSource {

    /**
     * @return the settings for destination, or null to keep the current ones.
     */
    SecuritySchemeSettings getSecuritySchemeSettings(URL destination);
}
