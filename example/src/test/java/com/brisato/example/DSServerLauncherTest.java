/*
 * Starts the launcher against temporary copies of the sample configuration and talks to its echo
 * and control servers over sockets. configure rewrites the file named by jdf.config, so each test
 * reconfigures before it builds a launcher or runs a watchdog pass. send retries until a server
 * listens, and watchdogPass gives a watchdog about a second to act. The tests cover serving and
 * stopping through the control protocol, configurations that start nothing, and the watchdog
 * replacing servers that died on busy ports.
 */
package com.brisato.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.brisato.server.DSServerLauncher;
import com.brisato.server.DSServerLauncherStore;
import com.brisato.server.DSSocketServer;
import com.brisato.server.watchdog.DSWatchDog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import org.junit.Test;

public class DSServerLauncherTest {

    /**
     * The sample configuration with its ports moved to free ones and the given changes.
     */
    static Properties configure(String... changes) throws IOException {
        Properties conf = new Properties();
        conf.load(new FileInputStream("../conf/jdf.properties"));
        // Each call gives the echo and control servers two new free ports.
        conf.setProperty("echo.port", "" + freePort());
        conf.setProperty("control_server.port", "" + freePort());
        // Changes come in key, value pairs applied after the port moves, so they can set the ports
        // back; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < changes.length; i += 2)
            conf.setProperty(changes[i], changes[i + 1]);
        File file = File.createTempFile("jdf", ".properties");
        file.deleteOnExit();
        conf.store(new FileOutputStream(file), null);
        // Points jdf.config at the new file, replacing whatever earlier calls set.
        System.setProperty("jdf.config", file.getPath());
        return conf;
    }

    static int freePort() throws IOException {
        // Binding port 0 gets a free port from the system; the number stays readable after close,
        // and the port is left free for a server to take.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return socket.getLocalPort();
    }

    /**
     * Sends the lines and reads the whole reply, waiting for the server to listen.
     */
    static String send(String port, String lines) throws Exception {
        // Makes up to 51 connection attempts 100 ms apart, about 5 s, then rethrows the last
        // ConnectException; other errors pass straight through.
        for (int i = 0;; i++) {
            try (Socket socket = new Socket("localhost", Integer.parseInt(port))) {
                socket.getOutputStream().write(lines.getBytes());
                // Closing the output side ends the server's input, so an echo worker's readLine
                // loop stops and the reply can be read to its end.
                socket.shutdownOutput();
                return new String(socket.getInputStream().readAllBytes());
            } catch (ConnectException e) {
                if (i == 50)
                    throw e;
                Thread.sleep(100);
            }
        }
    }

    static void watchdogPass(DSServerLauncher launcher) throws InterruptedException {
        Thread watchDog = new Thread(new DSWatchDog(launcher));
        // As a daemon, the watchdog thread never keeps the JVM running; the one-second sleep gives
        // it time for a pass.
        watchDog.setDaemon(true);
        watchDog.start();
        Thread.sleep(1000);
    }

    @Test
    public void launcherServesEchoAndControlServer() throws Exception {
        Properties conf = configure();
        DSServerLauncher.main(new String[0]);
        // main leaves its launcher in the store's singleton.
        DSServerLauncher launcher = DSServerLauncherStore.getInstance().getDSServerLauncher();
        String control = conf.getProperty("control_server.port");

        assertEquals("hello\r\n", send(conf.getProperty("echo.port"), "hello\n"));
        // A control connection sends the password line first, then one command; changeit is the
        // sample configuration's password.
        assertTrue(send(control, "changeit\nstatus\n").startsWith("echo running\r\n"));
        assertEquals("ERROR wrong password\r\n", send(control, "wrong\nstop echo\n"));
        assertTrue(send(control, "changeit\nstop nothing\n").startsWith("ERROR"));
        assertEquals("OK\r\n", send(control, "changeit\nstop echo\n"));

        // The echo server is a thread; join waits up to 5 s for it to end after the stop command.
        DSSocketServer echo = (DSSocketServer) launcher.getServerMap().get("echo");
        echo.join(5000);
        watchdogPass(launcher);
        // A server stopped by command is neither replaced nor restarted by the watchdog, and its
        // port then refuses connections.
        assertSame(echo, launcher.getServerMap().get("echo"));
        assertFalse(echo.isRun());
        String status = send(control, "changeit\nstatus\n");
        assertTrue(status.startsWith("echo stopped\r\n"));
        assertTrue(status.contains("current clients number =0\r\n"));
        assertThrows(ConnectException.class, () -> new Socket("localhost", Integer.parseInt(conf.getProperty("echo.port"))));
    }

    @Test
    public void launchErrorsStartNothing() throws Exception {
        // With server.count set to 0 the map stays null, an unknown server class leaves it empty,
        // and an empty control password starts neither the servers nor the control server.
        configure("server.count", "0");
        assertNull(new DSServerLauncher().getServerMap());

        configure("echo.serversocket.class", "com.brisato.server.NoSuchServer");
        assertTrue(new DSServerLauncher().getServerMap().isEmpty());

        configure("control_server.connectionPassword", "");
        DSServerLauncher launcher = new DSServerLauncher();
        assertNull(launcher.getServerMap());
        assertNull(launcher.getControlServer());
    }

    @Test
    public void watchdogReplacesDeadServers() throws Exception {
        // Holding both ports makes the servers fail to bind, so they die right after start.
        ServerSocket taken = new ServerSocket(0);
        ServerSocket controlTaken = new ServerSocket(0);
        Properties conf = configure("echo.port", "" + taken.getLocalPort(), "control_server.port", "" + controlTaken.getLocalPort());
        DSServerLauncher launcher = new DSServerLauncher();
        Thread.sleep(1000); // the launcher's own watchdog makes its first pass
        DSSocketServer dead = (DSSocketServer) launcher.getServerMap().get("echo");
        DSSocketServer deadControl = (DSSocketServer) launcher.getControlServer();
        dead.join(5000);
        deadControl.join(5000);
        assertFalse(dead.isRun());
        assertFalse(deadControl.isRun());
        // Once both threads have ended, closing the held sockets frees the ports for the
        // replacements.
        taken.close();
        controlTaken.close();

        // Keeps the freed ports, since configure would otherwise move both servers to fresh ones.
        String[] ports = {"echo.port", conf.getProperty("echo.port"), "control_server.port", conf.getProperty("control_server.port")};
        // With an unknown class the echo replacement fails, so the dead server stays in the map
        // for the next pass.
        configure(ports[0], ports[1], ports[2], ports[3], "echo.serversocket.class", "com.brisato.server.NoSuchServer");
        watchdogPass(launcher);
        assertSame(dead, launcher.getServerMap().get("echo")); // kept for the next pass
        // Passing the array as the varargs restores the same ports with the sample's class.
        configure(ports);

        watchdogPass(launcher);
        // Both dead servers are now replaced on their old ports, and the new ones answer.
        assertNotSame(dead, launcher.getServerMap().get("echo"));
        assertEquals("again\r\n", send(conf.getProperty("echo.port"), "again\n"));
        DSSocketServer control = (DSSocketServer) launcher.getControlServer();
        assertNotSame(deadControl, control);
        assertEquals("ERROR wrong password\r\n", send(conf.getProperty("control_server.port"), "wrong\n"));
        assertTrue(control.isRun());

        // A further pass leaves the running control server in place.
        watchdogPass(launcher);
        assertSame(control, launcher.getControlServer());
    }
}
