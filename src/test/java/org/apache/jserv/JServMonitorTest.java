/*
 * Runs JServ, or the request stand-in in front of it, in a child JVM against the process-manager
 * stand-in on a free port, and checks what the monitor logs, sends and dumps.
 */
package org.apache.jserv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import oprocmgr.ProcessManager;

@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class JServMonitorTest {

    @TempDir
    Path dir;

    /** What the process-manager stand-in prints: one command a line. */
    private ByteArrayOutputStream commands = new ByteArrayOutputStream();

    private HttpServer processManager;

    private Process process;

    /** The child's output (the log goes to standard error), read so far. */
    private BufferedReader output;

    private StringBuilder seen = new StringBuilder();

    /** The child's standard input. */
    private PrintWriter input;

    @BeforeEach
    void startProcessManager() throws IOException {
	processManager = ProcessManager.start(0, new PrintStream(commands, true));
    }

    @AfterEach
    void stop() {
	if (process != null)
	    process.destroyForcibly();
	processManager.stop(0);
    }

    /** Starts mainClass with a properties file of these settings, the log and zone "root" on. */
    private void start(String mainClass, String... settings) throws IOException {
	// log=true with no log.file sends the log to standard error, which the launch merges into
	// output; zones=root gives the child one servlet manager, named root, for the request commands
	// to use.
	List<String> lines = new ArrayList<>(Arrays.asList("log=true", "zones=root"));
	// Properties keeps the last value of a repeated key, so a setting that repeats log or zones
	// overrides these defaults.
	lines.addAll(Arrays.asList(settings));
	Path conf = Files.write(dir.resolve("jserv.properties"), lines);
	launch(mainClass, conf.toString());
    }

    private void launch(String mainClass, String conf) throws IOException {
	// The arguments follow JServ.main's order: properties file, process-manager host and port,
	// group grp and JVM index 3, which assertStopThenKill expects back in the commands; the same
	// java and class path let the child load the test classes.
	process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				     System.getProperty("java.class.path"), mainClass, conf,
				     "localhost", "" + processManager.getAddress().getPort(),
				     "grp", "3").redirectErrorStream(true).start();
	// Merging standard error into this stream puts the log and the error messages in one ordered
	// stream for until and end.
	output = new BufferedReader(new InputStreamReader(process.getInputStream()));
	// Autoflush makes each println reach the child at once, so a request starts when the test
	// writes it.
	input = new PrintWriter(process.getOutputStream(), true);
    }

    /** Reads the output up to the first line in which regex is found, and returns that line. */
    private String until(String regex) throws IOException {
	Pattern pattern = Pattern.compile(regex);
	String line;
	// readLine blocks until the child writes a line or exits, so a child that stays silent is
	// stopped by the class timeout, not by this loop.
	while ((line = output.readLine()) != null) {
	    seen.append(line).append('\n');
	    // find, not matches, so the regex may match any part of the line; lines after the match
	    // stay unread for the next call.
	    if (pattern.matcher(line).find())
		return line;
	}
	fail("ended without \"" + regex + "\":\n" + seen);
	return null;
    }

    /** Reads the output to its end and checks that the child exits 0. */
    private String end() throws Exception {
	String line;
	// The output ends only when the child closes it, normally on exit, so every test that calls
	// end needs a shutdown to happen.
	while ((line = output.readLine()) != null)
	    seen.append(line).append('\n');
	assertTrue(process.waitFor(10, TimeUnit.SECONDS));
	// The output read so far is the failure message, so a bad exit shows the whole log.
	assertEquals(0, process.exitValue(), seen.toString());
	return seen.toString();
    }

    /** Checks that Stop, with a deadline of now + timeout seconds, then Kill reached the stand-in. */
    private void assertStopThenKill(long timeout) {
	// matches needs the command output to be exactly these two lines in this order; the
	// backreference requires Kill to name the same port as Stop.
	Matcher stop = Pattern.compile("cmd=Stop modName=JServ grpName=grp port=(\\d+) time=(\\d+)\n" +
				       "cmd=Kill modName=JServ grpName=grp port=\\1 index=3\n")
	    .matcher(commands.toString());
	assertTrue(stop.matches(), commands.toString());
	// The deadline is computed after the child has exited, so the allowance of 10 seconds absorbs
	// the time between Stop and now, e.g. timeout 60 with Stop sent 3 s ago gives a difference of
	// 3.
	long deadline = System.currentTimeMillis() / 1000 + timeout;
	assertTrue(Math.abs(Long.parseLong(stop.group(2)) - deadline) < 10, stop.group(2));
    }

    private int count(String text, String part) {
	// The limit -1 keeps trailing empty strings, so the piece count minus one is the number of
	// occurrences: "x,y," split on "," gives three pieces, 2 matches; quote makes characters such
	// as "(" literal.
	return text.split(Pattern.quote(part), -1).length - 1;
    }

    // Start, thresholds of JServ itself, shutdown

    @Test
    void elapsedTimeShutsDownWithTheDefaultTimeoutAndLogsToTheLogFile() throws Exception {
	// With log.file set, the log lines go to this file, not to the output; 8007 in them is the
	// default port.
	Path log = dir.resolve("jserv.log");
	start("org.apache.jserv.JServ", "log.file=" + log, "monitor.interval=1",
	      "monitor.elapsedTime=1", "monitor.quiescentTimeout=-5");
	end();
	// A negative timeout falls back to 60 seconds without waitForSessions
	assertStopThenKill(60);
	String logged = Files.readString(log);
	assertTrue(logged.contains("monitor[8007]: interval is 1"), logged);
	assertTrue(logged.contains("monitor[8007]: check elapsedTime: "), logged);
	assertTrue(logged.contains("monitor[8007]: terminate"), logged);
    }

    @Test
    void maximumHeapShutsDownWithTheQuiescentTimeoutOnThePortOfTheFile() throws Exception {
	// port=9123 replaces the default 8007, and the commands must carry it.
	start("org.apache.jserv.JServ", "port=9123", "monitor.interval=1",
	      "monitor.maximumHeap=1", "monitor.quiescentTimeout=5");
	end();
	assertStopThenKill(5);
	assertTrue(commands.toString().contains("port=9123"));
    }

    @Test
    void failedStopExitsAtOnce() throws Exception {
	// Stopping the service before launch makes the Stop request fail; the test expects no wait for
	// existing requests after that.
	processManager.stop(0);
	start("org.apache.jserv.JServ", "monitor.interval=1", "monitor.elapsedTime=1");
	String out = end();
	assertTrue(out.contains("monitor[8007]: Stop exception: "), out);
	assertFalse(out.contains("existing requests"), out);
    }

    @Test
    void measureOverheadDumpsTheMetricsToTheLogFile() throws Exception {
	Path dump = dir.resolve("dump");
	start("org.apache.jserv.JServ", "monitor.interval=1", "monitor.elapsedTime=1",
	      "monitor.measureOverhead=true", "monitor.logFile=" + dump);
	end();
	String dumped = Files.readString(dump);
	assertTrue(dumped.contains("/jserv/OPM/Monitor/overhead: time = "), dumped);
	assertTrue(dumped.contains("count = 1,"), dumped);
	assertTrue(dumped.contains("/jserv/OPM/elapsedTime: 1 secs"), dumped);
    }

    @Test
    void settingsFallBackToTheirDefaults() throws Exception {
	start("org.apache.jserv.JServ", "monitor.interval=0", "monitor.waitForSessions=true",
	      "monitor.elapsedTime=0", "monitor.maximumHeap=-1");
	// This check's line is the last one needed; the child keeps running at the default interval
	// and is destroyed in stop.
	until("requestsProcessed\\(type = 0\\) is not defined");
	String out = seen.toString();
	assertTrue(out.contains("interval is 60"), out);
	assertTrue(out.contains("quiescent timeout is 10000000"), out);
	assertTrue(out.contains("threshold elapsedTime(type = 4) is not defined"), out);
	assertTrue(out.contains("threshold maximumHeap(type = 3) is not defined"), out);
    }

    @Test
    void unreadableFileLeavesNoMonitoring() throws Exception {
	// A directory cannot be read as a properties file, so both JServ's and the monitor's read fail
	// and no command reaches the service.
	launch("org.apache.jserv.JServ", dir.toString());
	String out = end();
	assertTrue(out.contains("monitor[8007]: error reading configuration file " + dir), out);
	assertEquals("", commands.toString());
    }

    // Servlet traffic through the request stand-in

    @Test
    void thirdRequestMeetsRequestsProcessedAndShowsInTheDump() throws Exception {
	Path dump = dir.resolve("dump");
	start("org.apache.jserv.RequestStandIn", "monitor.interval=1",
	      "monitor.requestsProcessed=3", "monitor.measureOverhead=true",
	      "monitor.logFile=" + dump);
	input.println("request root a 10");
	input.println("request root b 10");
	// Two completed requests: 2 is under the threshold of 3.
	until("check requestsProcessed: 2 >= 3");
	// Two requests do not shut down: the pass goes on
	until("check userEvent: 0");
	input.println("request root a 10");
	end();
	assertStopThenKill(60);
	assertTrue(Files.readString(dump).contains("/OPM/requestsProcessed: 3 ops"));
    }

    @Test
    void slowRequestMeetsMaximumResponseTime() throws Exception {
	start("org.apache.jserv.RequestStandIn", "monitor.interval=1",
	      "monitor.maximumResponseTime=1");
	// 1200 ms against maximumResponseTime 1, which the log shows as 1000 ms; the regex allows 12xx
	// for timing slack.
	input.println("request root a 1200");
	String out = end();
	assertStopThenKill(60);
	assertTrue(Pattern.compile("check maximumResponseTime: 12\\d\\d >= 1000").matcher(out).find(), out);
    }

    @Test
    void averageResponseTimeTakesTheSlowestServletOverTheLastInterval() throws Exception {
	Path dump = dir.resolve("dump");
	start("org.apache.jserv.RequestStandIn", "monitor.interval=2",
	      "monitor.averageResponseTime=2", "monitor.measureOverhead=true",
	      "monitor.logFile=" + dump);
	input.println("request root a 500");
	input.println("request root b 600");
	// Over the first interval a averages 500 and b 600, so the slowest servlet gives about 600,
	// under 2000.
	until("check averageResponseTime: 6\\d\\d >= 2000");
	// a's average over both intervals (1750) stays under the threshold
	input.println("request root a 3000");
	// While a is still running, nobody adds a request
	until("check averageResponseTime: 0 >= 2000");
	// Once a's 3000 ms request completes, a's delta over that interval is 3000 ms for one request,
	// which meets 2000; b's 10 ms does not raise the maximum.
	input.println("request root b 10");
	String out = end();
	assertStopThenKill(60);
	assertTrue(Pattern.compile("check averageResponseTime: 30\\d\\d >= 2000").matcher(out).find(), out);
	// Without monitor.requestsProcessed there is no requestsProcessed state
	assertFalse(Files.readString(dump).contains("/OPM/requestsProcessed"));
    }

    @Test
    void userEventShutsDown() throws Exception {
	start("org.apache.jserv.RequestStandIn", "monitor.interval=1");
	// The event line makes RequestStandIn call setEvent, which the next pass logs as userEvent 1.
	input.println("event");
	String out = end();
	assertStopThenKill(60);
	assertTrue(out.contains("check userEvent: 1"), out);
    }

    @Test
    void runningRequestHoldsKillBack() throws Exception {
	start("org.apache.jserv.RequestStandIn", "monitor.interval=1", "monitor.elapsedTime=1");
	// The 3500 ms request still holds the semaphore when elapsedTime triggers, so at least two
	// passes log one existing request before Kill.
	input.println("request root a 3500");
	String out = end();
	assertStopThenKill(60);
	assertTrue(count(out, "existing requests = 1,") >= 2, out);
    }

    @Test
    void activeSessionsHoldKillBack() throws Exception {
	start("org.apache.jserv.RequestStandIn", "monitor.interval=1", "monitor.elapsedTime=1",
	      "monitor.waitForSessions=true", "monitor.quiescentTimeout=30");
	input.println("sessions root 2");
	// Two passes in a row with two active sessions show Kill being held back while sessions
	// remain.
	until("manager name = root, active sessions = 2");
	until("manager name = root, active sessions = 2");
	assertFalse(commands.toString().contains("cmd=Kill"));
	// Dropping the count to 0 lets the shutdown go on; Stop carries the quiescent timeout of 30.
	input.println("sessions root 0");
	end();
	assertStopThenKill(30);
    }
}
