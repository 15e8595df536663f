/*
 * Holds the status, raw body bytes and headers of a finished request, as assembled by
 * HttpConnection, and decodes the body as UTF-8 text or JSON on demand. Each decode call reads the
 * bytes again.
 */
package http;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * http response
 */
public final class HttpResponse {
    private int statusCode;
    private byte[] body;
    private Headers headers;

    HttpResponse(HttpResponseBuilder httpResponseBuilder) {
        this.statusCode = httpResponseBuilder.statusCode;
        this.body = httpResponseBuilder.body;
        this.headers = httpResponseBuilder.headers;
    }

    public final JSONObject getJson() throws JSONException {
        return new JSONObject(getBodyString());
    }

    /**
     * Decoding goes through StreamUtils.readUtf8, which ends every line with "\n", so "a\r\nb"
     * comes back as "a\nb\n"; any exception, such as one from a null body, yields null.
     */
    public final String getBodyString() {
        String str = null;
        try {
            str = StreamUtils.bytesToString(this.body);
        } catch (Exception e) {
        }
        return str;
    }

    public final JSONArray getJsonArray() throws JSONException {
        // An empty body yields an empty array instead of the parse error new JSONArray("") would
        // raise.
        if (getBodyString().length() == 0) {
            return new JSONArray();
        }
        return new JSONArray(getBodyString());
    }

    public final Headers getHeaders() {
        return this.headers;
    }

    public final boolean isSuccessful() {
        return this.statusCode >= 200 && this.statusCode < 300;
    }

    public final int getStatusCode() {
        return this.statusCode;
    }

    public static class HttpResponseBuilder {
        byte[] body;
        Headers headers;
        /**
         * -1 marks a status that was never set.
         */
        int statusCode = -1;

        public HttpResponseBuilder setStatusCode(int statusCode) {
            this.statusCode = statusCode;
            return this;
        }

        public HttpResponseBuilder setHeaders(Headers headers) {
            this.headers = headers;
            return this;
        }

        public HttpResponse build() {
            return new HttpResponse(this);
        }

        public HttpResponseBuilder setBody(byte[] body) {
            this.body = body;
            return this;
        }
    }
}
