/*
 * checks how SelfClosingOutputStream handles failure: a write on a socket that was never connected
 * throws IOException, while a failed write on a connected socket is not rethrown, closes that
 * socket and makes later writes skip the underlying stream.
 */
package com.sun.util.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.Test;

public class SelfClosingOutputStreamTest {

    @Test(expected = IOException.class)
    public void writeOnUnconnectedSocketThrows () throws IOException {
        new SelfClosingOutputStream(new ByteArrayOutputStream(), new Socket()).write(1);
    }

    @Test
    public void failedWriteClosesSocketAndLaterWritesAreDropped () throws IOException {
        // a one-element array lets the anonymous stream count its calls.
        final int[] calls = {0};
        OutputStream broken = new OutputStream() {
            public void write (int b) throws IOException {
                calls[0]++;
                throw new IOException("broken pipe");
            }
        };
        try (ServerSocket server = new ServerSocket(0);
             Socket sock = new Socket("localhost", server.getLocalPort())) {
            SelfClosingOutputStream out = new SelfClosingOutputStream(broken, sock);
            out.write(new byte[] {1, 2});
            assertTrue(sock.isClosed());
            out.write(3);
            // one call only, since the array write stopped at its first byte and write(3) never
            // reached the broken stream.
            assertEquals(1, calls[0]);
        }
    }
}
