package net.syralia.edp.server;

/**
 * One condition a connection must meet before its listeners are told it is complete.
 */
public interface ConnectionNotificationFilter {

    boolean satisfied();
}
