/*
 * Checks that readLine strips both CRLF and LF endings, returns a final unterminated line whole,
 * and yields null once the stated byte count is consumed.
 */
package com.oreilly.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.misavo.webeasy.ServletTestBase;

public class MultipartInputStreamHandlerTest {
    @Test
    public void linesLoseOnlyTheirLineEnds() throws Exception {
        // ISO-8859-1 encodes each character as one byte, so body.length is exactly ten, matching
        // the text.
        byte[] body = "one\r\ntwo\nx".getBytes("ISO-8859-1");
        MultipartInputStreamHandler lines =
            new MultipartInputStreamHandler(ServletTestBase.inputStream(body), body.length);
        assertEquals("one", lines.readLine());
        assertEquals("two", lines.readLine());
        assertEquals("x", lines.readLine());
        assertNull(lines.readLine());
    }
}
