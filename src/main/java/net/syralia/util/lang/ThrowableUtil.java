/*
 * Renders an exception's full stack trace, causes included, into one string for logging.
 */
package net.syralia.util.lang;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Static helpers for exceptions.
 */
public class ThrowableUtil {

    public static String getStackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
