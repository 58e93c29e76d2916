package net.syralia.edp.server;

/**
 * Hears the outcome of the version exchange.
 */
public interface VersionListener {

    void versionDone(int version);

    void versionFailure();
}
