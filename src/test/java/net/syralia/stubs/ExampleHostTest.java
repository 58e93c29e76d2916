/*
 * Starts an example host from a temporary settings file named by the syralia.properties system
 * property. It checks that the MT port 46001 and the DC port 46002 accept connections, then that
 * both refuse once the host stops.
 */
package net.syralia.stubs;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;

import org.junit.jupiter.api.Test;

class ExampleHostTest {

    @Test
    void hostListensOnTheMtAndDcPortsFromItsSettingsAndStops() throws Exception {
        File settings = File.createTempFile("host", ".properties");
        settings.deleteOnExit();
        try (FileWriter w = new FileWriter(settings)) {
            w.write("devproto.mt.port=46001\ndevproto.mt.bindIPaddr=127.0.0.1\ndc.port=46002\n"
                + "devproto.mdh.enabled=true\nserver.miniserver.enabled=true\nserver.miniserver.port=46003\n");
        }
        System.setProperty("syralia.properties", settings.getPath());

        ExampleHost host = new ExampleHost();
        host.start();
        connect(46001);
        connect(46002);
        host.stop();
        assertRefused(46001);
        assertRefused(46002);
    }

    /** A closed listening socket may take a moment to leave the kernel. */
    private static void assertRefused(int port) throws Exception {
        // Up to 50 tries, 100 ms apart, about 5 s in all, before the port counts as still open.
        for (int i = 0; i < 50; i++) {
            try {
                connect(port);
            } catch (ConnectException e) {
                return;
            }
            Thread.sleep(100);
        }
        fail("port " + port + " still accepts connections");
    }

    /**
     * Opens and closes at once; a refused port throws ConnectException.
     */
    private static void connect(int port) throws IOException {
        new Socket("127.0.0.1", port).close();
    }
}
