/*
 * Runs as a background thread that reads threshold settings from the JServ configuration file,
 * then wakes every interval to test each configured threshold (heap size, elapsed time, servlet
 * statistics or a user-set flag) and shuts the JVM down once any is met. run() builds a linked
 * list of JServMonitorThreshold nodes through getThreshold and addThreshold, and each loop walks
 * that list through checkThreshold. The servlet checks share static totals that clearServletStats
 * resets and getServletsStats fills at most once per loop. init() must come before start(),
 * because run() needs the file name, ports and semaphore it stores.
 */
package org.apache.jserv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.java.util.Configurations;
import org.apache.java.util.ExtendedProperties;

/**
 * Thread for JServ monitor.
 * Watches the configured thresholds and shuts JServ down once one
 * of them is crossed.
 *
 */
public class JServMonitor extends Thread implements JServLogChannels {
    ////////////////////////////////////////////////////////////////////////////
    // Static Variables
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Threshold, cause by number of requests processed by servlets.
     */
    public static final int RequestsProcessed = 0;

    /**
     * Threshold, cause by average response time of any servlet.
     */
    public static final int AverageResponse = 1;

    /**
     * Threshold, cause by maximum response time for of servlet.
     */
    public static final int MaximumResponse = 2;

    /**
     * Threshold, cause by maximum heap size reached.
     */
    public static final int MaximumHeap = 3;

    /**
     * Threshold, cause by elapsed time.
     */
    public static final int ElapsedTime = 4;

    /**
     * Threshold, cause by user event.
     */
    public static final int UserEvent = 5;

    /**
     * Number of possible thresholds.
     */
    public static final int ThresholdNum = 6;

    /**
     * Default number of seconds between status checks.
     */
    public static final long Interval = 60;

    /**
     * Default number of seconds to perform "graceful shutdown"
     */
    public static final long DefaultTimeout = 60;

    /**
     * So large it will never reached, but nice to be even.
     */
    public static final long SessionTimeout = 10000000;

    /**
     * Apache host name.
     */
    protected static String    apacheHost     = null;

    /**
     * Apache port.
     */
    protected static String    apachePort     = null;

    /**
     * JServ apache module's group name.
     */
    protected static String    groupName      = null;

    /**
     * JServ configuration file name.
     */
    protected static String    confFile       = null;

    /**
     * Server's semaphore counting the active requests.
     */
    protected static org.apache.java.lang.Semaphore semaphore   = null;

    /**
     * JServ port.
     */
    protected static int       jservPort      ;

    /**
     * JServ/JVM index for multi-process module.
     */
    protected static int       jservIndex     ;
    
    /**
     * JServ configuration's table.
     */
    protected static Configurations   confs          = null;

    /**
     * Linked list of the defined thresholds.
     */
    protected static JServMonitorThreshold    thresholdList = null;

    /**
     * Set if particular threshold type is defined.
     */
    protected static boolean[] activeThresholds = new boolean[ThresholdNum];

    /**
     * Monitor's sleeping interval.
     */
    protected static long      interval;

    /**
     * Timeout for quiescent support.
     */
    protected static long      quiescentTimeout;

    /**
     * Time at which process must terminate (for Elapsed Time),
     * in milliseconds.
     */
    protected static long      stopTime;

    /**
     * Start time (for Elapsed Time), in milliseconds.
     */
    protected static long      startTime       ;

    /**
     * Include sessions activity into checks.
     */
    protected static boolean   waitForSessions ;

    /**
     * Total number of requests processed by all servlets of this JServ.
     */
    protected static long      requestsProcessed ;

    /**
     * Average response time (in milliseconds) of any servlet in this JServ.
     */
    protected static long      averageResponse ;

    /**
     * Maximum response time (in milliseconds) of any servlet in this JServ.
     */
    protected static long      maximumResponse ;

    /**
     * Cleared at every loop, set if servlet's statistic collected.
     */
    protected static boolean   cachedServletStats ;

    /**
     * User event state.
     */
    protected static int       userEvent       ;

    /**
     * JServ process's Runtime to get the heap size.
     */
    protected static Runtime   runtime         ;
    
    /**
     * Cache of "recorded metrics" per servlet used in calculation of
     * the 'average response' time thresholds.
     */	
    protected static Hashtable recordedMetrics ;

    /**
     * Phase event measuring the overhead of the monitor loop.
     */
    protected static oracle.dms.instrument.PhaseEvent   loopPhase             = null;

    /**
     * State for DMS to update 'current' user event.
     */
    protected static oracle.dms.instrument.State        userEventState        = null;

    /**
     * State for DMS to update 'elapsed time'.
     */
    protected static oracle.dms.instrument.State        elapsedTimeState      = null;

    /**
     * State for DMS to update 'maximum response time' of the servlet.
     */
    protected static oracle.dms.instrument.State        maximumResponseState  = null;

    /**
     * State for DMS to update 'average response time'.
     */
    protected static oracle.dms.instrument.State        averageResponseState  = null;

    /**
     * State for DMS to update 'requests processed'.
     */
    protected static oracle.dms.instrument.State        requestsProcessedState= null;

    ////////////////////////////////////////////////////////////////////////////
    //   Methods                                                                  //
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Init the JServ monitor.
     * Sets the parameters used by the JServ monitor.
     *
     * @param apacheHost apache host name
     * @param apachePort apache port on that host
     * @param groupName JServ apache module's group name
     * @param jservPort JServ port number to identify the JVM
     * @param jservIndex JServ JVM index number for multi-proc
     * @param confFile JServ configuration
     * @param serverSemaphore server's semaphore
     */
    public void init( String apacheHost, String apachePort, String groupName,
                     int jservPort, int jservIndex,
		     String confFile, org.apache.java.lang.Semaphore serverSemaphore)
    {
	// Every field is static, so these assignments only go through the instance in syntax; all
	// monitor instances share the values, which run() and shutdown() read later.
	this.apacheHost = apacheHost;
	this.apachePort = apachePort;
	this.groupName  = groupName;
	this.jservPort   = jservPort;
	this.jservIndex  = jservIndex;
	this.confFile   = confFile;
	this.semaphore      = serverSemaphore;

	if (JServ.log.active)
	    JServ.log.log("debug", "monitor: apache host = " + apacheHost +
			  ", apache port = " + apachePort +
			  "\n\tgroup = " + groupName +
			  ", jserv port = ["  + jservPort +
			  "], index = " + jservIndex +
			  "\n\tfile = " + confFile);
    }

    ////////////////////////////////////////////////////////////////////////////
    //   CONFIGURATION & STARTUP
    ////////////////////////////////////////////////////////////////////////////

    // Thread for monitoring during JServ processing.  It reads in the
    // configuration specifying thresholds, and monitors defined thresholds
    // until one is crossed.  Thresholds are defined in the "monitor.xxxx"
    // entries of the configuration file.
    //
    // Syntax is:  "monitor.<threshold>: <value>"
    //
    // <threshold> may be any of:
    // .  "maximumHeap", total JVM memory, in kbytes
    // .  "elapsedTime",  seconds elapsed since monitor startup
    // .  "maximumResponseTime", the maximum response time of any servlet, in seconds
    // .  "averageResponseTime", the average response time of any servlet, in seconds
    // .  "requestsProcessed", the number of requests processed by all servlets
    // The "userEvent" threshold is always defined and is triggered by setEvent().
    //
    // Monitor parameters are:
    // .  "monitor.interval", the number of seconds between status checks
    // .  "monitor.quiescentTimeout", the number of seconds to perform
    //    "graceful shutdown", passed to oprocmgr with the Stop command
    // .  "monitor.waitForSessions", whether to wait for active sessions
    //    before terminating.
    // .  "monitor.measureOverhead", true = gather and dump metrics to measure
    //    overhead of monitor thread and DMS event handling.
    // .  "monitor.logFile", name of the log file to dump DMS metrics.  If not
    //    specified, defaults to "/tmp/jserv.$port".
    public void run()
    {
	// Start stamp from loopPhase.start(), handed back to stop() so one phase covers one pass of
	// threshold checks; it stays unused when overhead measuring is off.
	long       phaseStart    = 0;

	// Stays null unless monitor.measureOverhead is true; it then names the file the DMS metrics
	// are dumped to just before shutdown.
	String logFile = null;

	// Initialize variables
	runtime = Runtime.getRuntime();

	// If the configuration cannot be read the thread returns at once, so no threshold is ever
	// checked and the monitor never shuts JServ down.
	try {
	    confs = new Configurations (new ExtendedProperties (confFile));
	} catch (IOException e) {
	    System.err.println ("monitor[" + jservPort + "]: " + 
				"error reading configuration file " +
				confFile + ": " + e);
	    if (JServ.log.active)
		JServ.log.log("jservException", "monitor[" + jservPort + "]: " + 
			      "error reading configuration file: " + e);
		
	    return;
	}

	// Get monitor's sleeping interval.
	this.interval = confs.getLong ("monitor.interval", Interval);
	// A missing, zero or negative monitor.interval falls back to 60 seconds.
	if (interval <= 0) this.interval = Interval;
	if (JServ.log.active)
	    JServ.log.log("debug", "monitor[" + jservPort+ "]: interval is " + interval);
	// Converted to milliseconds for Thread.sleep after being logged in seconds; a setting of 30
	// becomes 30000.
	interval *= 1000;

	// Get waitForSessions
	this.waitForSessions = confs.getBoolean("monitor.waitForSessions", false);
	long defaultTimeout;

	// With waitForSessions the default quiescent timeout is 10,000,000 seconds (about 115 days);
	// otherwise it is 60 seconds. Either default applies only when monitor.quiescentTimeout is
	// absent or negative, and zero is kept.
	if (waitForSessions) {
	    defaultTimeout = SessionTimeout;
	} else {
	    defaultTimeout = DefaultTimeout;
	}

	if (JServ.log.active)
	    JServ.log.log("debug", "monitor[" + jservPort + "]: " +
			  "waitForSessions is " + waitForSessions);

	// Get quiescentTimeout
	this.quiescentTimeout = confs.getLong ("monitor.quiescentTimeout",
					       defaultTimeout);
	// Negative values fall back to the default
	if (quiescentTimeout < 0) this.quiescentTimeout = defaultTimeout;
	if (JServ.log.active)
	    JServ.log.log("debug", "monitor[" + jservPort + "]: " +
			  "quiescent timeout is " + quiescentTimeout);

	// Overhead measuring creates the phase event that the loop starts and stops around each pass,
	// and picks the dump file, defaulting to /tmp/jserv. followed by the JServ port, e.g.
	// /tmp/jserv.8007.
	if (confs.getBoolean("monitor.measureOverhead", false)) {
	    loopPhase = oracle.dms.instrument.PhaseEvent.create
		("/jserv/OPM/Monitor/overhead", "Time to perform the " +
		 "threshold checks.", 127);

	    logFile = confs.getString("monitor.logFile", null);
	    if (logFile == null) {
		logFile = "/tmp/jserv." + jservPort;
	    }
	}

	// Create userEvent threshold
	this.userEventState = oracle.dms.instrument.State.create ("/jserv/OPM/userEvent",
	     "trigger:0/1", "User triggered event.",this.userEvent);
	// The user event threshold is always present with value 1, and because addThreshold prepends,
	// it ends up last in the list and is checked after every other threshold.
	addThreshold ("userEvent", UserEvent, 1);

	JServMonitorThreshold thrd;

	// Create elapsedTime threshold
	if ((thrd = getThreshold ("elapsedTime", ElapsedTime)) != null) {
	    // stopTime is fixed once here in milliseconds: elapsedTime 3600 at startTime T gives T +
	    // 3,600,000, and checkElapsedTime compares the clock against it.
	    this.startTime = System.currentTimeMillis();
	    this.stopTime = this.startTime + (thrd.thresholdValue * 1000);

	    if (JServ.log.active)
		JServ.log.log("debug",
			      "monitor[" + jservPort + "]: " + thrd.thresholdName +
			      ": stop time set to " + stopTime);

	    // Created only when elapsedTime is configured; checkElapsedTime, which updates it, is
	    // reached only through that threshold's list node.
	    this.elapsedTimeState= oracle.dms.instrument.State.create(
		 "/jserv/OPM/elapsedTime", "secs", "Elapsed time",0);
	}

	// Create maximumHeap threshold
	getThreshold ("maximumHeap", MaximumHeap);

	// Create maximumResponseTime threshold
	if ((thrd = getThreshold("maximumResponseTime", MaximumResponse)) != null) {
	    // The configured seconds become milliseconds to match the servlet timings, e.g. 5 becomes
	    // 5000; the DMS state is updated again because addThreshold recorded the unconverted
	    // value.
	    thrd.thresholdValue *= 1000;
	    thrd.thresholdState.update(thrd.thresholdValue);

	    this.maximumResponseState = oracle.dms.instrument.State.create(
			"/jserv/OPM/maximumResponse", "msecs", "Maximum response time for of servlet",0);
	}

	// Create averageResponseTime threshold
	if ((thrd = getThreshold("averageResponseTime", AverageResponse)) != null) {
	    // Same seconds-to-milliseconds conversion as for maximumResponseTime, e.g. 2 becomes 2000,
	    // compared against the per-servlet averages that getServletsStats computes.
	    thrd.thresholdValue *= 1000;
	    thrd.thresholdState.update(thrd.thresholdValue);

	    this.averageResponseState= oracle.dms.instrument.State.create(
		 "/jserv/OPM/averageResponse", "msecs",
		 "Maximum average response time of any servlet",0);
	}
 
	// Create requestsProcessed threshold
	thrd = getThreshold("requestsProcessed", RequestsProcessed);

	// Create requestsProcessed DMS
	if (thrd != null) {
	    this.requestsProcessedState= oracle.dms.instrument.State.create(
		 "/OPM/requestsProcessed", "ops",
		 "Total requests processed by all servlets",0);
	}
	
	// Create statistics cache
	if (this.activeThresholds[JServMonitor.AverageResponse])
	    this.recordedMetrics = new Hashtable (101, 0.75f);

	// Now begin monitoring thresholds
	while (true) {
	    // The sleep comes before the first check, so nothing is tested until one full interval
	    // after startup; any exception, such as an interrupt, only ends the wait early and the
	    // checks then run.
	    try {
		Thread.sleep (interval);
	    } catch (Exception e) {}

	    if (loopPhase != null) {
		phaseStart = loopPhase.start ();
	    }

	    // Clear collected servlet's metrics
	    clearServletStats();

	    // Run through list of defined thresholds checking
	    // if they are triggered.
	    for (JServMonitorThreshold threshold = this.thresholdList; 
		 threshold != null; threshold = threshold.thresholdNext) {
		// The first threshold met ends monitoring: when measuring is on, the phase is closed and
		// the DMS metrics are dumped, then shutdown() runs and ends the process. Thresholds after
		// it in the list are not checked in that pass.
		if (checkThreshold (threshold)) {
		    if (loopPhase != null) {
			loopPhase.stop (phaseStart);
			oracle.dms.spy.Spy.dump (logFile, true, true);
		    }

		    shutdown();
		    return;
		}
	    }

	    // When no threshold triggers, the phase closes here, so each started phase is stopped once
	    // per loop.
	    if (loopPhase != null) {
		loopPhase.stop (phaseStart);
	    }
	}
    }
    
    /**
     * Public interface to generate user event.
     */
    public void setEvent() {
	// Only sets a flag. Shutdown happens when the monitor thread next wakes and checkUserEvent
	// sees 1, which can take up to one interval. The DMS state is skipped if run() has not created
	// it yet.
	this.userEvent = 1;
	if (userEventState != null) this.userEventState.update(this.userEvent);
	if (JServ.log.active)
	    JServ.log.log("debug", "monitor[" + jservPort + "]: " +
			  "userEvent set to 1");
    }

    ////////////////////////////////////////////////////////////////////////////
    /////////////////////// THRESHOLDS                             ////////////
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Get a threshold by name.
     *
     * @param thresholdName
     * @param thresholdType
     * @return Threshold if created, null otherwise.
     */
    private JServMonitorThreshold getThreshold (String thresholdName, int thresholdType)
    {
	long thresholdValue;  // configured value of the threshold

	// See if threshold is defined
	if ((thresholdValue = confs.getLong("monitor." + thresholdName, 0)) > 0) {
	    // Only a configured value above zero defines a threshold; an absent setting reads as 0, so
	    // 0 or a negative value leaves the type inactive and returns null.
	    return addThreshold (thresholdName, thresholdType, thresholdValue);
	}

	// Threshold is not defined
	this.activeThresholds[thresholdType] = false;

	if (JServ.log.active)
	    JServ.log.log("debug", "monitor[" + jservPort + "]: " +
			  "threshold " +  thresholdName +
			  "(type = " + thresholdType + ") is not defined");

	return null;
    }

    /**
     * Add a threshold to the linked list of existing.
     *
     * @param thresholdName name of this threshold
     * @param thresholdType constant to define this threshold type
     * @param thresholdValue associated threshold's number value
     *        (0/1 if boolean)
     */
    private JServMonitorThreshold addThreshold (String thresholdName,
						int    thresholdType,
						long   thresholdValue)
    {
	JServMonitorThreshold thrd = new JServMonitorThreshold();

	thrd.thresholdName = thresholdName;
	thrd.thresholdType = thresholdType;
	thrd.thresholdValue= thresholdValue;
	// Each new node is pushed on the head of thresholdList, so the list is checked in reverse
	// order of creation.
	thrd.thresholdNext = this.thresholdList;
	// The DMS state publishes the value as passed in; a caller that rescales thresholdValue
	// afterwards must update this state itself, as run() does for the response-time thresholds.
	thrd.thresholdState= oracle.dms.instrument.State.create(
		   "/jserv/OPM/Monitor/" + thresholdName, "OPM_Monitor", "", thresholdValue);

	this.thresholdList = thrd;

	// Marks the type active, so getServletsStats gathers only the metrics that some threshold
	// needs.
	this.activeThresholds[thresholdType] = true;

	if (JServ.log.active)
	    JServ.log.log("debug", "monitor[" + jservPort + "]: " +
			  "threshold " +  thresholdName +
			  "(type = " + thresholdType + ") is defined as " + thresholdValue);

	return thrd;
    }

    /**
     * Check if passed threshold is exceeded.
     *
     * @param  threshold threshold to be checked.
     * @return true, if the threshold is met.
     */
    private boolean checkThreshold (JServMonitorThreshold threshold)
    {
	boolean result;

	// Dispatches on the type constant; an unknown type is logged and treated as not met, so it
	// never triggers shutdown.
	switch (threshold.thresholdType) {
	  case RequestsProcessed:
	    result = checkRequestsProcessed(threshold);
	    break;

	  case AverageResponse:
	    result = checkAverageResponse(threshold);
	    break;

	  case MaximumResponse:
	    result = checkMaximumResponse(threshold);
	    break;

	  case MaximumHeap:
	    result = checkMaximumHeap(threshold);
	    break;

	  case ElapsedTime:
	    result = checkElapsedTime(threshold);
	    break;

	  case UserEvent:
	    result = checkUserEvent(threshold);
	    break;

	  default:
	    result = false;
	    if (JServ.log.active)
		JServ.log.log("debug", "monitor[" + jservPort + "]: " +
			      "unknown threshold type (" + threshold.thresholdType + ")");
	}
	
	return result;
    }
    
    ////////////////////////////////////////////////////////////////////////////////
    ///////////////////             THRESHOLDS CHECKS            ///////////
    ////////////////////////////////////////////////////////////////////////////////

    /**
     * Perform a graceful shutdown: send Stop to the oprocmgr, wait the active
     * requests and/or sessions to complete then notify oprocmgr the process
     * is about to terminate.
     */
    private void shutdown()
    {
	long    deadline = 0;
	boolean moreRequests;

	if (JServ.log.active)
	    JServ.log.log("debug", "monitor[" + jservPort + "]: begin shutdown");
    
	// Deadline for the quiescent timeout, in seconds.
	deadline = System.currentTimeMillis () / 1000 + quiescentTimeout;

	// The Stop request carries an absolute deadline in epoch seconds, now plus quiescentTimeout,
	// e.g. 1,000,000 + 60 = 1,000,060. sendCommand returns true when the request failed, and in
	// that case the process exits at once without waiting for requests to drain.
	if (sendCommand("http://" + apacheHost + ":" + apachePort +
			"/oprocmgr-service?cmd=Stop&modName=JServ&grpName=" +
			groupName + "&port=" + jservPort + "&time=" +
			deadline, "Stop")) {
	    runtime.exit (0);
	}

	// Polls once a second. The loop ends only when the semaphore reports no active requests and,
	// with waitForSessions, no servlet manager reports active sessions.
	moreRequests = true;
	while (moreRequests) {
	    try {
		if (JServ.log.active)
		    JServ.log.log("debug", "monitor[" + jservPort + "]: " +
				  "existing requests = " +
				  semaphore .getActive() +
				  ", " + System.currentTimeMillis () / 1000 +
				  " / " + deadline);
		Thread.sleep(1000);
	    } catch (Exception e) {}
      
	    // Sessions are checked only after requests reach zero, so checkActiveSessions runs only
	    // while no request is active.
	    moreRequests = ( semaphore.getActive() > 0);

	    if (!moreRequests && waitForSessions) {
		moreRequests = checkActiveSessions();
	    }
	}

	// Kill identifies this JVM by port and jservIndex; its result is not used, because the process
	// exits right after.
	sendCommand("http://" + apacheHost + ":" + apachePort +
		    "/oprocmgr-service?cmd=Kill&modName=JServ&grpName=" + groupName +
		    "&port=" + jservPort + "&index=" + jservIndex, "Kill");
	if (JServ.log.active) {
	    JServ.log.log("debug", "monitor[" + jservPort +"]: terminate");
	    // Flushes the log so buffered lines, including the terminate message, are written before
	    // exit ends the JVM.
	    JServ.log.flush();
	}

	runtime.exit (0);
    }

    /*
     * Send command to oprocmgr service.
     *
     * @param url Stop or Kill URL command
     * @param action "Stop" or "Kill" for logging
     * @return false if the command was sent; true on exception
     */
    private boolean sendCommand (String url, String action)
    {
	String response;
	if (JServ.log.active) {
	    JServ.log.log("debug", "monitor[" + jservPort + "]: send: " + url);
	    JServ.log.flush();
	}

	try {
	    // readyStatus is set to STOP or DEAD before the HTTP call, so it changes even when the
	    // request then fails.
	    if (action.equals("Stop")) {
		oracle.dms.instrument.State.update(
			"/jserv/OPM/readyStatus", "STOP");
	    }
	    else {
		oracle.dms.instrument.State.update(
			"/jserv/OPM/readyStatus", "DEAD");
	    }			
	    URL  opmurl = new URL(url);
	    HttpURLConnection httpCon =
		(HttpURLConnection) opmurl.openConnection();
	    // getResponseMessage makes the connection send the request and read the status; the body
	    // lines are then read only to be logged.
	    httpCon.setRequestProperty("REQUEST_METHOD", "GET");
	    httpCon.getResponseMessage();
	    BufferedReader in = new BufferedReader(new InputStreamReader(
		httpCon .getInputStream()));

	    while ((response = in.readLine()) != null) {
		if (JServ.log.active) {
		    JServ.log.log("debug", "monitor[" + jservPort + "]: " +
				  "oprocmgr response = " +
				  response + " (OK == success)");
		    JServ.log.flush();
		}
	    }

	} catch (Exception e) {
	    if (JServ.log.active) {
		JServ.log.log("jservException",
			      "monitor[" + jservPort + "]: " + 
			      action + " exception: " + e);
		JServ.log.flush();
	    }

	    // Any failure, from building the URL to reading the body, returns true.
	    return true;
	}

	return false;
    }

    /*
     * Check if requests processed by servlets exceed threshold.
     *
     * @param     threshold  Threshold to be checked
     * @returns   true if exceeded, false otherwise.
     */
    private boolean checkRequestsProcessed (JServMonitorThreshold threshold)
    {
	// The first servlet check in a loop fetches the statistics; later checks in the same loop
	// reuse the cached totals.
	getServletsStats();

	if (JServ.log.active)
	    JServ.log.log("debug", "monitor[" + jservPort + "]: " +
			  "check " + threshold.thresholdName + ": " +
			  requestsProcessed + " >= " + threshold.thresholdValue);

	if (requestsProcessed >= threshold.thresholdValue)
	    return true;
 
	return false;
    }

    /*
     * Check if average response time of servlets exceeds threshold.
     *
     * @param     threshold  Threshold to be checked
     * @returns   true if exceeded, false otherwise.
     */
    private boolean checkAverageResponse(JServMonitorThreshold threshold)
    {
	getServletsStats();

	if (JServ.log.active)
	    JServ.log.log("debug", "monitor[" + jservPort + "]: " +
			  "check " + threshold.thresholdName + ": " +
			  averageResponse + " >= " + threshold.thresholdValue);
 
	// averageResponse holds the largest per-servlet average over the last interval, in
	// milliseconds, compared against the threshold converted in run().
	if (averageResponse >= threshold.thresholdValue)
	    return true;

	return false;
    }

    /*
     * Check if maximum response time of servlets exceeds threshold.
     *
     * @param     threshold  Threshold to be checked
     * @returns   true if exceeded, false otherwise.
     */
    private boolean checkMaximumResponse(JServMonitorThreshold threshold)
    {
	getServletsStats();

	if (JServ.log.active)
	    JServ.log.log("debug", "monitor[" + jservPort + "]: " +
			  "check " + threshold.thresholdName + ": " +
			  maximumResponse + " >= " + threshold.thresholdValue);
 
	// maximumResponse is the largest maximum reported by any servlet's service sensor in this
	// loop, in the same milliseconds as the converted threshold.
	if (maximumResponse >= threshold.thresholdValue)
	    return true;

	return false;
    }

    /*
     * Check if maximum heap size exceeds threshold.
     *
     * @param     threshold  Threshold to be checked
     * @returns   true if exceeded, false otherwise.
     */
    private boolean checkMaximumHeap (JServMonitorThreshold threshold)
    {
	// totalMemory is the heap currently reserved by the JVM in bytes, divided down to kbytes to
	// match the setting: 268,435,456 bytes gives 262,144.
	long heap = runtime.totalMemory() / 1024;

	if (JServ.log.active)
	    JServ.log.log("debug", "monitor[" + jservPort + "]: " + 
			  "check " + threshold.thresholdName + ": " +
			  heap + " >= " + threshold.thresholdValue);

	if (heap >= threshold.thresholdValue)
	    return true;

	return false;
    }

    /*
     * Check if elapsed time since startup exceeds threshold.
     *
     * @param     threshold  Threshold to be checked
     * @returns   true if exceeded, false otherwise.
     */
    private boolean checkElapsedTime (JServMonitorThreshold threshold)
    {
	long currentTime = System.currentTimeMillis();
	
	// Publishes whole seconds elapsed since run() set startTime, e.g. 90,500 ms gives 90.
	this.elapsedTimeState.update( (currentTime - this.startTime)/1000);	    
	if (JServ.log.active)
	    JServ.log.log("debug", "monitor[" + jservPort + "]: " +
			  "check " + threshold.thresholdName + ": " +
			  currentTime + " >= " + stopTime);

	if (currentTime >= this.stopTime)
	    return true;

	return false;
    }

    /*
     * Check if user event set.
     *
     * @param     threshold  Threshold to be checked
     * @returns   true if exceeded, false otherwise.
     */
    private boolean checkUserEvent (JServMonitorThreshold threshold)
    {
	if (JServ.log.active)
	    JServ.log.log("debug", "monitor[" + jservPort + "]: " +
			  "check " + threshold.thresholdName + ": " +
			  userEvent);

	// Only the value 1 set by setEvent counts, and nothing here resets it.
	if (userEvent != 1) {
	    return false;
	}

	return true;
    }

    /**
     * Get each servlet's metric.  This is called by checkAverageResponse,
     * checkMaximumResponse, and checkRequestsProcessed only once/loop.
     */
    private void getServletsStats()
    {
	// cachedServletStats makes repeated calls within one loop return at once; clearServletStats
	// resets it, along with the totals, at the start of every loop.
	if (cachedServletStats)
	    return;

	if (JServ.log.active)
	    JServ.log.log("debug", "monitor[" + jservPort + "]: " +
			  "getServletsStats: getting servlet DMS stats");

	// Walks every servlet manager and each servlet name in its metrics table; servlets with no
	// metrics object or no service sensor are skipped.
	for (Enumeration e = JServ.servletManagerTable.elements();
	     e.hasMoreElements(); ) {
	    JServServletManager mgr = (JServServletManager) e.nextElement ();

	    if (JServ.log.active)
		JServ.log.log("debug", "monitor[" + jservPort + "]: " +
			      "getServletsStats: manager name = " + mgr.name);

	    // Loop through each of the servlets
	    for (Enumeration f = mgr.metrics.keys();
		 f.hasMoreElements(); ) {

		String name = (String) f.nextElement();

		if (JServ.log.active)
		    JServ.log.log("debug", "monitor[" + jservPort + "]: " +
				  "getServletsStats: servlet name = " + name);

		ServletMetrics metrics = mgr.getMetrics (name, 1);

		// Get the service phase sensor's current values
		oracle.dms.instrument.Sensor servicePhase = null;
		if (metrics != null) {
		    servicePhase = metrics.get(ServletMetrics.SERVICE);
		}

		if (servicePhase != null) {
		    // For requestsProcessed DMS:
		    // Get count metric from the service sensor
		    if (this.activeThresholds[JServMonitor.RequestsProcessed]) {
			// Summed across all servlets, this gives the total number of requests processed by
			// this JServ, as read from the sensors.
			Integer count = (Integer)
			    servicePhase.getValue(2);
			if (count != null) {
			    long value = count.longValue();
	
			    this.requestsProcessed += value;
			    if (JServ.log.active)
				JServ.log.log("debug", "monitor[" + jservPort + "]: " +
					      "getServletsStats: DMS count = " + value);
			}
		    }

		    // For maximumResponseTime DMS:
		    // Get maximum metric from the service sensor
		    if (this.activeThresholds[JServMonitor.MaximumResponse]) {
			// Keeps the largest maximum over all servlets.
			Long value = (Long) servicePhase.getValue(8);

			if (value != null) {
			    long valueLong = value.longValue();
			    if (valueLong > this.maximumResponse)
				this.maximumResponse = valueLong;

			    if (JServ.log.active)
				JServ.log.log("debug",
					      "monitor[" + jservPort + "]: " +
					      "getServletsStats: DMS maximum = " + valueLong);
			}
		    }

		    // For averageResponseTime DMS:
		    // Get count and snaptime metrics from the service sensor,
		    // and calculate the 'snap' time/count windows and use them to
		    // calculate the current average response.
		    if (this.activeThresholds[JServMonitor.AverageResponse]) {
			Integer count =
			    (Integer) servicePhase.getValue(2);
			Long time =
			    (Long) servicePhase.getValue(1);
			if (count != null && time != null) {
			    // Averages are tracked per servlet, keyed by manager and servlet name, so the same
			    // servlet name in two managers is kept apart.
			    String key = mgr.name + ":" + name;

			    RecordedMetric metric =
				(RecordedMetric)this.recordedMetrics.get (key); 

			    if (metric == null) {
				// A servlet seen for the first time starts from zero, so its first window covers
				// everything its sensor has recorded so far.
				metric = new RecordedMetric(0, 0);
				this.recordedMetrics.put (key, metric);
			    }

			    // The window is the time and count added since the previous loop: a recorded 1000
			    // ms over 10 requests and a new 2500 ms over 13 give 1500 ms over 3 requests.
			    long timeWindow =
				 time.longValue() - metric.metricTime;   
	    
			    int countWindow = 
				 count.intValue() - metric.metricCount;   
	    
			    if (JServ.log.active) {
				JServ.log.log("debug", "monitor[" + jservPort + "]: " +
					      "getServletsStats: REC OLD" +
					      ": time = " + metric.metricTime +
					      ", count = " + metric.metricCount +
					      "; NEW: time = " + time.longValue() + 
					      ", count = " + count.intValue());

				JServ.log.log("debug", "monitor[" + jservPort + "]: " +
					      "getServletsStats: WINDOW: time = " + timeWindow +
					      ", count = " + countWindow);
			    }
		    
			    // The new totals are stored before the division, so the next loop measures from
			    // here even when this window had no requests.
			    metric.metricTime  = time.longValue();
			    metric.metricCount = count.intValue();
		
			    // A window with no new requests adds nothing, which also avoids division by zero.
			    // Adding half the count rounds to the nearest millisecond: 1500 over 3 gives 500,
			    // and 1001 over 2 gives 501 instead of 500.
			    if (countWindow > 0) {	
				long avgResponse =
				    (timeWindow + countWindow / 2) / countWindow;
				// Only the largest per-servlet average is kept, so one slow servlet can trigger
				// the threshold on its own.
				if (avgResponse > this.averageResponse)
				    this.averageResponse= avgResponse;
			    }
			}
		    }
		}
	    }
	}
  
	// Update the measured values.
	if (this.maximumResponseState != null) {
	    // States left null in run() are skipped, so only the ones created there are published.
	    this.maximumResponseState.update (maximumResponse);
	    if (JServ.log.active)
		JServ.log.log("debug", "monitor[" + jservPort + "]: " +
			      "getServletsStats: maximumResponse = " + maximumResponse);
	}

	if (this.averageResponseState != null) {
	    this.averageResponseState.update (averageResponse);
	    if (JServ.log.active)
		JServ.log.log("debug", "monitor[" + jservPort + "]: " +
			      "getServletsStats: averageResponse = " + averageResponse);
	}

	if (this.requestsProcessedState != null) {
	    this.requestsProcessedState.update (requestsProcessed);
	    if (JServ.log.active)
		JServ.log.log("debug", "monitor[" + jservPort + "]: " +
			      "getServletsStats: requestsProcessed = " + requestsProcessed);
	}

	// Set only after the whole scan, so the remaining checks in this loop reuse these totals.
	this.cachedServletStats = true;
    }

    /**
     * Clear the stats
     */
    private void clearServletStats()
    {
	// Called at the top of each loop so the totals are computed fresh and not carried over;
	// requestsProcessed is rebuilt from the sensors' running counts rather than added to.
	this.cachedServletStats = false;
	this.requestsProcessed = 0;
	this.averageResponse = 0;
	this.maximumResponse = 0;
    }

    /**
     * Check if there are active servlet sessions.
     *
     * @return true if there is/are active servlet session(s) in servet managers.
     */
    private boolean checkActiveSessions ()
    {
	// Returns true at the first manager whose active count is above zero; with no managers it
	// returns false.
	for (Enumeration e = JServ.servletManagerTable.elements ();
	     e.hasMoreElements (); ) {
	    JServServletManager mgr = (JServServletManager)e.nextElement ();
	    if (JServ.log.active) {
		JServ.log.log("debug",
			      "monitor[" + jservPort + "]: checkActiveSessions: " +
			      "manager name = " + mgr.name +
			      ", active sessions = " + mgr.active);
	    }

	    if (mgr.active > 0)
		return true;
	}

	return false;
    }
}
