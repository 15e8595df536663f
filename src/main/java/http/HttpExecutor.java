/*
 * Runs an HttpRequest through a fresh HttpConnection with this executor's timeouts and follows at
 * most one 301 or 302 redirect. setRequest must be called before execute, and the request object
 * is updated in place to the redirect target.
 */
package http;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

public class HttpExecutor {
    private HttpRequest request;
    /**
     * Both default to 5000 ms in the builder; values at or below zero are replaced with 5000 again
     * by HttpConnectionBuilder.
     */
    private int connectTimeout;
    private int readTimeout;

    HttpExecutor(HttpExecutorBuilder httpExecutorBuilder) {
        this.connectTimeout = httpExecutorBuilder.connectTimeout;
        this.readTimeout = httpExecutorBuilder.readTimeout;
    }

    public HttpExecutor setRequest(HttpRequest request) {
        this.request = request;
        return this;
    }

    public HttpResponse execute() throws IOException, KeyManagementException, NoSuchAlgorithmException {
        HttpResponse response = new HttpConnection.HttpConnectionBuilder().setConnectTimeout(connectTimeout).setReadTimeout(readTimeout).setMethod(request.getMethod()).setUrl(request.getUrl()).setParams(request.getParams()).setHeaders(request.getHeaders()).build().execute();
        // Follow a single redirect
        if (response.getStatusCode() == 301 || response.getStatusCode() == 302) {
            // A missing Location gives "" from getHeader, which HttpConnectionBuilder.build
            // rejects, and a relative Location such as "/next" fails its scheme check. A second
            // 301 or 302 is returned to the caller as is, and GET fields are appended again to the
            // new URL.
            String url = response.getHeaders().getHeader("Location");
            request.setUrl(url);
            response = new HttpConnection.HttpConnectionBuilder().setConnectTimeout(connectTimeout).setReadTimeout(readTimeout).setMethod(request.getMethod()).setUrl(url).setParams(request.getParams()).setHeaders(request.getHeaders()).build().execute();
        }
        return response;
    }

    public static class HttpExecutorBuilder {
        int connectTimeout = 5000;
        int readTimeout = 5000;

        public HttpExecutorBuilder setConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public HttpExecutorBuilder setReadTimeout(int readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }

        public HttpExecutor build() {
            return new HttpExecutor(this);
        }
    }
}
