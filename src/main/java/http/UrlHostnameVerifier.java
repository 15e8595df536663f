/*
 * Hostname check for HttpConnection's HTTPS branch, delegating to the current default verifier of
 * HttpsURLConnection.
 */
package http;

import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Verifies the session against the host of the requested URL.
 */
final class UrlHostnameVerifier implements HostnameVerifier {
    final HttpConnection connection;
    private final URL url;

    UrlHostnameVerifier(HttpConnection connection, URL url) {
        this.connection = connection;
        this.url = url;
    }

    @Override
    public final boolean verify(String hostname, SSLSession session) {
        // Checks the session against the host taken from the request URL, not against the hostname
        // argument.
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(this.url.getHost(), session);
    }
}
