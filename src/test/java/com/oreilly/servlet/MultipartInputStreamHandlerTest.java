package com.oreilly.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

import org.junit.Test;

public class MultipartInputStreamHandlerTest {
    @Test
    public void linesLoseOnlyTheirLineEnds() throws Exception {
        byte[] body = "one\r\ntwo\nx".getBytes("ISO-8859-1");
        final ByteArrayInputStream in = new ByteArrayInputStream(body);
        MultipartInputStreamHandler lines = new MultipartInputStreamHandler(new ServletInputStream() {
            public int read() { return in.read(); }
            public boolean isFinished() { return in.available() == 0; }
            public boolean isReady() { return true; }
            public void setReadListener(ReadListener listener) {}
        }, body.length);
        assertEquals("one", lines.readLine());
        assertEquals("two", lines.readLine());
        assertEquals("x", lines.readLine());
        assertNull(lines.readLine());
    }
}
