/*
 * Keeps the local jar cache in step with the download server. downLoadDietistNetJars fetches
 * native.properties and compares its date with the cached copy. When needed it downloads each
 * listed jar and checks the jar's SHA-1 sum against the value in the list. If the first attempt
 * fails with an IOException, it installs a proxy selector found by ProxySearch and repeats the
 * whole attempt. saveUrl does every transfer and reports each read to the scene.
 */
package altevan;

import com.github.markusbernhardt.proxy.ProxySearch;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class ProxyAndDownLoadHelper {

    DnetScene scene;
    String savePath = "";
    /**
     * Base URL for all downloads, which the downloadFromMachineUrl system property can override;
     * paths such as dist/ are appended directly, so the value must end with "/".
     */
    String downloadFromMachineUrl = System.getProperty("downloadFromMachineUrl", "http://www.download.example/");

    ProxyAndDownLoadHelper(DnetScene sc){
        scene = sc;
        savePath =  scene.getSaveJarsPath();
    }
    
    private URI getURI(String path){
        URI outputURI = null;
        try {
            outputURI = new URI("file", "", "/" + path, null, null);
        } catch (URISyntaxException ex) {
        }
        return outputURI;
    }

    public void fixProxy(){
        // Adds operating system, Java property and browser strategies in that order; the selector
        // found becomes the JVM-wide default for later URL connections.
        ProxySearch proxySearch = new ProxySearch();
        proxySearch.addStrategy(ProxySearch.Strategy.OS_DEFAULT);
        proxySearch.addStrategy(ProxySearch.Strategy.JAVA);
        proxySearch.addStrategy(ProxySearch.Strategy.BROWSER);

        ProxySelector proxySelector = proxySearch.getProxySelector();
        ProxySelector.setDefault(proxySelector);
    }

    private boolean downLoadJarList() throws MalformedURLException, IOException, NoSuchAlgorithmException{
        // The cached list's date must be read before saveUrl below overwrites the same file with
        // the server copy.
        Long oldDate = null;
        File jarList = new File(getURI(savePath + "native.properties"));
        if (jarList.exists()){
            Properties prop = new Properties();
            prop.load(new FileInputStream(jarList));
            try {
                oldDate = new Long(prop.getProperty("date"));
            } catch (Exception e) {
                oldDate = null;
            }
        }
        File file = new File(getURI(savePath + "native.properties"));
        saveUrl(file, downloadFromMachineUrl + "dist/lib/native.properties");
        Properties prop = new Properties();
        prop.load(new FileInputStream(new File(getURI(savePath + "native.properties"))));
        Long newDate = null;
        try {
            newDate = new Long(prop.getProperty("date"));
        } catch (Exception e) {
            newDate = null;
        }
        // Returns true, meaning download, when either date is missing or unparsable or the server
        // date is newer. For example, old 100 and new 120 gives true, while equal dates give false
        // only if every listed jar is present with the right sum.
        if (oldDate == null){
            return true;
        }
        else if (newDate == null){
            return true;
        }else if (oldDate < newDate){
            return true;
        }else if (checkIfAllFilesExistsAndHasOkChecksum()){
            return false;
        }else{
            return true;
        }
    }

    /**
     * Checks each key containing ".jar": the main jar lives directly in savePath, every other jar
     * under lib/, and the property value is its expected SHA-1 hex. A missing file or mismatch
     * gives false but the loop goes on; any exception while reading also gives false.
     */
    private boolean checkIfAllFilesExistsAndHasOkChecksum() {
        boolean exists = true;
        try{
            // In this method we check if all files kome along with native.properties
            Properties prop = new Properties();
            prop.load(new FileInputStream(new File(getURI(savePath + "native.properties"))));
            Iterator iter = prop.keySet().iterator();
            while(iter.hasNext()){
                String key = (String) iter.next();                
                if (key.contains(".jar")){
                    if(key.equals("Dietist.jar")){
                        File f = new File(getURI(savePath + key));
                        if (!f.exists()){
                            exists = false;
                            continue;
                        }
                        if(!isCheckSumOK(f, prop.getProperty(key))){exists = false;}
                    }else if (key.contains(".jar")){
                        File f = new File(getURI(savePath + "lib/" + key));
                        if (!f.exists()){
                            exists = false;
                            continue;
                        }
                        if(!isCheckSumOK(f, prop.getProperty(key))){exists = false;}
                    }
                }
            }
        } catch (Exception e) {
            exists = false;
        }
        return exists;
    }

    private boolean isCheckSumOK(File datafile, String sum) throws NoSuchAlgorithmException, FileNotFoundException, IOException{
        // Reads the file in 1024-byte chunks into a SHA-1 digest and compares the lowercase hex
        // text exactly with sum, so an uppercase sum never matches.
        MessageDigest md = MessageDigest.getInstance("SHA1");
        FileInputStream fis = new FileInputStream(datafile);
        byte[] dataBytes = new byte[1024];
        int nread = 0;
        while ((nread = fis.read(dataBytes)) != -1) {
            md.update(dataBytes, 0, nread);
        }
        byte[] mdbytes = md.digest();
        //convert the byte to hex format
        StringBuffer sb = new StringBuffer("");
        for (int i = 0; i < mdbytes.length; i++) {
            // Adding 0x100 forces three hex digits so substring(1) keeps a leading zero: byte 0x0a
            // gives 0x10a, "10a", then "0a".
            sb.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1));
        }
        if (sb.toString().equals(sum)){
            return true;
        }else{
            return false;
        }
    }

    private void downLoadDietistNetJarsHelper() throws MalformedURLException, IOException, NoSuchAlgorithmException{
        // Creates lib before any download so files under lib/ can be written.
        new File(getURI(savePath + "lib")).mkdir();
        Properties prop = new Properties();
        prop.load(new FileInputStream(new File(getURI(savePath + "native.properties"))));
        Iterator iter = prop.keySet().iterator();
        while(iter.hasNext()){
            String key = (String) iter.next();
            if (key.contains(".jar")){
                // The main jar comes from dist/ into savePath, the others from dist/lib/ into
                // lib/. Each jar is fetched once more if its sum fails, and a second failure
                // throws an IOException naming the key.
                if(key.equals("Dietist.jar")){
                    saveUrl(new File(getURI(savePath + key)), downloadFromMachineUrl + "dist/" + key);
                    if(!isCheckSumOK(new File(getURI(savePath + key)), prop.getProperty(key))){
                        saveUrl(new File(getURI(savePath + key)), downloadFromMachineUrl + "dist/" + key);
                        if(!isCheckSumOK(new File(getURI(savePath + key)), prop.getProperty(key))){
                            throw new IOException(key + " fails its SHA1 sum");
                        }
                    }
                }else{
                    saveUrl(new File(getURI(savePath + "lib/" + key)), downloadFromMachineUrl + "dist/lib/" + key);
                    if(!isCheckSumOK(new File(getURI(savePath + "lib/" + key)), prop.getProperty(key))){
                        saveUrl(new File(getURI(savePath + "lib/" + key)), downloadFromMachineUrl + "dist/lib/" + key);
                        if(!isCheckSumOK(new File(getURI(savePath + "lib/" + key)), prop.getProperty(key))){
                            throw new IOException(key + " fails its SHA1 sum");
                        }
                    }
                }
            }
        }
    }

    public void downLoadDietistNetJars() throws MyException{
        boolean downloadProgram = false;
        try{
            downloadProgram = downLoadJarList();
            if (downloadProgram){
                downLoadDietistNetJarsHelper();
            }
        } catch (NoSuchAlgorithmException ex) {
        } catch (MalformedURLException ex) {
        } catch (IOException ex) {
            // An IOException on the first pass switches to a detected proxy and runs the whole
            // check and download again from the start.
            try{
                fixProxy();
                downloadProgram = downLoadJarList();
                if (downloadProgram){
                    downLoadDietistNetJarsHelper();
                }
            } catch (NoSuchAlgorithmException ex2) {
            } catch (MalformedURLException ex1) {
            } catch (IOException ex1) {
                // A second IOException is reported as a MyException carrying the stack trace of
                // the first failure, not of the retry.
                MyException mex = new MyException();
                mex.setStackTrace(ex.getStackTrace());
                throw mex;
            }
        }
    }

    /**
     * Overwrites filename with the bytes at urlString, notifying the scene once per read before
     * writing that chunk. If the connection can't be opened, the file is left untouched; an empty
     * response still creates an empty file.
     */
    public void saveUrl(File filename, String urlString) throws MalformedURLException, IOException {
        BufferedInputStream in = null;
        FileOutputStream fout = null;
        try {
            in = new BufferedInputStream(new URL(urlString).openStream());
            fout = new FileOutputStream(filename);
            final byte data[] = new byte[1024];
            int count;
            while ((count = in.read(data, 0, data.length)) != -1) {
                scene.fireNotification();
                fout.write(data, 0, count);
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                }
            }
            if (fout != null) {
                try {
                    fout.flush();
                    fout.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * Asks the default selector which proxies apply to the download base URL and returns the text
     * of the last one listed, or "ingen proxy" when there is no selector or no proxy.
     */
    public String printDefaultProxy() {
        ProxySelector proxySelector = ProxySelector.getDefault();
        String ret = "ingen proxy";
        URI home = URI.create(downloadFromMachineUrl);
        if (proxySelector == null) {

        } else {
            List<Proxy> proxyList = proxySelector.select(home);
            if (proxyList == null || proxyList.isEmpty()) {
            } else {
                for (Proxy proxy : proxyList) {
                    ret = proxy.toString();
                }
            }
        }
        return ret;
    }

    
}
