/*
 * The engine's log: one time-stamped line per message with its channel, written to a file or to
 * standard error.
 */
package org.apache.jserv;

import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Log of JServ.
 *
 */
public class JServLog {

    /**
     * True when the log writes; callers test it before each message.
     */
    public boolean active;

    /**
     * Where the lines go.
     */
    private PrintWriter writer;

    /**
     * Time stamp put before each line.
     */
    private SimpleDateFormat stamp = new SimpleDateFormat("[dd/MM/yyyy HH:mm:ss:SSS] ");

    /**
     * An inactive log, writing nothing.
     */
    public JServLog() {
    }

    /**
     * An active log.
     *
     * @param file file to append to, or null for standard error
     */
    public JServLog(String file) throws IOException {
	// Each line is flushed as it is written
	writer = new PrintWriter(file == null ? new OutputStreamWriter(System.err)
				 : new FileWriter(file, true), true);
	active = true;
    }

    /**
     * Writes one line.
     *
     * @param channel channel of the message, e.g. "debug"
     * @param message the message
     */
    public synchronized void log(String channel, String message) {
	if (active)
	    writer.println(stamp.format(new Date()) + "<" + channel + "> " + message);
    }

    /**
     * Writes out what is buffered.
     */
    public synchronized void flush() {
	if (active)
	    writer.flush();
    }
}
