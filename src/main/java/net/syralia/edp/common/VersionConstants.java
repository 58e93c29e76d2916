package net.syralia.edp.common;

/**
 * Constants of the EDP version exchange.
 */
public class VersionConstants {
}
