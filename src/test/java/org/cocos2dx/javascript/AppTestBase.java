/*
 * Base class for the app's Robolectric tests. Before each test it resets NativeAPI's init flag,
 * mounts external storage and builds AppActivity through its full lifecycle; after each test it
 * stops any server. Tests read the scripts sent to the engine bridge from the shadow log, and wait
 * for work from background threads by pumping the main looper. serve runs HTTP or HTTPS on a free
 * port of 127.0.0.1. For HTTPS, keytool makes one self-signed key per JVM, and that store is set
 * as the JVM's trust store.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.cocos2dx.javascript.doormobi.NativeAPI;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Launches AppActivity as Android does, and serves HTTP(S) on 127.0.0.1 for the calls that need it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    private static final String PASSWORD = "changeit";
    private static File keyStore;

    protected AppActivity activity;
    protected HttpServer server;

    @Before
    public void launch() {
        NativeAPI.bInited = false; // statics outlive the activity between tests
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        NativeAPI.createFile();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** The scripts that reached the engine bridge so far. */
    protected static List<String> scripts() {
        List<String> scripts = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG)) {
            scripts.add(item.msg);
        }
        return scripts;
    }

    /** Runs the main looper until done holds, for the replies of QpHttp's thread. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about ten seconds, idling the main looper each round so that
        // posted replies are delivered; the final assert fails the test on timeout.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    protected static void waitForScript(String script) throws InterruptedException {
        waitFor(() -> scripts().contains(script));
    }

    protected String serve(boolean https, HttpHandler handler) throws Exception {
        if (https) {
            // Port 0 lets the system choose a free port, which serve then reads back to build the
            // base URL.
            HttpsServer httpsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(trustedContext()));
            server = httpsServer;
        } else {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        }
        server.createContext("/", handler);
        server.start();
        return (https ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort();
    }

    /** A self-signed certificate for 127.0.0.1 that this JVM trusts. */
    private static SSLContext trustedContext() throws Exception {
        // The key store is created once per JVM and reused by every later HTTPS server.
        if (keyStore == null) {
            keyStore = File.createTempFile("server", ".p12");
            // Only the unique name is kept; keytool creates the key store file itself.
            keyStore.delete();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "server", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
                    "-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", PASSWORD,
                    "-keypass", PASSWORD, "-validity", "2").inheritIO().start();
            assertTrue(keytool.waitFor() == 0);
            // Makes this key store the JVM-wide trust store, so that clients using the default
            // trust settings can accept the test certificate.
            System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Sets up the server side only: key managers from the store, with the default trust
        // managers and randomness.
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }
}
