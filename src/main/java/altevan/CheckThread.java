/*
 * Waits 10 ms on its own thread, sleeping again if interrupted, then runs the scene's download and
 * start sequence; the constructor first hands the frame to the scene.
 */
package altevan;

import javax.swing.JFrame;

/**
 * This new thread sleeps for 10 ms. Then it calls the startDownload().
 * 
 */
public class CheckThread extends Thread{

    JFrame alteVan;
    DnetScene scene;

    CheckThread(JFrame alteVan, DnetScene ds){
        this.alteVan = alteVan;
        this.scene = ds;
        scene.setAlteVan(alteVan);
    }

    public void run () {
        boolean b = true;
        while(b){
            try {
                sleep(10);
                b = false;
            } catch (InterruptedException ex) {
            }
        }
        scene.startDownload();
    }
}
