/*
 * Runs the download and then launches the downloaded program, reporting only download failures to
 * the user. startIt calls ProxyAndDownLoadHelper through downLoadProgramFiles. If that throws
 * MyException, it hides the progress frame and fills an ExceptionFrame with the stack trace and a
 * help text; otherwise it hides the frame and calls startProgram. startProgram sets a system
 * property from a file beside this code, loads the main class from the cached main jar in its own
 * class loader and runs its main method on the Swing event thread.
 */
package altevan;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.SwingUtilities;

public class StartDummy {

    /**
     * Set from a download failure in startIt and read only there to build the stack trace text.
     */
    MyException proxyException = null;
    /**
     * Holds a start failure; startIt stores it but shows nothing to the user.
     */
    MyException startException = null;
    DnetScene scene;
    String savePath = "";
    String typePath = "";

    StartDummy(DnetScene sc) {
        scene = sc;
        savePath = scene.getSaveJarsPath();
        // typePath points at the launcher's own directory, savePath at the local jar cache.
        typePath = scene.getExecutionPath();
    }

    private URI getURI(String path) {
        URI outputURI = null;
        try {
            outputURI = new URI("file", "", "/" + path, null, null);
        } catch (URISyntaxException ex) {
        }
        return outputURI;
    }

    public void startIt(){

        boolean go = true;
        try {
            downLoadProgramFiles();
        } catch (MyException ex) {
            proxyException = ex;
            go = false;
            scene.getAlteVan().setVisible(false);
            ExceptionFrame ef = new ExceptionFrame();
            ef.setVisible(true);
            ef.getjLabel1().setForeground(Color.red);
            ef.getjLabel2().setForeground(Color.blue);
            String st = "";
            // Each stack frame becomes one line of the error text shown in the frame.
            StackTraceElement[] elems = proxyException.getStackTrace();
            for (int i = 0; i < elems.length; i++) {
                StackTraceElement elem = elems[i];
                st += elem.toString() + "\n";
            }
            ef.getErrorMessage().setText(st);
            File file = new File(getURI(savePath + "Dietist.jar"));
            String lf = System.getProperty("line.separator");
            // The help text depends on whether the main jar was already cached: if it was, the
            // text points to the server; if not, to the network setup.
            if (file.exists()){
                String text = "Dietist Net can not connect to the server." + lf +
                "Check if you can reach web pages whith your browser (Internet Explorer, Safari, Chrome, Firefox etc)." + lf+ lf +
                "If you can reach webpages whith your browser then the Dietist Net server are down. " +
                "Please try to start the program later and check http://www.vendor.example for status messages." + lf + lf +
                "If You have any questions, please give me a call or drop me an email!" + lf +
                "Mail: support@vendor.example" + lf + "Phone: +46(0)700 000 000" + lf +
                "Regards," + lf + "Anders Holm";
                ef.getMessage().setText(text);
                ef.getMessage().setEditable(false);
            }else{
                String text = "Dietist Net can not connect to the server." + lf +
                "Check if you can reach web pages whith your browser (Internet Explorer, Safari, Chrome, Firefox etc)." + lf+ lf +
                "If you can reach webpages whith your browser then you have to start Dietist Net " +
                "in an alternative way. This is because the program can not find a way through the network setup. " +
                "You can read about this problem on Example Nutrition's web page at http://www.vendor.example." + lf +  lf +
                "If You have any questions, please give me a call or drop me an email!" + lf +
                "Mail: support@vendor.example" + lf + "Phone: +46(0)700 000 000" + lf +
                "Regards," + lf + "Anders Holm";
                ef.getMessage().setText(text);
                ef.getMessage().setEditable(false);
            }
        }

        if (go) {
            // The progress frame is hidden before the program starts, whether or not the start
            // succeeds.
            scene.getAlteVan().setVisible(false);
            try {
                startProgram();
            } catch (Exception ex) {
                MyException mex = new MyException();
                mex.setStackTrace(ex.getStackTrace());
                startException = mex;                
            }
        }
    }

    private void startProgram() throws MyException{
        // Read dietistType.properties and set its first entry as a system property
        Properties prop;
        prop = new Properties();
        try {
            // Only one entry is used. Properties is a hash table, so with several keys the chosen
            // one does not follow file order. An empty file makes nextElement throw
            // NoSuchElementException, which startIt catches as a start failure.
            prop.load(new FileInputStream(new File(getURI(typePath + "dietistType.properties"))));
            Enumeration e = prop.keys();
            String key = (String)e.nextElement();
            String value = prop.getProperty(key);
            System.setProperty(key, value);
            System.out.println(key + " " + value);
        }catch (FileNotFoundException ex) {
            System.out.println("ASDFDSFAFASDFASDFASDF");
        }catch (IOException ex) {
            System.out.println("ASDFDSF************AFASDFASDFASDF");
        }

        final Class<?> claxx;
        final Method main;
        try {
            File f = new File(getURI(savePath + "Dietist.jar"));
            // A null parent leaves only the bootstrap classes in view, so the loaded program does
            // not see this launcher's classes or its libraries.
            ClassLoader cl = new URLClassLoader(new URL[]{f.toURI().toURL()}, null);
            claxx = cl.loadClass("dietist.Dietist");
            main = claxx.getMethod("main", String[].class);
        } catch (Exception ex) {
            MyException mex = new MyException();
            mex.setStackTrace(ex.getStackTrace());
            throw mex;
        }

        // main runs later on the Swing event thread with two fixed arguments. Because main is
        // static, the claxx receiver is ignored, and anything main throws is discarded.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                try {
                    main.invoke(claxx, new Object[]{new String[]{"Param1", "Param2"}});
                } catch (Throwable ignore) {}
            }
        });
    }

    private void downLoadProgramFiles() throws MyException{
        ProxyAndDownLoadHelper ph = new ProxyAndDownLoadHelper(scene);
        ph.downLoadDietistNetJars();
    }

}
