/*
 * Drives the promoted-app download end to end: a JSON string goes to DownLoadPrepare, which either
 * opens the installer for a file already present or starts DownLoadService, whose download goes to
 * a local HTTP server. The server records Range headers and can hold a body back, so tests can
 * check resuming and a second start during a running download. Callbacks are posted to the main
 * looper, so the helpers idle it while polling until the expected toast, log line or started
 * activity appears.
 */
package com.ixvotec.download.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ixvotec.tile2.ui.AppActivity;
import com.ixvotec.tiles2.R;
import com.ixvotec.webview.storage.WebStorage;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** The game hands DownLoadPrepare a promoted app while AppActivity runs; a local server serves it. */
@RunWith(RobolectricTestRunner.class)
public class DownLoadTest {

    /**
     * Read by each test instance; these bytes must count as a valid apk for DownLoadPrepare.
     */
    private final byte[] apk = readApk();
    /**
     * Copy-on-write because the server's threads add to it while the test thread reads it.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<String>();
    /**
     * Holds back the /slow body until a test counts it down.
     */
    private final CountDownLatch slowBody = new CountDownLatch(1);
    private Application app;
    private HttpServer server;

    private static byte[] readApk() {
        try {
            return Files.readAllBytes(Paths.get("target/resources.ap_"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(AppActivity.class).setup();
        // Port 0 lets the system choose a free port, read back through getAddress in prepare.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    @After
    public void tearDown() {
        // Releases any response still waiting on the latch, so the server can stop.
        slowBody.countDown();
        server.stop(0);
    }

    /** /app.apk honours Range as a download server does; /slow holds its body back; all else is 404. */
    private void serve(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null) {
            ranges.add(range);
        }
        if (!path.equals("/app.apk") && !path.equals("/slow")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // Stripping every non-digit turns "bytes=1000-" into 1000, the offset to serve from.
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
        // An offset at or past the end, as asked for by a file that already has the full length,
        // gets 416.
        if (from >= apk.length) {
            exchange.sendResponseHeaders(416, -1);
            exchange.close();
            return;
        }
        // 206 when a range was asked for, 200 otherwise, with the remaining length as the body
        // size.
        exchange.sendResponseHeaders(range == null ? 200 : 206, apk.length - from);
        OutputStream body = exchange.getResponseBody();
        if (path.equals("/slow")) {
            try {
                // The headers are already sent, so the client is connected and stays in its read
                // until the latch opens.
                slowBody.await();
            } catch (InterruptedException e) {
                return;
            }
        }
        body.write(apk, from, apk.length - from);
        body.close();
    }

    private File apkFile(String msgId) {
        // The path DownLoadPrepare and DownLoadService are expected to use: the download folder
        // plus msg_id plus ".apk".
        return new File(WebStorage.getDownloadDir() + msgId + ".apk");
    }

    /** What the game does; returns the service intent that it starts, if any. */
    private Intent prepare(String msgId, String path) throws Exception {
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The JSON keys match DownLoadInfo's fields, and the icon path is left to the 404 branch
        // of serve.
        new DownLoadPrepare().prepare(new JSONObject().put("app_download_url", base + path)
                .put("app_icon_url", base + "/icon.png").put("app_name", "Tiles").put("msg_id", msgId).toString());
        // Runs the main-thread work prepare posted before the started service is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Null when prepare started no service.
        return shadowOf(app).getNextStartedService();
    }

    /** What the system does with a started service's intent. */
    private DownLoadService start(Intent intent) {
        assertNotNull(intent);
        // Flags 0 and start id 1, as for the first start of the service.
        return Robolectric.buildService(DownLoadService.class, intent).create().startCommand(0, 1).get();
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Gives up after 500 rounds of 20 ms, about ten seconds; each round first runs the
        // callbacks posted to the main looper.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    private Intent awaitInstaller() throws InterruptedException {
        final Intent[] started = new Intent[1];
        // The array cell lets the lambda hand the started intent out, since a lambda cannot assign
        // a local.
        await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    private void assertInstallerFor(File file, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // The intent's data must be a file uri with the apk's absolute path.
        assertEquals(file.getAbsolutePath(), intent.getData().getPath());
        assertEquals("file", intent.getData().getScheme());
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void missingApkIsDownloadedInstalledAndNotificationTapInstallsAgain() throws Exception {
        // A missing file makes prepare start the service, which shows download_ing1 followed by
        // the app name.
        start(prepare("m1", "/app.apk"));
        assertEquals(app.getString(R.string.download_ing1) + "Tiles", ShadowToast.getTextOfLatestToast());

        File file = apkFile("m1");
        assertInstallerFor(file, awaitInstaller());
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        // Id 1 is the notification this download is expected to post, with a custom content view.
        Notification notification = shadowOf(notifications()).getNotification(1);
        assertNotNull(notification.contentView);

        // Tapping the notification opens the installer again and removes the notification.
        notification.contentIntent.send();
        assertInstallerFor(file, awaitInstaller());
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void validApkAlreadyThereOpensInstallerWithoutDownload() throws Exception {
        File file = apkFile("m2");
        Files.write(file.toPath(), apk);
        // A complete, valid file means no service is started, and the installer opens at once.
        assertNull(prepare("m2", "/app.apk"));
        assertInstallerFor(file, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void partialApkIsCompletedWithRange() throws Exception {
        File file = apkFile("m3");
        // A 1000-byte head of the apk makes the download resume with exactly one Range request
        // from byte 1000.
        Files.write(file.toPath(), Arrays.copyOf(apk, 1000));
        start(prepare("m3", "/app.apk"));
        assertInstallerFor(file, awaitInstaller());
        assertEquals(Arrays.asList("bytes=1000-"), ranges);
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void serverErrorShowsDownloadError1AndReportsIt() throws Exception {
        // The server's 404 for this path must end in download_error1, no notification, and a
        // reported row with err_code 103 and the reason phrase "Not Found".
        start(prepare("m4", "/gone.apk"));
        final String error = app.getString(R.string.download_error1);
        await(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, shadowOf(notifications()).size());
        await(() -> ShadowLog.getLogsForTag("NativeUtil").stream()
                .anyMatch(log -> log.msg.contains("\"err_code\":103") && log.msg.contains("\"err_info\":\"Not Found\"")));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void wholeButInvalidApkIsAnswered416ThenDeletedWithDownloadError3() throws Exception {
        File file = apkFile("m5");
        // A file of full length but zero bytes makes the resume ask for a range past the end,
        // which serve answers with 416.
        Files.write(file.toPath(), new byte[apk.length]);
        start(prepare("m5", "/app.apk"));
        final String error = app.getString(R.string.download_error3);
        await(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        // The unusable file must be deleted, and no installer opened.
        assertFalse(file.exists());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void secondStartWhileDownloadingShowsDownloadIng2() throws Exception {
        DownLoadService service = start(prepare("m6", "/slow"));
        // Waits until the download has started, logged under "lx", so the second start finds it
        // running.
        await(() -> ShadowLog.getLogsForTag("lx").stream().anyMatch(log -> log.msg.equals("onStart")));
        // Start id 2 carries the same msg_id while the first download is still held back.
        service.onStartCommand(prepare("m6", "/slow"), 0, 2);
        assertEquals(app.getString(R.string.download_ing2), ShadowToast.getTextOfLatestToast());
        // Releasing the body lets the first download finish and open the installer.
        slowBody.countDown();
        assertInstallerFor(apkFile("m6"), awaitInstaller());
    }

    @Test
    public void msgIdThatIsNotAPlainFileNameStartsNothing() throws Exception {
        // A msg_id with a path in it is refused before anything starts: no service, no installer,
        // and no request carried a Range header.
        assertNull(prepare("../x", "/app.apk"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(ranges.isEmpty());
    }
}
