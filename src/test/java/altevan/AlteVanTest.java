package altevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Frame;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;

import javax.swing.JFrame;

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
    final Map<String, byte[]> files = new HashMap<String, byte[]>();
    final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    @BeforeClass
    public static void startJavaFx() {
        new JFXPanel();
        Platform.setImplicitExit(false);
    }

    @Before
    public void setUp() throws IOException {
        savedProperties = (Properties) System.getProperties().clone();
        savedSelector = ProxySelector.getDefault();
        home = Files.createTempDirectory("home");
        jars = home.resolve(".dnetjars");
        System.setProperty("user.home", home.toString());
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        System.setProperties(savedProperties);
        ProxySelector.setDefault(savedSelector);
        for (Frame frame : Frame.getFrames()) {
            frame.dispose();
        }
    }

    static DnetScene scene(JFrame alteVan) throws InterruptedException {
        final DnetScene scene = new DnetScene();
        final CountDownLatch created = new CountDownLatch(1);
        Platform.runLater(new Runnable() {

            @Override
            public void run() {
                scene.createPreloaderScene();
                created.countDown();
            }
        });
        created.await();
        scene.setAlteVan(alteVan);
        return scene;
    }

    static String closedAddress() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return "http://127.0.0.1:" + socket.getLocalPort() + "/";
    }

    /** Serves files on loopback, also as a proxy, and records the paths asked for. */
    String serve() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {

            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                requests.add(path);
                byte[] body = files.get(path);
                if (body == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                }
                exchange.close();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    static <T extends Frame> T frame(Class<T> type) throws InterruptedException {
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
        while (alteVan.scene.abortButton == null) {
            Thread.sleep(10);
        }
        Platform.runLater(new Runnable() {

            @Override
            public void run() {
                alteVan.scene.abortButton.fire();
            }
        });
    }

    @Test
    public void errorWindowWhenTheServerCanNotBeReached() throws Exception {
        System.setProperty("downloadFromMachineUrl", closedAddress());
        JFrame alteVan = new JFrame();
        alteVan.setVisible(true);
        DnetScene scene = scene(alteVan);
        new StartDummy(scene).startIt();
        assertFalse(alteVan.isVisible());
        ExceptionFrame ef = frame(ExceptionFrame.class);
        assertTrue(ef.isVisible());
        assertTrue(ef.getMessage().getText().contains("can not find a way through the network setup"));
        assertTrue(ef.getErrorMessage().getText().contains("ProxyAndDownLoadHelper.saveUrl"));
        ef.dispose();

        Files.write(jars.resolve("Dietist.jar"), new byte[]{1});
        new StartDummy(scene).startIt();
        assertTrue(frame(ExceptionFrame.class).getMessage().getText().contains("the Dietist Net server are down"));
    }

    @Test
    public void startShowsThePreloaderAndBeginsTheDownload() throws Exception {
        System.setProperty("downloadFromMachineUrl", serve());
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
        ServerSocket silent = new ServerSocket(0);
        Process child = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + home, "-DdownloadFromMachineUrl=http://127.0.0.1:" + silent.getLocalPort() + "/",
                "-cp", System.getProperty("java.class.path"), AlteVanTest.class.getName()).inheritIO().start();
        assertTrue(child.waitFor(60, TimeUnit.SECONDS));
        silent.close();
        assertEquals(255, child.exitValue());
        assertFalse(Files.exists(jars.resolve("native.properties")));
        assertFalse(Files.exists(jars.resolve("Dietist.jar")));
        assertFalse(Files.exists(jars.resolve("lib")));
    }
}
