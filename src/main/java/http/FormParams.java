/*
 * Collects form fields in a HashMap through FormParamsBuilder and renders them URL-encoded;
 * HttpConnection uses that string as a GET query or as a POST body. The built object shares the
 * builder's map, so later addParam calls on the builder still change it.
 */
package http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class FormParams {
    HashMap params;

    public static class FormParamsBuilder {
        HashMap params = new HashMap();

        public FormParams build() {
            return new FormParams(this);
        }

        public FormParamsBuilder addParam(String pName, Object pValue) {
            this.params.put(pName, pValue);
            return this;
        }
    }

    FormParams(FormParamsBuilder formParamsBuilder) {
        this.params = formParamsBuilder.params;
    }

    public final HashMap getParams() {
        return this.params;
    }

    @Override
    public final String toString() {
        StringBuffer buffer = new StringBuffer();
        // Pairs come out in HashMap iteration order; each value must be a non-null String, or the
        // cast or the encode call throws. Example: {a="x y"} gives a=x+y.
        List<String> keys = new ArrayList(this.params.keySet());
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            String value = (String) this.params.get(key);
            if (i != 0) {
                buffer.append("&");
            }
            try {
                buffer.append(URLEncoder.encode(key, "UTF-8"));
                buffer.append("=");
                buffer.append(URLEncoder.encode(value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
            }
        }
        return buffer.toString();
    }
}
