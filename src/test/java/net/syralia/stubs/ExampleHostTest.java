package net.syralia.stubs;

import static org.junit.jupiter.api.Assertions.assertThrows;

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
        assertThrows(ConnectException.class, () -> connect(46001));
        assertThrows(ConnectException.class, () -> connect(46002));
    }

    private static void connect(int port) throws IOException {
        new Socket("127.0.0.1", port).close();
    }
}
