/*
 * Wraps an output stream so that any IOException from writing, flushing or closing it closes the
 * given socket instead of reaching the caller. Writes throw only when the socket is null or
 * unconnected, and do nothing once it is closed.
 */
package com.sun.util.logging;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
  * this wraps an OutputStream and its embedded Socket.
  * anytime an IOException occurs during output, the socket is closed.
  * 
  */
public class SelfClosingOutputStream extends FilterOutputStream {
	  
		private Socket sock = null;
		private OutputStream ostream;
		
	  /**
	    * construct the SelfClosingOutputStream from an OutputStream and a socket.
	    */
		public SelfClosingOutputStream (OutputStream ostream, Socket sock) {
			super(ostream);
			this.ostream = ostream;
			this.sock = sock;
		}

		public void write (int b) throws IOException {
			if (sock == null) throw new IOException("OutputStream or Socket do not exist");
			if (!sock.isConnected()) throw new IOException("Socket is not connected");
			// A closed socket drops the byte silently, so callers keep writing after a failure has
			// closed it.
			if (sock.isClosed()) return;
			try {
				ostream.write(b);
			} catch (IOException ie) {
				// The exception is swallowed; with the socket now closed, later writes return at
				// the closed check.
				closeSocket();
			}
		}
		
		/**
		 * Writes the whole array in one call to the wrapped stream, not through the inherited
		 * byte-by-byte loop.
		 */
		public void write (byte[] bytes) throws IOException {
			if (sock == null) throw new IOException("OutputStream or Socket do not exist");
			if (!sock.isConnected()) throw new IOException("Socket is not connected");
			if (sock.isClosed()) return;
			try {
				ostream.write(bytes);
			} catch (IOException ie) {
				closeSocket();
			}
		}

		public void write (byte[] bytes, int offset, int length)  throws IOException {
			if (sock == null) throw new IOException("OutputStream or Socket do not exist");
			if (!sock.isConnected()) throw new IOException("Socket is not connected");
			if (sock.isClosed()) return;
			try {
				ostream.write(bytes, offset, length);
			} catch (IOException ie) {
				closeSocket();
			}
		}

		public void flush () throws IOException {
			try {
				ostream.flush();
			} catch (IOException ie) {
				closeSocket();
			}
		}	  

		public void close () throws IOException {
			try {
				ostream.close();
			} catch (IOException ie) {
				closeSocket();
			}
		}
		
		private void closeSocket () {
			// Any failure while closing is ignored, so this never throws.
			try { sock.close(); } catch (IOException ignored) { }
		}
	
}
