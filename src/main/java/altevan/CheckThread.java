package altevan;

import javax.swing.JFrame;

/**
 * This new thread sleeps for 10 ms. Then it calls the startDownload().
 * 
 */
public class CheckThread extends Thread{

    JFrame applet;
    DnetScene scene;

    CheckThread(JFrame appl, DnetScene ds){
        this.applet = appl;
        this.scene = ds;
        scene.setAlteVan(applet);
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
