package altevan;

import java.awt.Dimension;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * The launcher's window. It shows the preloader scene of DnetScene and,
 * once that scene exists, starts the CheckThread that downloads and starts Dietist Net.
 */
public class AlteVan extends JFrame {

    DnetScene scene = new DnetScene();
    JFXPanel panel = new JFXPanel();

    public AlteVan() {
        super("Dietist Net");
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        panel.setPreferredSize(new Dimension(400, 150));
        add(panel);
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
        // The scene must be built on the JavaFX thread, which the JFXPanel field has already
        // started. CheckThread starts after setScene, so it never runs without the preloader
        // controls.
        Platform.runLater(new Runnable() {

            @Override
            public void run() {
                panel.setScene(scene.createPreloaderScene());
                new CheckThread(AlteVan.this, scene).start();
            }
        });
    }

    public static void main(String[] args) {
        // Swing windows are created on the event dispatch thread.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                new AlteVan();
            }
        });
    }
}
