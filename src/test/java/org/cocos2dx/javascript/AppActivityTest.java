/*
 * Robolectric tests of how AppActivity is wired together. Launch must set up NativeAPI and the
 * script bridge, and the manifest must declare the push receiver and push service. The static
 * download methods must report progress, success, failure and cancellation as scripts, and
 * installPkg must start a view intent for the downloaded file.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.cocos2dx.javascript.doormobi.Const;
import org.cocos2dx.javascript.doormobi.NativeAPI;
import org.junit.Test;

public class AppActivityTest extends AppTestBase {

    @Test
    public void startJoinsTheClassesAndReachesTheScripts() {
        assertSame(activity, NativeAPI.ctx);
        assertSame(activity, AppActivity.getContext());
        AppActivity.doJsFunction("zz.event.emit(\"ping\")");
        assertEquals("zz.event.emit(\"ping\")", scripts().get(0));
    }

    @Test
    public void pushReceiverAndServiceAreDeclared() {
        String pkg = activity.getPackageName();
        // Resolving through the package manager checks what the manifest declares without creating
        // the components.
        Intent message = new Intent("cn.jpush.android.intent.RECEIVE_MESSAGE").addCategory(pkg).setPackage(pkg);
        assertEquals("org.cocos2dx.javascript.doormobi.PushMessageReceiver",
                activity.getPackageManager().queryBroadcastReceivers(message, 0).get(0).activityInfo.name);
        Intent service = new Intent("cn.jiguang.user.service.action").setPackage(pkg);
        assertEquals("org.cocos2dx.javascript.doormobi.PushService",
                activity.getPackageManager().queryIntentServices(service, 0).get(0).serviceInfo.name);
    }

    @Test
    public void downloadPkgReportsProgressThenSuccess() throws Exception {
        byte[] apk = new byte[20000];
        // The response length equals the size passed to downloadPkg, so the last progress report
        // should be 100.
        String url = serve(false, exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        AppActivity.downloadPkg(apk.length, url + "/game.apk");
        waitForScript("zz.event.emit(\"onEventDownloadPkgSuccess\")");
        assertTrue(scripts().contains("zz.event.emit(\"onEventDownloadPkgProgress\", \"100\")"));
        // The package is saved in the package directory under the URL's last segment.
        assertEquals(apk.length, new File(Const.QPPKGDIR, "game.apk").length());
    }

    @Test
    public void downloadPkgFailsOnServerErrorAndOnCancel() throws Exception {
        String url = serve(false, exchange -> {
            if (exchange.getRequestURI().getPath().endsWith("missing.apk")) {
                // A 404 with no body should end this download in a single failure event.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // Length 0 makes the reply chunked; the flush sends the first 100 bytes at once,
                // and the sleep holds the rest back for a second.
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(new byte[100]);
                exchange.getResponseBody().flush();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignore) {
                }
                exchange.getResponseBody().write(new byte[100]);
            }
            exchange.close();
        });
        AppActivity.downloadPkg(1000, url + "/missing.apk");
        waitForScript("zz.event.emit(\"onEventDownloadPkgFailure\")");

        AppActivity.downloadPkg(1000, url + "/slow.apk");
        // 100 of the declared 1000 bytes gives progress 10, which shows the download is mid-stream
        // when it is cancelled.
        waitForScript("zz.event.emit(\"onEventDownloadPkgProgress\", \"10\")");
        AppActivity.cancelDownload();
        // Cancelling must count as a second failure event, and no partial file may remain under
        // the final name.
        waitFor(() -> scripts().stream().filter(s -> s.contains("onEventDownloadPkgFailure")).count() == 2);
        assertTrue(!new File(Const.QPPKGDIR, "slow.apk").exists());
    }

    @Test
    public void installPkgViewsTheApkThroughTheFileProvider() throws Exception {
        // A file already in place stands in for a finished download; installPkg only maps the
        // URL's last segment to it.
        Files.write(new File(Const.QPPKGDIR, "game.apk").toPath(), new byte[10]);
        AppActivity.installPkg("http://127.0.0.1/game.apk");
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://org.doormobi.qxs.fileProvider/doormobi/game.apk", install.getData().toString());
    }
}
