/*
 * Runs NoteServiceApi's note-version call against a JDK HttpServer on a loopback port and checks
 * how each kind of reply reaches the callback. Each test sets replyStatus and replyBody before
 * making the call. The single handler records the request path and body in requestBody and answers
 * with those two fields. NoteHost.api returns the data of a successful call and apiFailure returns
 * its error code, both driven through the NOTE_VERSION call.
 */
package cn.norvavio.note.noteservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cn.norvavio.note.NoteHost;

import app.note.api.model.NoteList;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The cloud calls go to the address the service's InitConfig names, and their replies come back
 * through NoteServiceApi's callbacks: data, the server's error code, or 1001 when nothing answers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CloudCallTest {
    private HttpServer server;
    private final AtomicReference<String> requestBody = new AtomicReference<>();
    /**
     * Volatile because the test thread writes these fields and the server's handler thread reads
     * them.
     */
    private volatile int replyStatus;
    private volatile String replyBody;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; the URL below reads the chosen port back from
        // the bound address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                in.transferTo(buf);
                // Path and body are joined by one space, which the startsWith check in the first
                // test relies on.
                requestBody.set(exchange.getRequestURI().getPath() + " " + buf.toString("UTF-8"));
            }
            byte[] out = replyBody.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(replyStatus, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        InitConfig config = new InitConfig();
        config.setNoteServerUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        // initializeEnv takes the server address from config, so the cloud calls in this class
        // reach the local server.
        NoteServiceApi.initializeEnv(config);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** The getNoteVersion call the tests make, run through NoteHost.api / apiFailure. */
    private static final NoteHost.ApiCall<NoteList> NOTE_VERSION = callback -> NoteServiceApi.getNoteVersion("tok", 0L, callback);

    @Test
    public void noteVersionsComeFromTheConfiguredServer() throws Exception {
        replyStatus = 200;
        replyBody = "{\"notes\":[{\"noteId\":\"n1\",\"status\":1,\"contentVersion\":3,\"propertyVersion\":2}],"
                + "\"serverTime\":99,\"responseTime\":5}";
        NoteList list = NoteHost.api(NOTE_VERSION);
        assertTrue(requestBody.get().startsWith("/v3/notesvr/get/noteversion "));
        assertTrue(requestBody.get().contains("\"token\":\"tok\""));
        assertTrue(requestBody.get().contains("\"ua\":\"1\""));
        assertEquals(99, list.getServerTime());
        NoteList.NoteItem item = list.getNotes().get(0);
        assertEquals("n1", item.getNoteId());
        assertEquals(3, item.getContentVersion());
        assertEquals(2, item.getPropertyVersion());
    }

    @Test
    public void failedRepliesGiveTheServerCodeOrMinusSeven() throws Exception {
        replyStatus = 403;
        replyBody = "{\"errorCode\":-2010,\"errorMsg\":\"not signed in\"}";
        // A failed status whose JSON body carries errorCode gives that code back, -2010 here.
        assertEquals(-2010, NoteHost.apiFailure(NOTE_VERSION));

        replyStatus = 500;
        replyBody = "";
        // A failed status with an empty body has no code to read, and -7 comes back instead.
        assertEquals(-7, NoteHost.apiFailure(NOTE_VERSION));
    }

    @Test
    public void unreadableOrMissingServerGivesNetworkError() throws Exception {
        replyStatus = 200;
        replyBody = "<html>";
        // A 200 reply whose body cannot be parsed counts as a network error, 1001, the same as the
        // stopped server below.
        assertEquals(1001, NoteHost.apiFailure(NOTE_VERSION));

        server.stop(0);
        assertEquals(1001, NoteHost.apiFailure(NOTE_VERSION));
    }
}
