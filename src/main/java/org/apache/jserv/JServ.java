/*
 * The servlet engine's start: reads the properties file named on the command line, sets up the
 * log, one servlet manager per zone and the server's semaphore, then starts the monitor thread
 * with the process manager's host and port, the group and the JVM index given on the command line.
 */
package org.apache.jserv;

import java.io.IOException;
import java.util.Hashtable;

import org.apache.java.lang.Semaphore;
import org.apache.java.util.Configurations;
import org.apache.java.util.ExtendedProperties;

/**
 * JServ, the servlet engine's main class.
 *
 */
public class JServ implements JServLogChannels {

    /**
     * Log of the engine; inactive unless the properties file sets "log" to true.
     */
    public static JServLog log = new JServLog();

    /**
     * Servlet managers by zone name.
     */
    public static Hashtable servletManagerTable = new Hashtable();

    /**
     * Starts JServ.
     *
     * @param args properties file, process manager's host and port, group name, JVM index
     */
    public static void main(String[] args) throws IOException {
	// Check the arguments
	if (args.length < 5) {
	    System.err.println("usage: JServ <properties file> <process manager host> " +
			       "<process manager port> <group> <JVM index>");
	    System.exit(1);
	}
	String confFile = args[0];

	// Read the properties file; an unreadable one leaves the defaults, and the monitor
	// reports it again when it reads the file itself.
	ExtendedProperties properties;
	try {
	    properties = new ExtendedProperties(confFile);
	} catch (IOException e) {
	    System.err.println("JServ: error reading configuration file " + confFile + ": " + e);
	    properties = new ExtendedProperties();
	}
	Configurations confs = new Configurations(properties);

	// Set up the log: to "log.file", else to standard error, when "log" is true
	if (confs.getBoolean("log", false))
	    log = new JServLog(confs.getString("log.file", null));

	// Create one servlet manager per zone listed in "zones"
	for (String zone : confs.getString("zones", "").split(",")) {
	    zone = zone.trim();
	    if (zone.length() > 0)
		servletManagerTable.put(zone, new JServServletManager(zone));
	}

	// Create the server's semaphore, one permit per connection served at once
	Semaphore semaphore = new Semaphore((int) confs.getLong("maxConnections", 50));

	// Start the monitor
	JServMonitor monitor = new JServMonitor();
	monitor.init(args[1], args[2], args[3], (int) confs.getLong("port", 8007),
		     Integer.parseInt(args[4]), confFile, semaphore);
	monitor.start();
    }
}
