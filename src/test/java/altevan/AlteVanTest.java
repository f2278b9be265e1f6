package altevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.IOException;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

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

    static ExceptionFrame exceptionFrame() throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            for (Frame frame : Frame.getFrames()) {
                if (frame instanceof ExceptionFrame && frame.isVisible()) {
                    return (ExceptionFrame) frame;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no error window");
    }

    @Test
    public void errorWindowWhenTheServerCanNotBeReached() throws Exception {
        System.setProperty("downloadFromMachineUrl", closedAddress());
        JFrame alteVan = new JFrame();
        alteVan.setVisible(true);
        DnetScene scene = scene(alteVan);
        new StartDummy(scene).startIt();
        assertFalse(alteVan.isVisible());
        ExceptionFrame ef = exceptionFrame();
        assertTrue(ef.getMessage().getText().contains("can not find a way through the network setup"));
        assertTrue(ef.getErrorMessage().getText().contains("ProxyAndDownLoadHelper.saveUrl"));
        ef.dispose();

        Files.write(jars.resolve("Dietist.jar"), new byte[]{1});
        new StartDummy(scene).startIt();
        assertTrue(exceptionFrame().getMessage().getText().contains("the Dietist Net server are down"));
    }
}
