package stub;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Starts the stand-in server of stubs/ in its own JVM, once, on the port that the app's settings
 * name, with user 1001 and password "secret".
 */
public class StubServer {

    public static synchronized void ensureRunning() throws Exception {
        try (Socket probe = new Socket()) {
            probe.connect(new InetSocketAddress("localhost", 5060), 500);
            return;
        } catch (java.io.IOException notYet) {
            // start it below
        }
        final Process server = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Djavax.net.ssl.keyStore=" + System.getProperty("stub.keyStore"), "-Djavax.net.ssl.keyStorePassword=changeit",
                "stubs/stub/SignallingServer.java", "localhost", "5060", "5", "1001:secret").redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
    }
}
