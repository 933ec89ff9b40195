package com.oreilly.servlet;

import java.io.IOException;

import javax.servlet.ServletInputStream;

/**
 * Reads lines from a servlet input stream, stopping once the expected
 * number of bytes has been read.
 */
class MultipartInputStreamHandler
{
  ServletInputStream in;
  int totalExpected;
  int totalRead = 0;
  byte[] buf = new byte[8 * 1024];

  public MultipartInputStreamHandler(ServletInputStream in,
                                     int totalExpected) {
    this.in = in;
    this.totalExpected = totalExpected;
  }

  // Returns null if no bytes are available.
  public String readLine() throws IOException {
    StringBuffer sbuf = new StringBuffer();
    int result;

    do {
      result = readLine(buf, 0, buf.length);  // does +=
      if (result != -1) sbuf.append(new String(buf, 0, result, "ISO-8859-1"));
    } while (result == buf.length);  // loop only if the buffer was filled

    if (sbuf.length() == 0) {
      return null;  // nothing read, must be at the end of stream
    }

    // Cut off the trailing \n or \r\n
    int len = sbuf.length();
    if (sbuf.charAt(len - 1) == '\n' && (len < 2 || sbuf.charAt(len - 2) != '\r')) {
      sbuf.setLength(len - 1);
    }
    else if (sbuf.charAt(len - 1) == '\n') {
      sbuf.setLength(len - 2);
    }

    return sbuf.toString();
  }

  public int readLine(byte b[], int off, int len) throws IOException {
    if (totalRead >= totalExpected) {
      return -1;
    }
    else {
      int result = in.readLine(b, off, len);

      if (result > 0) {
        totalRead += result;
      }

      return result;
    }
  }
}
