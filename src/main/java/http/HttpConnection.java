/*
 * Performs one blocking HTTP or HTTPS request with HttpURLConnection and packs the outcome into an
 * HttpResponse. HttpConnectionBuilder checks the URL scheme, folds GET form fields into the query
 * string and fills in timeouts. execute then either configures an HttpsURLConnection with
 * ValidityTrustManager and UrlHostnameVerifier or hands off to connectHttp. Both paths set
 * headers, write the form body for POST, and leave the status, response headers and body in this
 * object's fields, which execute reads at the end to build the response. A second execute call
 * reruns the request and overwrites those fields.
 */
package http;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class HttpConnection {
    private Headers requestHeaders;
    private Headers responseHeaders;
    private int connectTimeout;
    private String method;
    private FormParams params;
    /**
     * Body bytes after any gzip decoding; filled by execute or connectHttp and passed into the
     * HttpResponse.
     */
    private byte[] responseBody;
    private int responseCode;
    /**
     * Kept as a field so the cleanup code on both the success and the catch paths can close it.
     */
    private InputStream responseStream;
    private String url;
    private boolean useHttps;
    private int readTimeout;

    public static class HttpConnectionBuilder {
        /**
         * Must be set before build, which calls equalsIgnoreCase on it, so a null method throws
         * NullPointerException.
         */
        String method;
        FormParams params;
        String url;
        Headers headers;
        /**
         * Milliseconds; zero or negative becomes 5000 in build.
         */
        int connectTimeout;
        int readTimeout;
        boolean useHttps;

        public HttpConnectionBuilder setConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public HttpConnectionBuilder setMethod(String method) {
            this.method = method;
            return this;
        }

        public HttpConnection build() {
            if (TextUtils.isEmpty(this.url)) {
                throw new IllegalArgumentException("url can not be empty.");
            }
            if (this.url.regionMatches(true, 0, "http:", 0, 5)) {
                this.useHttps = false;
            } else if (this.url.regionMatches(true, 0, "https:", 0, 6)) {
                this.useHttps = true;
            } else {
                throw new IllegalArgumentException("IllegalArgumentException url:" + this.url);
            }
            // GET requests carry their params in the query string
            if (this.method.equalsIgnoreCase("GET") && this.params != null && this.params.getParams().size() > 0) {
                if (this.url.contains("?")) {
                    this.url = this.url + "&" + this.params.toString();
                } else {
                    this.url = this.url + "?" + this.params.toString();
                }
            }
            // Values at or below zero fall back to 5000 ms; HttpExecutor passes its own values, so
            // this default applies mainly when the builder is used directly.
            if (this.connectTimeout <= 0) {
                this.connectTimeout = 5000;
            }
            if (this.readTimeout <= 0) {
                this.readTimeout = 5000;
            }
            return new HttpConnection(this);
        }

        public HttpConnectionBuilder setParams(FormParams params) {
            this.params = params;
            return this;
        }

        public HttpConnectionBuilder setUrl(String url) {
            this.url = url;
            return this;
        }

        public HttpConnectionBuilder setHeaders(Headers headers) {
            this.headers = headers;
            return this;
        }

        public HttpConnectionBuilder setReadTimeout(int readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }
    }

    /**
     * The url already carries GET fields, but params are kept too because the POST branch writes
     * them as the body.
     */
    HttpConnection(HttpConnectionBuilder httpConnectionBuilder) {
        this.url = httpConnectionBuilder.url;
        this.method = httpConnectionBuilder.method;
        this.params = httpConnectionBuilder.params;
        this.connectTimeout = httpConnectionBuilder.connectTimeout;
        this.readTimeout = httpConnectionBuilder.readTimeout;
        this.useHttps = httpConnectionBuilder.useHttps;
        this.requestHeaders = httpConnectionBuilder.headers;
    }

    /**
     * Throws IllegalArgumentException for methods other than GET or POST, and any IOException from
     * connecting or reading, including the one HttpURLConnection raises from getInputStream on an
     * error status.
     */
    public HttpResponse execute() throws IOException, KeyManagementException, NoSuchAlgorithmException {
        if (this.useHttps) {
            HttpsURLConnection connection = null;
            OutputStream outputStream = null;
            try {
                // Server certificates are checked by ValidityTrustManager (validity dates, then
                // platform trust) through an SSLContext made for this request, whose socket
                // factory is set only on this connection.
                TrustManager[] trustManagers = new TrustManager[]{new ValidityTrustManager(this)};
                SSLContext sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, trustManagers, null);
                URL httpsURL = new URL(this.url);
                connection = (HttpsURLConnection) httpsURL.openConnection();
                connection.setSSLSocketFactory(sslContext.getSocketFactory());
                connection.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
                // Hostname checks go through UrlHostnameVerifier, which checks the session against
                // the host parsed from this.url.
                connection.setHostnameVerifier(new UrlHostnameVerifier(this, httpsURL));
                connection.setConnectTimeout(this.connectTimeout);
                connection.setReadTimeout(this.readTimeout);
                // User headers are set first, so the POST Content-Type and Content-Length set
                // below replace any values given under those names.
                if (requestHeaders != null && requestHeaders.getHeaders() != null) {
                    for (String key : (Set<String>) requestHeaders.getHeaders().keySet())
                    {
                        connection.setRequestProperty(key, requestHeaders.getHeader(key));
                    }
                }
                if (this.method.equalsIgnoreCase("POST")) {
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setUseCaches(false);
                    // A POST with no fields sends no body and no Content-Length. URL-encoded text
                    // is ASCII, so the length equals the string length: "a=%C3%A9" is 8 bytes.
                    if (this.params != null && this.params.getParams() != null && this.params.getParams().size() > 0) {
                        byte[] data = this.params.toString().getBytes("UTF-8");
                        connection.setRequestProperty("Content-Length", Integer.toString(data.length));
                        outputStream = connection.getOutputStream();
                        outputStream.write(data);
                        outputStream.flush();
                    }
                } else if (this.method.equalsIgnoreCase("GET")) {
                    connection.setRequestMethod("GET");
                } else {
                    throw new IllegalArgumentException("unsupported http method:" + this.method);
                }
                // getResponseCode sends the request and reads the status line; getInputStream then
                // throws for error statuses, so those never reach the response fields and surface
                // through the catch block instead.
                this.responseCode = connection.getResponseCode();
                this.responseStream = connection.getInputStream();
                this.responseHeaders = new Headers.HeadersBuilder().putAll(connection.getHeaderFields()).build();
                // Only an exact lowercase "gzip" Content-Encoding triggers decompression; the
                // headers were captured just before, so the stored headers still say gzip while
                // the stored body is plain.
                if (this.responseStream != null && "gzip".equals(connection.getContentEncoding())) {
                    this.responseStream = new GZIPInputStream(this.responseStream);
                }
                this.responseBody = StreamUtils.readBytes(this.responseStream);
                // The success path releases resources here rather than in a finally block; the
                // catch block repeats the same steps, each guarded so that one failing close does
                // not stop the rest.
                if (connection != null) {
                    try {
                        connection.disconnect();
                    } catch (Exception e) {
                    }
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Exception e) {
                    }
                }
                if (this.responseStream != null) {
                    try {
                        this.responseStream.close();
                    } catch (Exception e) {
                    }
                }
            } catch (Throwable error) {
                if (connection != null) {
                    try {
                        connection.disconnect();
                    } catch (Exception e) {
                    }
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Exception e) {
                    }
                }
                if (this.responseStream != null) {
                    try {
                        this.responseStream.close();
                    } catch (Exception e) {
                    }
                }
                // Rethrowing the caught Throwable fits the throws clause because Java's precise
                // rethrow lets through only the checked exceptions the try body can throw.
                throw error;
            }
        } else {
            connectHttp();
        }
        // Reached after either branch has filled responseCode, responseBody and responseHeaders.
        return new HttpResponse.HttpResponseBuilder().setStatusCode(this.responseCode).setBody(this.responseBody).setHeaders(this.responseHeaders).build();
    }

    /**
     * Plain-HTTP counterpart of the HTTPS branch in execute, with the same header, method, body,
     * gzip and cleanup handling but no TLS setup; it fills the same response fields.
     */
    private void connectHttp() throws IOException {
        HttpURLConnection conn = null;
        OutputStream outputStream = null;
        try {
            conn = (HttpURLConnection) new URL(this.url).openConnection();
            conn.setConnectTimeout(this.connectTimeout);
            conn.setReadTimeout(this.readTimeout);
            if (this.requestHeaders != null && this.requestHeaders.getHeaders() != null) {
                for (String key : (Set<String>) this.requestHeaders.getHeaders().keySet()) {
                    conn.setRequestProperty(key, this.requestHeaders.getHeader(key));
                }
            }
            if (this.method.equalsIgnoreCase("POST")) {
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                if (this.params != null && this.params.getParams() != null && this.params.getParams().size() > 0) {
                    byte[] bytes = this.params.toString().getBytes("UTF-8");
                    conn.setRequestProperty("Content-Length", Integer.toString(bytes.length));
                    outputStream = conn.getOutputStream();
                    outputStream.write(bytes);
                    outputStream.flush();
                }
            } else if (this.method.equalsIgnoreCase("GET")) {
                conn.setRequestMethod("GET");
            } else {
                throw new IllegalArgumentException("unsupported http method:" + this.method);
            }
            this.responseCode = conn.getResponseCode();
            this.responseStream = conn.getInputStream();
            this.responseHeaders = new Headers.HeadersBuilder().putAll(conn.getHeaderFields()).build();
            if (this.responseStream != null && "gzip".equals(conn.getContentEncoding())) {
                this.responseStream = new GZIPInputStream(this.responseStream);
            }
            this.responseBody = StreamUtils.readBytes(this.responseStream);
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e) {
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                }
            }
            if (this.responseStream != null) {
                try {
                    this.responseStream.close();
                } catch (Exception e) {
                }
            }
        } catch (Throwable error) {
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e) {
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                }
            }
            if (this.responseStream != null) {
                try {
                    this.responseStream.close();
                } catch (Exception e) {
                }
            }
            throw error;
        }
    }
}
