package net.syralia.edp.common.en;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Arrays;

/**
 * The URL stream handler of the "en" scheme, in which device destinations are written, such as
 * en://host/path. It lets new URL(String) accept these destinations; they cannot be opened.
 */
public class Handler extends URLStreamHandler
{
    private static final String PKGS_PROP = "java.protocol.handler.pkgs";
    /** The JDK looks for the handler of scheme "en" as class PKG_PREFIX + ".en.Handler". */
    private static final String PKG_PREFIX = "net.syralia.edp.common";

    /**
     * Adds this package prefix to the '|'-separated list of handler packages the JDK searches;
     * when it is already there, nothing changes.
     */
    public static void install()
    {
        // The DirectConnect plug-in's handler edits the same property under the same lock.
        synchronized (System.getProperties())
        {
            String pkgs = System.getProperty(PKGS_PROP);
            if (pkgs == null || pkgs.length() == 0)
                System.setProperty(PKGS_PROP, PKG_PREFIX);
            else if (!Arrays.asList(pkgs.split("\\|")).contains(PKG_PREFIX))
                System.setProperty(PKGS_PROP, pkgs + "|" + PKG_PREFIX);
        }
    }

    protected URLConnection openConnection(URL u) throws IOException
    {
        throw new IOException(u + " names a device destination and cannot be opened.");
    }
}
