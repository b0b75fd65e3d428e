/*
 * STAND-IN for the web server and the servlets, which are not rebuilt here: starts JServ, then
 * brings what they would bring, one line of standard input each:
 *   request <zone> <servlet> <millis>   a request that holds the server's semaphore while the
 *                                       servlet's service phase runs for millis
 *   sessions <zone> <count>             the zone's number of active sessions
 *   event                               the user event
 */
package org.apache.jserv;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import oracle.dms.instrument.PhaseEvent;

/**
 * Requests, sessions and the user event for JServ.
 *
 */
public class RequestStandIn {

    /**
     * @param args the arguments of JServ.main
     */
    public static void main(String[] args) throws Exception {
	// Start JServ
	JServ.main(args);

	BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
	String line;
	while ((line = in.readLine()) != null) {
	    String[] words = line.trim().split("\\s+");

	    // The user event; the monitor's fields are static, so any instance reaches them
	    if (words[0].equals("event")) {
		new JServMonitor().setEvent();
		continue;
	    }

	    // Find the zone
	    JServServletManager mgr = words.length > 1 ?
		(JServServletManager) JServ.servletManagerTable.get(words[1]) : null;
	    if (mgr == null) {
		System.err.println("unknown zone, line skipped: " + line);
		continue;
	    }

	    if (words[0].equals("sessions"))
		mgr.active = Integer.parseInt(words[2]);
	    else if (words[0].equals("request"))
		request(mgr.getMetrics(words[2], 1).get(ServletMetrics.SERVICE),
			Long.parseLong(words[3]));
	}
    }

    /**
     * Serves one request on a thread of its own.
     *
     * @param service the servlet's service phase
     * @param millis how long the service takes
     */
    private static void request(PhaseEvent service, long millis) {
	new Thread(() -> {
	    try {
		// Hold the server's semaphore while the service phase runs
		JServMonitor.semaphore.acquire();
		long start = service.start();
		Thread.sleep(millis);
		service.stop(start);
		JServMonitor.semaphore.release();
	    } catch (InterruptedException e) {
	    }
	}).start();
    }
}
