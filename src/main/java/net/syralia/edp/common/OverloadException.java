package net.syralia.edp.common;

/**
 * The peer said it is overloaded and will take no connection now.
 */
public class OverloadException extends RuntimeException {

    public OverloadException(String message) {
        super(message);
    }
}
