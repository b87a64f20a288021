/*
 * exercises ServerSocketHandler over real loopback sockets: each test gives the handler a free
 * port, attaches it to a logger of its own, logs records, connects as a client and reads the
 * stream byte by byte until an expected marker arrives. Records logged before any client connects
 * are buffered and sent once one does. Without a configured formatter each client's stream opens
 * with a <log> head and ends with </log> when the handler closes or another client takes over.
 * Tests that load properties through java.util.logging.LogManager reset it afterwards so the next
 * test starts from defaults.
 */
package com.sun.util.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.junit.Test;

public class ServerSocketHandlerTest {

    private int port;
    /**
     * holds the last handler passed to start so tests can inspect its logger and sslt fields.
     */
    private ServerSocketHandler handler;

    /**
     * binding port 0 lets the system pick a free port, which is closed again so the handler can
     * bind the same number.
     */
    private static int freePort () throws IOException {
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    /** adds the handler to a logger of its own that lets every level through. */
    private Logger start (String name, ServerSocketHandler h) {
        handler = h;
        Logger log = Logger.getLogger(name);
        log.setLevel(Level.ALL);
        log.setUseParentHandlers(false);
        log.addHandler(h);
        return log;
    }

    /** connects once the handler's listener thread has opened the port. */
    private Socket connect () throws Exception {
        // a refused connection is retried every 100 ms, 51 attempts or about five seconds, before
        // the exception is passed on.
        for (int i = 0; ; i++) {
            try {
                Socket s = new Socket("localhost", port);
                // a five-second read timeout makes read fail rather than hang when an expected
                // marker never arrives.
                s.setSoTimeout(5000);
                return s;
            } catch (ConnectException ex) {
                if (i == 50) throw ex;
                Thread.sleep(100);
            }
        }
    }

    /** reads until the text holds until, or to the end of the stream when until is null. */
    private static String read (Socket s, String until) throws IOException {
        StringBuilder text = new StringBuilder();
        int c;
        // the marker is checked before each read so the loop stops as soon as it appears instead
        // of blocking on a byte that may never come; each byte becomes one char.
        while ((until == null || text.indexOf(until) < 0) && (c = s.getInputStream().read()) != -1) {
            text.append((char) c);
        }
        return text.toString();
    }

    @Test
    public void handlerMadeInCodeSendsRecordsInOrderAndTailOnClose () throws Exception {
        port = freePort();
        // the second argument, 7, becomes the priority of the handler's logger thread, checked
        // below.
        Logger log = start("test.code", new ServerSocketHandler(port, 7));
        Socket client = connect();
        log.info("one");
        log.info("two");
        String text = read(client, "<message>two</message>");
        assertTrue(text.contains("<log>"));
        assertTrue(text.indexOf("<message>one</message>") < text.indexOf("<message>two</message>"));
        assertEquals(7, handler.logger.getPriority());
        handler.close();
        // close writes the tail and ends the stream, so reading to the end finds </log>.
        assertTrue(read(client, null).endsWith("</log>\n"));
        handler.sslt.join(5000);
        new ServerSocket(port).close();  // the listener has ended and the port is free again
    }

    @Test
    public void configuredHandlerReadsItsProperties () throws Exception {
        port = freePort();
        // each property starts with a newline, so the concatenation gives one key=value per line.
        String p = "\ncom.sun.util.logging.ServerSocketHandler.";
        String props = p + "port=" + port + p + "level=INFO" + p + "formatter=java.util.logging.SimpleFormatter"
            + p + "buffersize=5" + p + "priority=high\n";
        LogManager.getLogManager().readConfiguration(new ByteArrayInputStream(props.getBytes()));
        try {
            Logger log = start("test.config", new ServerSocketHandler());
            for (int i = 1; i <= 6; i++) log.info("m" + i);
            Socket client = connect();
            // five entries at most: m1 and m2 are gone, the FINE loss notice is below INFO
            String text = read(client, "INFO: m6");
            assertTrue(text.contains("INFO: m3"));
            // SimpleFormatter writes no <log> head.
            assertFalse(text.contains("m2") || text.contains("<log>") || text.contains("lost"));
            log.fine("hidden");
            log.info("last");
            assertFalse(read(client, "INFO: last").contains("hidden"));
            // "high" is not an integer, so the priority falls back and is expected to be 5.
            assertEquals(5, handler.logger.getPriority());
        } finally {
            // clears the loaded properties so later tests read none of them.
            LogManager.getLogManager().reset();
        }
    }

    @Test
    public void fullBufferDropsOldestAndPutsNoticeFirst () throws Exception {
        port = freePort();
        Logger log = start("test.buffer", new ServerSocketHandler(port, 5));
        // no client is connected yet, so all 35 records go to the buffer; the assertions require
        // it to hold the loss notice then m7 to m35, 30 entries.
        for (int i = 1; i <= 35; i++) log.info("m" + i);
        String text = read(connect(), "<message>m35</message>");
        int notice = text.indexOf("<message>Some log information lost</message>");
        assertTrue(notice > 0 && notice < text.indexOf("<message>m7</message>"));
        assertFalse(text.contains("<message>m6</message>"));

        // with buffersize 1 the notice goes before the newest record
        LogManager.getLogManager().readConfiguration(new ByteArrayInputStream(
            "com.sun.util.logging.ServerSocketHandler.buffersize=1".getBytes()));
        try {
            port = freePort();
            // the two-argument constructor still takes buffersize from the configuration loaded
            // above.
            log = start("test.buffer1", new ServerSocketHandler(port, 5));
            for (int i = 1; i <= 3; i++) log.info("n" + i);
            text = read(connect(), "<message>n3</message>");
            notice = text.indexOf("<message>Some log information lost</message>");
            assertTrue(notice > 0 && notice < text.indexOf("<message>n3</message>"));
            assertFalse(text.contains("n2"));
        } finally {
            LogManager.getLogManager().reset();
        }
    }

    @Test
    public void isLoggableFollowsLevelAndFilter () throws Exception {
        ServerSocketHandler h = new ServerSocketHandler(-1, 5);
        // a null record is not loggable, whatever the level.
        assertFalse(h.isLoggable(null));
        h.setLevel(Level.INFO);
        assertFalse(h.isLoggable(new LogRecord(Level.FINE, "x")));
        assertTrue(h.isLoggable(new LogRecord(Level.INFO, "x")));
        h.setLevel(Level.OFF);
        // level OFF blocks even a record at OFF.
        assertFalse(h.isLoggable(new LogRecord(Level.OFF, "x")));
        h.setLevel(Level.ALL);
        // with level ALL a filter that rejects everything still decides.
        h.setFilter(r -> false);
        assertFalse(h.isLoggable(new LogRecord(Level.INFO, "x")));
    }

    @Test
    public void secondClientTakesOver () throws Exception {
        port = freePort();
        Logger log = start("test.takeover", new ServerSocketHandler(port, 5));
        Socket first = connect();
        log.info("one");
        read(first, "<message>one</message>");
        // the second connection ends the first stream with its tail and gets a fresh head of its
        // own.
        Socket second = connect();
        assertTrue(read(first, null).endsWith("</log>\n"));
        log.info("two");
        assertTrue(read(second, "<message>two</message>").contains("<log>"));
    }

    @Test
    public void clientGoingAwayStopsWriterAndNextClientGetsLaterRecords () throws Exception {
        port = freePort();
        Logger log = start("test.gone", new ServerSocketHandler(port, 5));
        Socket first = connect();
        log.info("one");
        read(first, "<message>one</message>");
        // the writer learns of the closed client only when a write fails, so records keep being
        // logged, up to 50 with 100 ms waits, until the writer thread ends.
        first.close();
        Thread writer = handler.logger;
        for (int i = 0; i < 50 && writer.isAlive(); i++) {
            log.info("gone" + i);
            writer.join(100);
        }
        assertFalse(writer.isAlive());
        // a client connecting after the writer ended still gets a head and the records logged from
        // then on.
        Socket next = connect();
        log.info("next");
        assertTrue(read(next, "<message>next</message>").contains("<log>"));
    }
}
