/*
 * Builds the JavaFX progress scene for the download and supplies the paths that the download and
 * start steps use. startDownload hands this object to StartDummy, whose helper calls
 * fireNotification for each chunk it reads. StartDummy later hides the Swing frame stored through
 * setAlteVan. getSaveJarsPath also creates the local jar directory as a side effect.
 */
package altevan;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.BorderPane;
import javafx.scene.text.Font;

import javax.swing.JFrame;

public class DnetScene {

    JFrame alteVan;
    Label overLabel;
    Label underLabel;
    ProgressBar bar;
    Button abortButton;
    int i = 0;

    public Scene createPreloaderScene() {
        bar = new ProgressBar();
        bar.setPrefWidth(350);
        bar.setPrefHeight(30);
        BorderPane root =  new BorderPane();
        BorderPane content = new BorderPane();
        content.setStyle("-fx-background-color: silver; -fx-font-size: 16; -fx-padding: 10;");
        root.setCenter(content);
        overLabel = new Label("Downloading new program files");
        content.setCenter(bar);
        content.setTop(overLabel);
        BorderPane.setAlignment(overLabel, Pos.BOTTOM_CENTER);
        underLabel = new Label(" ");
        content.setBottom(underLabel);
        BorderPane.setAlignment(underLabel, Pos.CENTER);
        overLabel.setFont(new Font(16));
        bar.setProgress(0.0D);
        abortButton = new Button("Abort");
        content.setBottom(abortButton);
        BorderPane.setAlignment(abortButton, Pos.CENTER);
        // Abort removes the downloaded properties file, the main jar and each plain file in lib,
        // then the lib directory, and exits the JVM with status -1.
        abortButton.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent e) {
                File file = new File(getURI(getSaveJarsPath() + "native.properties"));
                file.delete();
                file = new File(getURI(getSaveJarsPath() + "Dietist.jar"));
                file.delete();
                file = new File(getURI(getSaveJarsPath() + "lib"));
                // listFiles returns null when lib does not exist, so the loop is then skipped; the
                // directory delete succeeds only once the directory is empty.
                File[] files = file.listFiles();
                if (files != null){
                    for(int i=0; i<files.length; i++){
                        files[i].delete();
                    }
                }
                file.delete();
                System.exit(-1);
            }
        });
        Scene scene = new Scene(root, 400, 150);
        return scene;
    }

    /**
     * Prefixes "/" and builds a file URI with an empty authority, which quotes characters such as
     * spaces; it returns null if the URI can't be built.
     */
    private URI getURI(String path){
        URI outputURI = null;
        try {
            outputURI = new URI("file", "", "/" + path, null, null);
        } catch (URISyntaxException ex) {
        }
        return outputURI;
    }

    public void startDownload(){
        StartDummy dummy = new StartDummy(this);
        dummy.startIt();
    }

    public void fireNotification(){
        // Each call adds 1/6300 to the bar, so 6300 calls, one per buffer of up to 1024 bytes
        // read, bring it to 1.0.
        bar.setProgress(bar.getProgress()+(1D/6300D));
    }

    public String getExecutionPath(){
        // directory containing this program's code source
        String absolutePath =  URI.create(getClass().getProtectionDomain().getCodeSource().getLocation().toString()).getPath();
        // Keeps the directory part: a jar at /opt/app/run.jar gives /opt/app/, and a classes
        // folder /opt/app/classes/ stays /opt/app/classes/.
        absolutePath = absolutePath.substring(0, absolutePath.lastIndexOf("/"));
        absolutePath = absolutePath + "/";
        return absolutePath;

    }

    public String getSaveJarsPath(){
        String homeDir = System.getProperty("user.home");
        if (!homeDir.endsWith("/")){
            homeDir = homeDir + "/";
        }
        String ret = homeDir + ".dnetjars/";
        // mkdir creates only the last level and its result is ignored; a home of /home/u gives
        // /home/u/.dnetjars/.
        new File(ret).mkdir();
        return ret;
    }

    public void setAlteVan(JFrame alteVan){
        this.alteVan = alteVan;
    }

    public JFrame getAlteVan(){
        return this.alteVan;
    }




}
