/*
 * Tests image transfers against a local server that records each request and always answers
 * face-bytes, with status 500 for /bad.png. The tests cover uploading a PNG from the image
 * directory, FilePull's once-a-day download into that directory and its failure code. They also
 * cover QpHttp resuming from a byte offset over both HTTP and HTTPS.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.javascript.doormobi.Const;
import org.cocos2dx.javascript.doormobi.FilePull;
import org.cocos2dx.javascript.doormobi.IFilePullListener;
import org.cocos2dx.javascript.doormobi.NativeAPI;
import org.cocos2dx.javascript.doormobi.QpHttp;
import org.cocos2dx.javascript.doormobi.QpIHttpListener;
import org.junit.Test;

public class FilePullTest extends AppTestBase {
    private final List<String> requests = new ArrayList<>();
    private final List<String> results = new ArrayList<>();
    /**
     * Each result is recorded as its code and path, so a failure shows up as the failure code
     * followed by null.
     */
    private final IFilePullListener listener = (code, path) -> results.add(code + " " + path);

    private String serve(boolean https) throws Exception {
        return serve(https, exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            // The URI and body are kept so that tests can count requests and inspect what was
            // uploaded.
            requests.add(exchange.getRequestURI() + " " + body);
            boolean bad = exchange.getRequestURI().getPath().equals("/bad.png");
            exchange.sendResponseHeaders(bad ? 500 : 200, 0);
            exchange.getResponseBody().write("face-bytes".getBytes());
            exchange.close();
        });
    }

    @Test
    public void uploadFileSendsThePngAndPassesOnTheReply() throws Exception {
        String url = serve(true);
        Files.write(new File(Const.QPPPNGDIR, "up.png").toPath(), "png-content".getBytes());
        NativeAPI.uploadFile(url + "/upload", "up.png");
        waitForScript("cc.vv.Tools.triggerEvent(\"uploadFileSuccess\", \"face-bytes\")");
        // The file content must sit between a blank line and a CRLF, as in a multipart body.
        assertTrue(requests.get(0).contains("\r\n\r\npng-content\r\n"));
    }

    @Test
    public void pullDownloadsOnceADay() throws Exception {
        String url = serve(false) + "/face.png";
        String local = Const.QPPPNGDIR + "face.png";
        new File(local).delete();
        new FilePull().pull(activity, url, listener);
        waitFor(() -> results.size() == 1);
        assertEquals("0 " + local, results.get(0));
        assertEquals("face-bytes", new String(Files.readAllBytes(new File(local).toPath())));

        // A second pull of a fresh file answers at once from disk without sending a request, so no
        // wait is needed.
        new FilePull().pull(activity, url, listener);
        assertEquals("0 " + local, results.get(1));
        assertEquals(1, requests.size());

        // Backdating the file by two days makes it stale, so the third pull downloads it again.
        new File(local).setLastModified(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
        new FilePull().pull(activity, url, listener);
        waitFor(() -> results.size() == 3);
        assertEquals(2, requests.size());
    }

    @Test
    public void pullFailsOnServerError() throws Exception {
        new FilePull().pull(activity, serve(false) + "/bad.png", listener);
        waitFor(() -> results.size() == 1);
        assertEquals(IFilePullListener.EFAILED + " null", results.get(0));
    }

    @Test
    public void resumedDownloadAsksForTheRestOfTheFile() throws Exception {
        List<String> ranges = new ArrayList<>();
        HttpHandler rest = exchange -> {
            ranges.add(exchange.getRequestHeaders().getFirst("Range"));
            // Replies 206 with no body, because only the Range header is being checked.
            exchange.sendResponseHeaders(206, -1);
            exchange.close();
        };
        QpIHttpListener http = new QpIHttpListener() {
            @Override
            public void onHttpError(int error) {
                results.add("error " + error);
            }

            @Override
            public void onHttpReceive(byte[] arr) {
            }

            @Override
            public void onHttpSuccess() {
                results.add("done");
            }
        };
        // Offset 3 is expected to become Range bytes=3-, both for getData over HTTP and for
        // asynHttpsUpdate over HTTPS.
        new QpHttp(http).getData(activity, serve(false, rest) + "/pkg.apk", 3);
        waitFor(() -> results.size() == 1);
        // Stopping the first server lets serve start a second one in the shared field, and the
        // base class then stops that one after the test.
        server.stop(0);
        new QpHttp(http).asynHttpsUpdate(activity, serve(true, rest) + "/pkg.apk", 3, null);
        waitFor(() -> results.size() == 2);
        assertEquals(List.of("done", "done"), results);
        assertEquals(List.of("bytes=3-", "bytes=3-"), ranges);
    }
}
