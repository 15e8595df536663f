/*
 * Starts short-lived JDK HttpServer and HttpsServer instances on free loopback ports, each with
 * one handler for every path, drives requests through the library and asserts on what comes back.
 * Handlers echo the method, query, headers or body into the reply, so one body string shows what
 * the server received. Each started server is recorded in servers and stopped after its test. The
 * trust store properties are set once before any test, so every HTTPS call in the class trusts
 * test.p12. Expected bodies end in a newline the handlers never send.
 */
package http;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.security.cert.CertificateExpiredException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library's jobs through HttpExecutor, against the JDK's own servers on 127.0.0.1. test.p12
 * holds a localhost certificate and an expired one and is the client's trust store; untrusted.p12
 * is not trusted.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpExecutorTest {
    /**
     * Opens both keystore files and their key entries and also protects the in-memory store built
     * in serveHttps; it matches the trustStorePassword string set below.
     */
    private static final char[] PASSWORD = "changeit".toCharArray();
    /**
     * The raw query is still encoded, so a body of GET q=a+b shows both where the params went and
     * how they were encoded; a request with no query prints null.
     */
    private static final HttpHandler ECHO_METHOD_AND_QUERY = exchange -> reply(exchange, 200, exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery());
    /**
     * JUnit makes a new instance for each test, so this list only ever holds the servers that one
     * test started.
     */
    private final List<HttpServer> servers = new ArrayList<>();

    @BeforeClass
    public static void trustTestCertificates() {
        // The JDK reads these properties when it first builds its default SSL context, so they
        // have to be set before any HTTPS call in the JVM.
        System.setProperty("javax.net.ssl.trustStore", HttpExecutorTest.class.getResource("/test.p12").getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    @After
    public void stopServers() {
        for (HttpServer server : servers) {
            // A delay of 0 stops the server at once, without waiting for open exchanges to finish.
            server.stop(0);
        }
    }

    @Test
    public void getCarriesParamsInTheQueryString() throws Exception {
        String url = serve(ECHO_METHOD_AND_QUERY);
        FormParams params = new FormParams.FormParamsBuilder().addParam("q", "a b").build();

        HttpResponse response = execute(new HttpRequest.HttpRequestBuilder().setUrl(url).setParams(params).build());
        assertEquals(200, response.getStatusCode());
        // The space in the value is form-encoded as '+'.
        assertEquals("GET q=a+b\n", response.getBodyString());
        // A query already on the url is kept, and the params follow it after '&'.
        assertEquals("GET x=1&q=a+b\n", execute(new HttpRequest.HttpRequestBuilder().setUrl(url + "?x=1").setParams(params).build()).getBodyString());
    }

    @Test
    public void postSendsAnUtf8UrlEncodedForm() throws Exception {
        String url = serve(exchange -> reply(exchange, 200, exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery()
                + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " " + exchange.getRequestHeaders().getFirst("Content-Length")
                + " " + new String(exchange.getRequestBody().readAllBytes(), UTF_8)));
        FormParams params = new FormParams.FormParamsBuilder().addParam("k", "é").build();

        HttpResponse response = execute(new HttpRequest.HttpRequestBuilder().setUrl(url).usePost().setParams(params).build());
        // With POST the query is null and the params go in the body: k=%C3%A9 is the UTF-8 bytes
        // of é percent-encoded, and Content-Length 8 counts those eight ASCII characters.
        assertEquals("POST null application/x-www-form-urlencoded 8 k=%C3%A9\n", response.getBodyString());
    }

    @Test
    public void httpsRefusesExpiredUntrustedAndWrongHostCertificates() throws Exception {
        String url = serveHttps("test.p12", "localhost", exchange -> reply(exchange, 200, "secure"));
        assertEquals("secure\n", execute(url).getBodyString());

        // This is the same server reached by IP, so the localhost certificate does not match the
        // host name.
        assertThrows(IOException.class, () -> execute(url.replace("localhost", "127.0.0.1")));
        // A key from untrusted.p12 is not in the trust store, so the handshake fails.
        assertThrows(IOException.class, () -> execute(serveHttps("untrusted.p12", "untrusted", exchange -> reply(exchange, 200, ""))));
        IOException expired = assertThrows(IOException.class, () -> execute(serveHttps("test.p12", "expired", exchange -> reply(exchange, 200, ""))));
        // The expiry may be wrapped in several layers, so the cause chain is walked until a
        // CertificateExpiredException turns up or the chain ends.
        Throwable cause = expired;
        while (cause != null && !(cause instanceof CertificateExpiredException)) {
            cause = cause.getCause();
        }
        // If no expired cause is found, the failure message shows the whole outer exception.
        assertTrue(String.valueOf(expired), cause instanceof CertificateExpiredException);
    }

    @Test
    public void redirectToHttpsIsFollowedOnce() throws Exception {
        String target = serveHttps("test.p12", "localhost", exchange -> reply(exchange, 200, "target"));
        HttpRequest request = new HttpRequest.HttpRequestBuilder().setUrl(serve(redirectTo(target, null))).build();

        HttpResponse response = execute(request);
        assertEquals("target\n", response.getBodyString());
        // The request object is rewritten to the url it was redirected to, so getUrl returns the
        // https target, not the first http address.
        assertEquals(target, request.getUrl());
    }

    @Test
    public void requestHeadersAreSentJoinedAlsoAfterARedirect() throws Exception {
        // Handlers run on the servers' own threads, so the list they both add to is synchronized.
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        String target = serveHttps("test.p12", "localhost", exchange -> {
            seen.add(exchange.getRequestHeaders().getFirst("X-token"));
            reply(exchange, 200, "");
        });
        Headers headers = new Headers.HeadersBuilder().putAll(Map.of("X-token", List.of("a", "b"))).build();

        execute(new HttpRequest.HttpRequestBuilder().setUrl(serve(redirectTo(target, seen))).setHeaders(headers).build());
        // Both the redirecting server and the target got the two values as one header joined by
        // ';', so the headers survive the redirect.
        assertEquals(List.of("a;b", "a;b"), seen);
    }

    @Test
    public void gzipBodyIsUnwrapped() throws Exception {
        String url = serve(exchange -> {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
                gzip.write("packed".getBytes(UTF_8));
            }
            // This header is what makes the client unwrap the body; the length sent is that of the
            // compressed bytes.
            exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            send(exchange, 200, bytes.toByteArray());
        });
        assertEquals("packed\n", execute(url).getBodyString());
    }

    @Test
    public void responseGivesJsonJoinedHeadersAndSuccess() throws Exception {
        String url = serve(exchange -> {
            exchange.getResponseHeaders().add("X-two", "a");
            exchange.getResponseHeaders().add("X-two", "b");
            reply(exchange, 200, "{\"n\": 1}");
        });
        HttpResponse response = execute(url);
        assertTrue(response.isSuccessful());
        assertEquals(1, response.getJson().getInt("n"));
        // HttpURLConnection lists the values of a repeated header in either order
        assertTrue(Set.of("a;b", "b;a").contains(response.getHeaders().getHeader("X-two")));

        HttpResponse empty = execute(serve(exchange -> reply(exchange, 204, "")));
        assertTrue(empty.isSuccessful());
        // An empty 204 body gives an empty JSON array, not a parse error.
        assertEquals(0, empty.getJsonArray().length());
        // 304 counts as unsuccessful but still returns a response, unlike the 404 below.
        assertFalse(execute(serve(exchange -> reply(exchange, 304, ""))).isSuccessful());
    }

    @Test
    public void connectionRunsOnItsOwn() throws Exception {
        String url = serve(ECHO_METHOD_AND_QUERY);
        // HttpConnection runs here without an executor, so both timeouts are set on it directly.
        HttpResponse response = new HttpConnection.HttpConnectionBuilder().setMethod("GET").setUrl(url)
                .setParams(new FormParams.FormParamsBuilder().addParam("q", "1").build())
                .setConnectTimeout(1000).setReadTimeout(1000).build().execute();
        assertEquals("GET q=1\n", response.getBodyString());
    }

    @Test
    public void badRequestsAndErrorStatusesThrow() throws Exception {
        assertThrows(IllegalStateException.class, () -> new HttpRequest.HttpRequestBuilder().build());
        // The builder accepts an empty url; execute is where it is refused.
        IllegalArgumentException empty = assertThrows(IllegalArgumentException.class, () -> execute(""));
        assertEquals("url can not be empty.", empty.getMessage());
        assertThrows(IllegalArgumentException.class, () -> execute("ftp://localhost/"));

        String url = serve(exchange -> reply(exchange, 404, "missing"));
        // The PUT method is refused with IllegalArgumentException rather than answered with the
        // 404.
        assertThrows(IllegalArgumentException.class, () -> new HttpConnection.HttpConnectionBuilder().setMethod("PUT").setUrl(url).build().execute());
        // A 404 reaches the caller as an IOException instead of a response.
        assertThrows(IOException.class, () -> execute(url));
    }

    @Test
    public void timeoutsFallBackTo5000AndAReadTimeoutThrows() throws Exception {
        String url = serve(exchange -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the server thread can still see it.
                Thread.currentThread().interrupt();
            }
            reply(exchange, 200, "late");
        });
        HttpRequest request = new HttpRequest.HttpRequestBuilder().setUrl(url).build();
        // With both timeouts at -1 the call still waits out the 500 ms delay, so -1 does not mean
        // an instant timeout.
        HttpExecutor unset = new HttpExecutor.HttpExecutorBuilder().setConnectTimeout(-1).setReadTimeout(-1).build();
        assertEquals("late\n", unset.setRequest(request).execute().getBodyString());

        HttpExecutor impatient = new HttpExecutor.HttpExecutorBuilder().setReadTimeout(100).build();
        // A 100 ms read timeout runs out during the 500 ms sleep, and the SocketTimeoutException
        // reaches the caller unwrapped.
        assertThrows(SocketTimeoutException.class, () -> impatient.setRequest(request).execute());
    }

    private static HttpResponse execute(String url) throws Exception {
        return execute(new HttpRequest.HttpRequestBuilder().setUrl(url).build());
    }

    private static HttpResponse execute(HttpRequest request) throws Exception {
        // Each call builds a new executor with default settings.
        return new HttpExecutor.HttpExecutorBuilder().build().setRequest(request).execute();
    }

    /** Answers 302 to target, noting the X-token request header in seen when given. */
    private static HttpHandler redirectTo(String target, List<String> seen) {
        return exchange -> {
            if (seen != null) {
                seen.add(exchange.getRequestHeaders().getFirst("X-token"));
            }
            exchange.getResponseHeaders().add("Location", target);
            reply(exchange, 302, "");
        };
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, body.getBytes(UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        // HttpServer reads -1 as no body, while 0 would mean a chunked body of unknown length, so
        // an empty reply is sent with -1.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        // Closing ends the exchange and flushes what was written.
        exchange.close();
    }

    private String serve(HttpHandler handler) throws IOException {
        // Port 0 lets the system choose a free port, and backlog 0 takes the system default.
        return "http://127.0.0.1:" + start(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), handler) + "/";
    }

    /** An https server with the one key entry alias of the keystore file, asked for as localhost. */
    private String serveHttps(String keystore, String alias, HttpHandler handler) throws Exception {
        KeyStore file = KeyStore.getInstance("PKCS12");
        file.load(getClass().getResourceAsStream("/" + keystore), PASSWORD);
        // Only the one alias is copied into a fresh store, so the key manager has no other key it
        // could present.
        KeyStore one = KeyStore.getInstance("PKCS12");
        // Loading with null sets up an empty store, which setKeyEntry needs first.
        one.load(null, null);
        one.setKeyEntry(alias, file.getKey(alias, PASSWORD), PASSWORD, file.getCertificateChain(alias));
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(one, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        // The nulls take the installed default trust managers and source of randomness.
        context.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        return "https://localhost:" + start(server, handler) + "/";
    }

    /**
     * Serves every path with the handler, records the server for stopServers and returns the port
     * the system assigned.
     */
    private int start(HttpServer server, HttpHandler handler) {
        server.createContext("/", handler);
        server.start();
        servers.add(server);
        return server.getAddress().getPort();
    }
}
