/*
 * STAND-IN for the process manager's HTTP service: on this machine's loopback, at the port given,
 * it answers "GET /oprocmgr-service?..." with OK and prints each command with its parameters. It
 * stops and kills nothing.
 */
package oprocmgr;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

/**
 * Process manager's service.
 *
 */
public class ProcessManager {

    /**
     * Starts the service.
     *
     * @param port port to listen on, 0 for a free one
     * @param out where the commands are printed
     * @return the running server
     */
    public static HttpServer start(int port, PrintStream out) throws IOException {
	HttpServer server = HttpServer.create(
	    new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);

	server.createContext("/oprocmgr-service", exchange -> {
	    // Print the command, e.g. "cmd=Stop modName=JServ grpName=g port=8007 time=..."
	    out.println(exchange.getRequestURI().getQuery().replace('&', ' '));

	    // Answer OK
	    byte[] body = "OK\n".getBytes();
	    exchange.sendResponseHeaders(200, body.length);
	    try (OutputStream response = exchange.getResponseBody()) {
		response.write(body);
	    }
	});
	server.start();
	return server;
    }

    /**
     * @param args the port to listen on
     */
    public static void main(String[] args) throws IOException {
	HttpServer server = start(Integer.parseInt(args[0]), System.out);
	System.out.println("process manager stand-in listening on " + server.getAddress());
    }
}
