/*
 * Holds header names mapped to lists of values, built by HeadersBuilder from any such map, such as
 * a URLConnection's header fields; HttpConnection reads request headers from it and stores
 * response headers in it.
 */
package http;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * http headers
 */
public class Headers {
    private HashMap headers;

    Headers(HeadersBuilder headersBuilder) {
        this.headers = headersBuilder.headers;
    }

    /**
     * Joins all values for the name with ";", so ["a","b"] gives "a;b"; an unknown name, a null
     * map or a null list gives an empty string.
     */
    public String getHeader(String name) {
        StringBuilder result = new StringBuilder();
        if (this.headers != null && this.headers.containsKey(name) && this.headers.get(name) != null) {
            int i = 0;
            while (i < ((List) this.headers.get(name)).size()) {
                result.append((String) ((List) this.headers.get(name)).get(i));
                if (i < ((List) this.headers.get(name)).size() - 1) {
                    result.append(";");
                }
                i = i + 1;
            }
        }
        return result.toString();
    }

    public HashMap getHeaders() {
        return this.headers;
    }

    public static class HeadersBuilder {
        HashMap headers = new HashMap();

        public HeadersBuilder putAll(Map headers) {
            for (String key : (Set<String>) headers.keySet()) {
                this.headers.put(key, (List) headers.get(key));
            }
            return this;
        }

        public Headers build() {
            return new Headers(this);
        }
    }
}
