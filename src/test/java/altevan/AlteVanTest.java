/*
 * Drives the launcher end to end against an HttpServer on loopback that answers from the files
 * map, with user.home moved to a temporary folder so downloads land in home/.dnetjars. Each test
 * first saves the system properties and the default ProxySelector; afterwards the server is
 * stopped, both are restored and every open frame is disposed. The JavaFX toolkit is started once
 * for the whole class. The Abort test runs main in a child JVM, because aborting ends the whole
 * process, as the expected exit value of 255 shows.
 */
package altevan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class AlteVanTest {

    Properties savedProperties;
    ProxySelector savedSelector;
    Path home;
    Path jars;
    HttpServer server;
    /**
     * Maps a request path to the bytes served for it; any path not in the map gets a 404.
     */
    final Map<String, byte[]> files = new HashMap<String, byte[]>();
    /**
     * Synchronized because the server's handler threads add to it while the test thread reads it.
     */
    final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    @BeforeClass
    public static void startJavaFx() {
        // Creating a JFXPanel starts the JavaFX toolkit; turning off implicit exit keeps it
        // running after a test's windows close, so later tests can still use Platform.runLater.
        new JFXPanel();
        Platform.setImplicitExit(false);
    }

    @Before
    public void setUp() throws IOException {
        // A cloned snapshot, because setProperty changes the live object that tearDown would
        // otherwise hand back unchanged.
        savedProperties = (Properties) System.getProperties().clone();
        savedSelector = ProxySelector.getDefault();
        // a home folder named as on Windows, backslash and all
        home = Files.createDirectories(Files.createTempDirectory("home").resolve("Users\\Anna"));
        jars = home.resolve(".dnetjars");
        // Redirects the launcher's folder under this test's temporary home.
        System.setProperty("user.home", home.toString());
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        System.setProperties(savedProperties);
        ProxySelector.setDefault(savedSelector);
        // Disposing makes frames undisplayable, which is what frame() skips, so a window left by
        // one test is never found by the next.
        for (Frame frame : Frame.getFrames()) {
            frame.dispose();
        }
    }

    static DnetScene scene(JFrame alteVan) {
        DnetScene scene = new DnetScene();
        // Builds the scene's controls first, so the tests can read bar and overLabel; alteVan may
        // be null when only downloading is tested.
        scene.createPreloaderScene();
        scene.setAlteVan(alteVan);
        return scene;
    }

    /**
     * Binds a free ephemeral port and closes it again, leaving a port where connections are
     * refused.
     */
    static int closedPort() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return socket.getLocalPort();
    }

    static String address(int port) {
        return "http://127.0.0.1:" + port + "/";
    }

    /** Serves files on loopback, also as a proxy, and records the paths asked for. */
    String serve() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {

            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Only the path is looked up, so a request sent to this server as a proxy, with an
                // absolute URI, is served the same file.
                String path = exchange.getRequestURI().getPath();
                requests.add(path);
                byte[] body = files.get(path);
                if (body == null) {
                    // A length of -1 sends the status with no body.
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                }
                exchange.close();
            }
        });
        server.start();
        return address(server.getAddress().getPort());
    }

    /** Puts Dietist.jar (holding the test's dietist.Dietist), lib/extra.jar and a native.properties of that date on the server. */
    void publish(int date) throws Exception {
        ByteArrayOutputStream dietist = new ByteArrayOutputStream();
        JarOutputStream jar = new JarOutputStream(dietist);
        jar.putNextEntry(new JarEntry("dietist/Dietist.class"));
        jar.write(getClass().getResourceAsStream("/dietist/Dietist.class").readAllBytes());
        jar.close();
        files.put("/dist/Dietist.jar", dietist.toByteArray());
        // Dietist.jar sits in /dist/ and extra.jar in /dist/lib/; assertDownloaded expects them as
        // Dietist.jar and lib/extra.jar under .dnetjars.
        files.put("/dist/lib/extra.jar", new byte[]{1, 2, 3});
        // Each file's SHA-1 is listed under its bare file name, next to the date.
        files.put("/dist/lib/native.properties", ("date=" + date + "\nDietist.jar=" + sha1("/dist/Dietist.jar")
                + "\nextra.jar=" + sha1("/dist/lib/extra.jar") + "\n").getBytes());
    }

    String sha1(String path) throws Exception {
        // HexFormat.of() writes lowercase hex, so the listed digests are lowercase.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA1").digest(files.get(path)));
    }

    void assertDownloaded(String path, String file) throws IOException {
        assertArrayEquals(files.get(path), Files.readAllBytes(jars.resolve(file)));
    }

    static <T extends Frame> T frame(Class<T> type) throws InterruptedException {
        // Polls up to 600 times, 50 ms apart, about 30 seconds, before failing.
        for (int i = 0; i < 600; i++) {
            for (Frame frame : Frame.getFrames()) {
                if (type.isInstance(frame) && frame.isDisplayable()) {
                    return type.cast(frame);
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getSimpleName() + " window");
    }

    /** Run in a child JVM by the Abort test: starts AlteVan and fires its Abort button. */
    public static void main(String[] args) throws Exception {
        AlteVan.main(args);
        final AlteVan alteVan = frame(AlteVan.class);
        // The field is filled when the scene is built on the JavaFX thread, so this waits until
        // the button exists.
        while (alteVan.scene.abortButton == null) {
            Thread.sleep(10);
        }
        // The button is fired on the JavaFX thread, where its controls must be used.
        Platform.runLater(new Runnable() {

            @Override
            public void run() {
                alteVan.scene.abortButton.fire();
            }
        });
    }

    @Test
    public void errorWindowWhenTheServerCanNotBeReached() throws Exception {
        System.setProperty("downloadFromMachineUrl", address(closedPort()));
        // A plain frame takes the launcher window's place; it must be hidden by the time startIt
        // returns.
        JFrame alteVan = new JFrame();
        alteVan.setVisible(true);
        DnetScene scene = scene(alteVan);
        new StartDummy(scene).startIt();
        assertFalse(alteVan.isVisible());
        ExceptionFrame ef = frame(ExceptionFrame.class);
        assertTrue(ef.isVisible());
        // With nothing in .dnetjars yet, the error text blames the network setup.
        assertTrue(ef.getMessage().getText().contains("can not find a way through the network setup"));
        assertTrue(ef.getErrorMessage().getText().contains("ProxyAndDownLoadHelper.saveUrl"));
        ef.dispose();

        // One byte is enough for an earlier Dietist.jar to look present, which switches the text
        // to the servers being down.
        Files.write(jars.resolve("Dietist.jar"), new byte[]{1});
        new StartDummy(scene).startIt();
        assertTrue(frame(ExceptionFrame.class).getMessage().getText().contains("the Dietist Net server are down"));
    }

    @Test
    public void startShowsThePreloaderAndBeginsTheDownload() throws Exception {
        System.setProperty("downloadFromMachineUrl", serve());
        // Nothing is published, so native.properties gets a 404 and the error window appears;
        // waiting for it ensures the download attempt has ended before the checks.
        AlteVan.main(new String[0]);
        frame(ExceptionFrame.class);
        AlteVan alteVan = frame(AlteVan.class);
        assertSame(alteVan, alteVan.scene.getAlteVan());
        assertEquals("Downloading new program files", alteVan.scene.overLabel.getText());
        assertEquals("/dist/lib/native.properties", requests.get(0));
    }

    @Test
    public void abortDeletesTheDownloadedFilesAndEndsTheProgram() throws Exception {
        Files.createDirectories(jars.resolve("lib"));
        for (String name : new String[]{"native.properties", "Dietist.jar", "lib/a.jar"}) {
            Files.write(jars.resolve(name), new byte[]{1});
        }
        // Accepts connections into its backlog but never answers, so the child's download hangs
        // until Abort is fired.
        ServerSocket silent = new ServerSocket(0);
        Process child = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + home, "-DdownloadFromMachineUrl=" + address(silent.getLocalPort()),
                "-cp", System.getProperty("java.class.path"), AlteVanTest.class.getName()).inheritIO().start();
        // False here would mean the child never ended.
        assertTrue(child.waitFor(60, TimeUnit.SECONDS));
        silent.close();
        assertEquals(255, child.exitValue());
        assertFalse(Files.exists(jars.resolve("native.properties")));
        assertFalse(Files.exists(jars.resolve("Dietist.jar")));
        assertFalse(Files.exists(jars.resolve("lib")));
    }

    @Test
    public void downloadsWhatIsNewMissingOrChanged() throws Exception {
        System.setProperty("downloadFromMachineUrl", serve());
        // Trace: the first run fetches all three files, the second with date 1 unchanged fetches
        // only native.properties, a changed extra.jar no longer matches its digest and is fetched
        // again, and date 2 fetches Dietist.jar again though its bytes are the same.
        publish(1);
        DnetScene scene = scene(null);
        new ProxyAndDownLoadHelper(scene).downLoadDietistNetJars();
        assertDownloaded("/dist/lib/native.properties", "native.properties");
        assertDownloaded("/dist/Dietist.jar", "Dietist.jar");
        assertDownloaded("/dist/lib/extra.jar", "lib/extra.jar");
        assertTrue(scene.bar.getProgress() > 0);

        requests.clear();
        new ProxyAndDownLoadHelper(scene).downLoadDietistNetJars();
        assertEquals(Arrays.asList("/dist/lib/native.properties"), requests);

        Files.write(jars.resolve("lib/extra.jar"), new byte[]{9});
        new ProxyAndDownLoadHelper(scene).downLoadDietistNetJars();
        assertDownloaded("/dist/lib/extra.jar", "lib/extra.jar");

        publish(2);
        requests.clear();
        new ProxyAndDownLoadHelper(scene).downLoadDietistNetJars();
        assertTrue(requests.contains("/dist/Dietist.jar"));
    }

    @Test
    public void retriesThroughTheSystemProxyWhenTheNetworkFails() throws Exception {
        // The server here acts as the proxy; the direct address below refuses connections, so only
        // the proxy route can succeed.
        serve();
        publish(1);
        String proxyPort = String.valueOf(server.getAddress().getPort());
        System.setProperty("downloadFromMachineUrl", address(closedPort()));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", proxyPort);
        ProxyAndDownLoadHelper helper = new ProxyAndDownLoadHelper(scene(null));
        helper.downLoadDietistNetJars();
        assertDownloaded("/dist/Dietist.jar", "Dietist.jar");
        assertTrue(helper.printDefaultProxy(), helper.printDefaultProxy().endsWith(":" + proxyPort));

        // With the default selector restored and the proxy port closed, neither route answers and
        // the download must end in MyException.
        ProxySelector.setDefault(savedSelector);
        System.setProperty("http.proxyPort", String.valueOf(closedPort()));
        try {
            new ProxyAndDownLoadHelper(scene(null)).downLoadDietistNetJars();
            fail("no proxy answers, yet the download went through");
        } catch (MyException expected) {
        }
    }

    @Test
    public void launchesTheDownloadedProgram() throws Exception {
        System.setProperty("downloadFromMachineUrl", serve());
        publish(1);
        new StartDummy(scene(new JFrame())).startIt();
        // An empty task run and waited for on the event thread lets every task queued there before
        // it run first, including the program's start.
        SwingUtilities.invokeAndWait(new Runnable() {

            @Override
            public void run() {
            }
        });
        // Dietist records its arguments joined by spaces and then the dietistType property.
        assertEquals("Param1 Param2 net", System.getProperty("dietistStarted"));

        // The date changes, and the digest listed for Dietist.jar is one no downloaded file has,
        // so starting fails with the error window.
        files.put("/dist/lib/native.properties", "date=2\nDietist.jar=0\n".getBytes());
        new StartDummy(scene(new JFrame())).startIt();
        assertTrue(frame(ExceptionFrame.class).isVisible());
    }
}
