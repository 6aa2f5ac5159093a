/*
 * Tests the tunnel client: the VERSION accessor and SALT constant, Config's value equality and
 * text form, a round trip of lines through a native server and an echo socket, and the result code
 * for a bad cipher. Each test writes its JSON settings to the file named by CLIENT_CONFIG before
 * calling Client.run. Blocking work runs on daemon threads, so a stuck accept or copy cannot keep
 * the JVM alive.
 */
package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

public class ClientTest {
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    @Test
    public void versionCanBeChangedAndSaltIsFixed() {
        String built = Client.getVERSION();
        assertFalse(built.isEmpty());
        Client.setVERSION("2.0-test");
        assertEquals("2.0-test", Client.getVERSION());
        // VERSION is static, so the built value is put back here; otherwise later tests would see
        // the test string.
        Client.setVERSION(built);
        assertEquals("kcp-go", Client.SALT);
    }

    @Test
    public void configHoldsComparesHashesAndPrintsItsFields() {
        Config a = new Config();
        Config b = new Config();
        for (Config c : new Config[] {a, b}) {
            c.setRemoteAddr("127.0.0.1:4000");
            c.setMTU(1400);
            c.setTCP(true);
        }
        assertEquals("127.0.0.1:4000", a.getRemoteAddr());
        assertEquals(1400, a.getMTU());
        assertTrue(a.getTCP());
        assertEquals("", a.getKey());
        // Two configs with the same field values must be equal and share a hash code; changing one
        // field (MTU 1400 against 1200 below) must break equality.
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        String text = a.toString();
        assertTrue(text, text.startsWith("Config{LocalAddr:,RemoteAddr:127.0.0.1:4000,"));
        assertTrue(text, text.contains(",MTU:1400,") && text.endsWith(",TCP:true,}"));
        b.setMTU(1200);
        assertNotEquals(a, b);
    }

    @Test
    public void runCarriesLinesThroughTheTunnel() throws Exception {
        int remotePort;
        // A UDP socket bound to port 0 and closed gives a port that was free when probed; it
        // becomes the RemoteAddr port.
        try (DatagramSocket probe = new DatagramSocket(0, LOOPBACK)) {
            remotePort = probe.getLocalPort();
        }
        int localPort = freeTcpPort();
        writeSettings("{\"RemoteAddr\":\"127.0.0.1:" + remotePort + "\",\"Key\":\"test key\"}");
        ServerSocket echo = new ServerSocket(0, 50, LOOPBACK);
        daemon(() -> {
            while (true) {
                Socket s = echo.accept();
                // Each connection copies its input back to its output until the peer closes, so
                // every line sent returns unchanged.
                daemon(() -> s.getInputStream().transferTo(s.getOutputStream()));
            }
        });
        Process server = new ProcessBuilder("target/native/server", "127.0.0.1:" + echo.getLocalPort())
                .inheritIO().start();
        // run keeps serving here, so it goes on a daemon thread, and connect retries until its
        // listener is up.
        daemon(() -> Client.run(localPort, "debug", "127.0.0.1", false));
        try {
            for (String line : new String[] {"first line", "second line"}) {
                try (Socket s = connect(localPort)) {
                    new PrintWriter(s.getOutputStream(), true).println(line);
                    // Without the 20-second read timeout, a lost line would block readLine forever
                    // instead of failing the test.
                    s.setSoTimeout(20000);
                    assertEquals(line, new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
                }
            }
        } finally {
            server.destroy();
            // Closing the echo socket makes accept throw, which quietly ends the accept loop
            // inside daemon.
            echo.close();
        }
    }

    @Test
    public void runReturnsOneForAnUnknownCrypt() throws Exception {
        writeSettings("{\"RemoteAddr\":\"127.0.0.1:4000\",\"Crypt\":\"rot13\"}");
        // An unrecognised Crypt value makes run return 1 instead of serving.
        assertEquals(1, Client.run(freeTcpPort(), "info", "127.0.0.1", false));
    }

    private interface Job {
        void run() throws Exception;
    }

    private static void daemon(Job job) {
        Thread t = new Thread(() -> {
            try {
                job.run();
            } catch (Exception e) {
                // the socket closed: the job is over
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private static void writeSettings(String json) throws IOException {
        Files.writeString(Path.of(System.getenv("CLIENT_CONFIG")), json);
    }

    private static int freeTcpPort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, LOOPBACK)) {
            return s.getLocalPort();
        }
    }

    private static Socket connect(int port) throws Exception {
        for (int i = 0; ; i++) {
            try {
                return new Socket(LOOPBACK, port);
            } catch (IOException e) {
                // Attempts run for i from 0 to 100, with 100 ms sleeps between them, so the last
                // failure is rethrown after about ten seconds.
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }
}
