/*
 * Describes one request (method, URL, optional form fields and headers) that HttpExecutor turns
 * into an HttpConnection. Only the URL can change after build, which HttpExecutor uses to point
 * the request at a redirect target.
 */
package http;

public class HttpRequest {
    private String method;
    private FormParams params;
    private Headers headers;
    private String url;

    HttpRequest(HttpRequestBuilder httpRequestBuilder) {
        this.url = httpRequestBuilder.url;
        this.method = httpRequestBuilder.method;
        this.params = httpRequestBuilder.params;
        this.headers = httpRequestBuilder.headers;
    }

    public FormParams getParams() {
        return this.params;
    }

    public String getUrl() {
        return this.url;
    }

    public String getMethod() {
        return this.method;
    }

    public Headers getHeaders() {
        return this.headers;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public static class HttpRequestBuilder {
        FormParams params;
        /**
         * Defaults are GET and an empty Headers object, so a request built without headers still
         * has a non-null map to iterate; params stay null, which sends no query and no body.
         */
        String method = "GET";
        String url;
        Headers headers = new Headers.HeadersBuilder().build();

        public HttpRequestBuilder useGet() {
            this.method = "GET";
            return this;
        }

        public HttpRequestBuilder setParams(FormParams params) {
            this.params = params;
            return this;
        }

        public HttpRequestBuilder setHeaders(Headers headers) {
            this.headers = headers;
            return this;
        }

        public HttpRequest build() {
            // Only null is rejected here; an empty or non-HTTP URL passes and is rejected later by
            // HttpConnectionBuilder.build.
            if (this.url == null) {
                throw new IllegalStateException("url == null");
            }
            return new HttpRequest(this);
        }

        public HttpRequestBuilder usePost() {
            this.method = "POST";
            return this;
        }

        public HttpRequestBuilder setUrl(String url) {
            this.url = url;
            return this;
        }
    }
}
