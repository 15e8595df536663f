/*
 * Checks that readText decodes with the named charset and ends the text with a newline.
 */
package http;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StreamUtilsTest {
    @Test
    public void readTextDecodesWithTheGivenEncoding() throws Exception {
        assertEquals("é\n", StreamUtils.readText(StreamUtils.toInputStream(new byte[]{(byte) 0xE9}), "ISO-8859-1"));
    }
}
