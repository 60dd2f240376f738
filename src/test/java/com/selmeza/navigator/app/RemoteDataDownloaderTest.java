package com.selmeza.navigator.app;

import static com.selmeza.navigator.AppRun.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RemoteDataDownloaderTest {

    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/settings.json", exchange -> {
            byte[] body = ("{\"method\":\"" + exchange.getRequestMethod() + "\"}").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String fetch(String url) throws InterruptedException {
        AtomicReference<String> result = new AtomicReference<>("not called");
        RemoteDataDownloader.getRemoteData(url, result::set);
        until(() -> !"not called".equals(result.get()), 5000);
        return result.get();
    }

    @Test
    public void postsAndHandsTheBodyToTheCallback() throws Exception {
        assertEquals("{\"method\":\"POST\"}", fetch(base + "/settings.json"));
    }

    @Test
    public void reportsAStatusOtherThan200AsAFailure() throws Exception {
        assertNull(fetch(base + "/missing.json"));

        AtomicReference<Exception> error = new AtomicReference<>();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        RemoteFileDownloader.getRemoteData(base + "/splash.png", file, (os, ex) -> error.set(ex));
        assertTrue(until(() -> error.get() != null, 5000));
        assertEquals(0, file.size());
    }

    @Test
    public void splitsAQueryWithAKeyWithoutValueOrNoQueryAtAll() throws Exception {
        assertEquals("{q=Main St, z=}", Utils.splitQuery(new URL(base + "/maps?q=Main+St&z")).toString());
        assertTrue(Utils.splitQuery(new URL(base + "/maps")).isEmpty());
    }
}
