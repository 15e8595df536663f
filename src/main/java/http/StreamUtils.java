/*
 * Stream helpers used by the HTTP classes: readBytes drains a connection stream into a byte array,
 * and bytesToString turns body bytes back into UTF-8 text line by line.
 */
package http;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public abstract class StreamUtils {
    public static String readUtf8(InputStream in) throws IOException {
        return readText(in, "UTF-8");
    }

    public static String readText(InputStream in, String encoding) throws IOException {
        StringBuffer outStr = new StringBuffer();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, encoding));
        // Every line terminator becomes "\n", and one is added after the last line too: "ab" gives
        // "ab\n", while empty input gives "".
        while (true) {
            String line = reader.readLine();
            if (line == null) {
                return outStr.toString();
            }
            outStr.append(line);
            outStr.append("\n");
        }
    }

    /**
     * Reads in 4096-byte chunks until read returns -1; the stream is left open for the caller to
     * close.
     */
    public static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] bytes = new byte[4096];
        while (true) {
            int read = in.read(bytes, 0, bytes.length);
            if (read == -1) {
                return out.toByteArray();
            }
            out.write(bytes, 0, read);
        }
    }

    public static InputStream toInputStream(byte[] bytes) {
        return new ByteArrayInputStream(bytes);
    }

    public static String bytesToString(byte[] data) throws IOException {
        return readUtf8(toInputStream(data));
    }
}
