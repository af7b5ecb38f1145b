/*
 * Exercises two HTTP paths against a throwaway server on a loopback port. Url_Request.execute
 * sends a GET off the calling thread. RequesthttpConnection.request posts ContentValues as a form
 * and returns the response body, or null on failure. The server echoes each request as method, URI
 * and body, both in its response and onto the requests queue, so a test can check what went out
 * either from the return value or by waiting on the queue.
 */
package com.syroza.syroza_air.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;

import com.sun.net.httpserver.HttpServer;
import com.syroza.syroza_air.libs.tcpClient.RequesthttpConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * HTTP requests against an HTTP server on loopback, which answers each request with its method,
 * path and body.
 */
@RunWith(RobolectricTestRunner.class)
public class Url_RequestTest {
    private HttpServer server;
    private String url;
    /**
     * Filled by the server's handler thread and read by the test thread; poll with a timeout lets
     * a test wait for a request sent in the background.
     */
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String request = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(request);
            byte[] body = request.getBytes(StandardCharsets.UTF_8);
            // Only the path /missing answers 404, still with the echo as its body; every other
            // path answers 200.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Built after start from the port actually bound, since the one asked for was 0.
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void executeSendsTheRequestInTheBackground() throws InterruptedException {
        new Url_Request(url + "/notify?code=7", RuntimeEnvironment.getApplication()).execute();
        // The request runs asynchronously, so poll waits up to 5 s; a GET has an empty body, which
        // leaves the trailing space.
        assertEquals("GET /notify?code=7 ", requests.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void valuesArePostedAsAFormAndFailuresGiveNull() {
        ContentValues values = new ContentValues();
        values.put("text", "a b&c");
        String response = new RequesthttpConnection().request(url + "/form", values);
        // Form encoding turns the space into + and & into %26, so "a b&c" arrives as text=a+b%26c.
        assertEquals("POST /form text=a+b%26c", response);
        // A 404 yields null even though the server sent a body.
        assertNull(new RequesthttpConnection().request(url + "/missing", null));
        // With the server stopped the connection fails, and request returns null rather than
        // throwing.
        server.stop(0);
        assertNull(new RequesthttpConnection().request(url + "/form", null));
    }
}
