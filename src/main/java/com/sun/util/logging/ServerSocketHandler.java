package com.sun.util.logging;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedList;
import java.util.logging.Filter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;
import java.util.logging.XMLFormatter;

/**
  * ServerSocketHandler is a log Handler that sends its formatted output to a
  * remote Socket.  ServerSocketHandler computes the destination socket based on
  * its configuration and starts the server on a new separate thread.
  * 
  * A ServerSocketHandler initializes itself using properties of its class name:
  *
  * <ul>
  * <li>	String ServerSocketHandler.level
  * 		specifies this Handler's logging Level for Handling purposes.
  * <li> Filter ServerSocketHandler.filter
  * 		specifies the default filter for this Handler
  * <li> Formatter ServerSocketHandler.formatter
  * 		specifies the default formatter for this Handler
  * <li> String ServerSocketHandler.encoding
  * 	specifies the default encoding for this Handler
  * <li> int ServerSocketHandler.port
  * 		specifies the default port for this Handler
  * <li> int ServerSocketHandler.priority
  * 		specifies the default thread priority for this Handler
  * <li> int ServerSocketHandler.buffersize
  * 		specifies the max number of entries that can be held in a fixed buffer    
  * </ul>
  */
public class ServerSocketHandler extends StreamHandler {

    private static final int offvalue = Level.OFF.intValue();
    private Socket sock = null;
    private int port = -1;
    private int buffersize = 2;
    protected boolean closed = false;
    protected static int prio = Thread.NORM_PRIORITY;
    protected LoggerThread logger = null;
    protected ServerSocketListenerThread sslt = null;
    protected static final int TIMEOUT = 10000;
    protected final LinkedList queue = new LinkedList();

    /**
      * do the required setup for object instances.  This method is separated
      * so that the public constructors can be overloaded to account for
      * different parameters appropriately.
     */
    private synchronized void configure () {
        LogManager manager = LogManager.getLogManager();
        String cname = getClass().getName();

        // set the level filter
        setLevel(manager.getLevelProperty(cname +".level", Level.ALL));
        setFilter(manager.getFilterProperty(cname +".filter", null));

        // XMLFormatter is set on by default
        setFormatter(manager.getFormatterProperty(cname +".formatter", new XMLFormatter()));

        try {
            setEncoding(manager.getStringProperty(cname +".encoding", null));
        } catch (Exception ex1) {
            try {
                setEncoding(null);
            } catch (Exception ex2) {
                // doing a setEncoding with null should always work.
            }
        }

        // set the port number
        port = manager.getIntProperty(cname+".port", 0);
        
        // set the thread priority
        prio = manager.getIntProperty(cname+".priority", Thread.NORM_PRIORITY);
        
        // set the maximum number of entries
        buffersize = manager.getIntProperty(cname+".buffersize", 30);
	
	}

    /**
     * the main constructor for ServerSocketHandler.
     * the constructor calls the configure method to get
     * all constructor values from properties.
     */
    public ServerSocketHandler () throws IOException {
        configure();
        // The listener runs on its own daemon thread, so the constructor returns before any client
        // connects.
        sslt = new ServerSocketListenerThread(this, port, prio);
	    try { sslt.start(); }
        catch (IllegalThreadStateException ex) {
	        System.err.println("Unable to start ServerSocketHandler Thread!");
        }
    }

    /**
     * the secondary constructor for ServerSocketHandler, allowing for
     * overriding of the port number and thread priority properties.
     */
    public ServerSocketHandler (int port, int prio) throws IOException {
        configure();
        this.port = port;
        // prio is static, so this value applies to every handler instance, not just this one.
        this.prio = prio;
        sslt = new ServerSocketListenerThread(this, port, prio);
	try {sslt.start();}
        catch (IllegalThreadStateException ex) {
	    System.err.println("Unable to start ServerSocketHandler Thread!");
        }
    }

    private synchronized void setStream (Socket tempsock, LoggerThread logger)
    throws IOException {
        sock = tempsock;
        this.logger = logger;
        OutputStream out = sock.getOutputStream();
        BufferedOutputStream bout = new BufferedOutputStream(out);
        SelfClosingOutputStream sout =
	    new SelfClosingOutputStream(bout, sock);
        // StreamHandler flushes and closes any earlier stream here, so the previous client's
        // stream is closed.
        setOutputStream(sout);
        // Reopens the handler after a disconnect. Without this, every queued entry would be
        // skipped.
        closed = false;
    }

    /**
      * overridden method for closing this handler's open streams.
      */
    public synchronized void close() throws SecurityException {
        super.close();
        closed = true;
        if (sock != null) {
	    try { sock.close(); }
	    catch (IOException ix) {};
	}
        if (logger != null) {
            logger.run = false;			// kill the logger thread
        }
        if (sslt != null) {
            // Closing the server socket makes a blocked accept throw. Because run is already
            // false, the listener exits quietly.
            sslt.run = false;			// stop the listener thread
            if (sslt.serversock != null) {
                try { sslt.serversock.close(); }	// and free its port
                catch (IOException ix) {};
            }
        }
        sock = null;
    }

    /**
      * helper method for determining if this object should log the given 
      * LogRecord.
      *
      * @return true if the record should be loggged according to the filtering 
      *				and level rules.
      */
    public boolean isLoggable (LogRecord record) {
        if (record == null) return false;

        // check level
        int levelValue = getLevel().intValue();
        // Records below the handler level are rejected. A handler set to OFF rejects everything,
        // even records logged at OFF.
        if (record.getLevel().intValue() < levelValue || levelValue == offvalue) {
            return false;
        }

        // check custom filter
        Filter filter = getFilter();
        if (filter == null) return true;
        return filter.isLoggable(record);
    }

   /**
     * publish a LogRecord.
     */
  	public synchronized void publish (LogRecord record) {
  	    boolean lostData = false;
		if (!isLoggable(record)) return;

		// Asking for the source method makes LogRecord infer its caller now, on the publishing
		// thread, before the record moves to the writer thread.
		record.getSourceMethodName();
                LogEntry entry = new LogEntry(record, this);
		synchronized (queue) {
	       // Drops the oldest entries until there is room for one more. The isEmpty check ends the
	       // loop on an empty list when buffersize is zero or negative.
	       while (queue.size() >= buffersize && !queue.isEmpty()) {
		        queue.removeFirst();
			lostData = true;
	       }
		   // With buffersize 30 and 30 queued, the loop leaves 29. One more is removed for the
		   // notice, then the notice and the new entry bring the count back to 30.
		   if (lostData) {
			    // If the queue is empty, the notice takes the time of the new entry.
			    LogEntry oldLogEntry = queue.isEmpty() ? entry : (LogEntry) queue.removeFirst();
			    LogRecord dataLostRecord = new LogRecord(Level.FINE, "Some log information lost");
			    // attribute the notice to this handler's logger name
			    dataLostRecord.setLoggerName(
				"com.sun.util.logging.ServerSocketHandler");
			    // use the time of the entry the notice replaces
			    dataLostRecord.setMillis(oldLogEntry.getRecordMillis());
			    // add the notice at the beginning of the queue.
			    // If the queue is empty, a lost packet notice would be the
			    // next entry
			    queue.addFirst(new LogEntry(dataLostRecord, this));
		   }
		   // add the current LogEntry to the queue
	       queue.addLast(entry);
	       // Wakes a LoggerThread that is waiting on the queue.
	       queue.notifyAll();
        }
        
		
	
 	}

  	/*
  	 * publishImpl is called by a queued LogEntry from the LoggerThread
  	 * to perform the actual logging of the LogRecord to the
  	 * remote stream
  	 */
  	protected synchronized void publishImpl(LogRecord record) {
	    // if the socket is closed, prevent this from going any further!
		if (sock == null || sock.isClosed()) {
			// While closed is true, LogEntry.flush drops queued records until a new connection
			// calls setStream.
			closed = true;
			logger.run = false;
			return;
		}
		
	    // Flushing each record pushes it through the BufferedOutputStream, so the client does not
	    // wait for the buffer to fill.
	    super.publish(record);
	    super.flush();
	}
  
    /***********************************************************************
      *
      * inner thread that waits for a connection, then issues the write
      *
      ***********************************************************************/
    protected class ServerSocketListenerThread extends java.lang.Thread {
        protected boolean run = true;
        protected int port = -1;
        protected int prio = Thread.NORM_PRIORITY;
        protected ServerSocketHandler ssHdlr = null;
        protected LoggerThread loggerthread = null;
        protected ServerSocket serversock = null;

        public ServerSocketListenerThread (ServerSocketHandler ssHdlr, int port, int prio) {
            // modify the javathread behavior:
            setDaemon(true);
            setName("ServerSocketListenerThread-"+System.identityHashCode(this));
            this.port = port;
            this.prio = prio;
            this.ssHdlr = ssHdlr;
        }

        public void run() {
            Socket tempsock = null;

            // validate the port
            if (port < 0 || port > 65535) {
                return;
            }
       
            // initiate waiting for connection
            while (run) {
                if (serversock == null) {
                    try {
                        serversock = new ServerSocket(port);
                        System.err.println("LogHandler waiting for incoming connection on port " +
			    serversock.getLocalPort());
                    }
                    catch (IOException ex) {
                        System.err.println(
			    "ServerSocketHandler.LoggerThread: "+
			    "Unable to create ServerSocket on port " + port + ". Stopping!");
			    run=false;
			    continue;
                    }
                }
                
                try { tempsock = serversock.accept(); }
                catch (IOException ex) {
                    // After close() the accept failure is expected, so it is only reported while
                    // still running.
                    if (run) System.err.println("Error in ServerSocket.accept()");
		    run=false;
		    continue;
                }

		// if there's a logger already running, kill it.
		if (loggerthread != null) {
                    // Only one client is served at a time. A new connection stops the previous
                    // writer before its stream is replaced.
                    loggerthread.stopRunningAndDie();
                }

                // create a new thread and pass the socket to the handler
                loggerthread = new LoggerThread(ssHdlr, prio);
		
		try { ssHdlr.setStream(tempsock, loggerthread); }
		catch (IOException ie) {
		    System.err.println(
			"ServerSocketHandler: Error opening new OutputStream");
		}

		// start the motor
		try { loggerthread.start(); }
		catch (IllegalThreadStateException ie) {
		    System.err.println(
			"ServerSocketHandler: trying to restart a LoggerThread");
		}

            }

            // the loop has ended: free the port
            if (serversock != null) {
                try { serversock.close(); }
                catch (IOException ex) {}
            }

        }
        
    }

    /***********************************************************************
      *
      * an inner thread for executing writes to the connected socket for the
      * entries queued by publish.
      *
      ***********************************************************************/
    protected class LoggerThread extends java.lang.Thread {
        protected boolean run = true;
        protected int currentPrio = Thread.NORM_PRIORITY;
        protected ServerSocketHandler ssHdlr = null;

        public LoggerThread (ServerSocketHandler ssHdlr, int prio) {
            // modify the javathread behavior:
            setDaemon(true);
	    setName("ServerSocketHandlerWriter-"+System.identityHashCode(this));
            setPriority(prio);
            this.currentPrio = prio;
	    this.ssHdlr = ssHdlr;
        }

       public void run() {
	   while (run) {
		   try {
			   LogEntry entry = null;
				
			   synchronized(ssHdlr.queue) {
				   if (ssHdlr.queue.isEmpty()) {
					   // The timeout makes the writer recheck run at least every ten seconds, even
					   // when nothing is published.
					   ssHdlr.queue.wait(TIMEOUT);
				   }

						// The queue may still be empty
	            		// in the case where wait() timed
			    		// out.
				   if (!ssHdlr.queue.isEmpty()) {
					   entry = (LogEntry) ssHdlr.queue.removeFirst();
				   }
			   }

			   if (entry!=null) {
				   entry.flush();
			   }
		   } catch (InterruptedException x) {
			   Thread.interrupted(); // clear interrupted state
		   } catch (Exception x) {
    			   x.printStackTrace();
		   }
       	    }
      }

       protected void stopRunningAndDie() {

		run = false; // shutdown the writer thread

		synchronized(ssHdlr.queue) {
			// Wakes the writer from its wait so it sees run is false without waiting out the
			// timeout.
			ssHdlr.queue.notifyAll(); // wakeup the writer thread
		}

		if (this.isAlive()) {
			try {
				// Waits at most one second; the listener then carries on even if the old writer
				// has not finished.
				join(1000);  // wait for writer to complete
			} catch (InterruptedException ignore) {
				interrupt(); // interrupt the writer thread
			}
		}

       }

    } // LoggerThread

    /***********************************************************************
      *
      * an inner class that wraps LogRecords before they're queued inside the
      * buffer
      *
      ***********************************************************************/
     protected class LogEntry {
 	    private LogRecord record;
 	    private ServerSocketHandler handler;

 	    public LogEntry(LogRecord record, ServerSocketHandler handler) {
 		    this.record = record;
 		    this.handler = handler;
 	    }

 	    public long getRecordMillis () {
 		    return record.getMillis();
 	    }

 	    public boolean flush () {
 		    // An entry taken from the queue while the handler is closed is lost, not requeued.
 		    if (handler.closed) {
 				return false;
 		}
 		    handler.publishImpl(record);
 		    return true;
 	    }

    }
    
}
