/*
 * STAND-IN for the DMS library's Spy, which no registry serves: writes every sensor's name and
 * current values to a file.
 */
package oracle.dms.spy;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import oracle.dms.instrument.Sensor;

/**
 * Reports of the DMS metrics.
 *
 */
public class Spy {

    /**
     * Writes all the sensors to a file, one line each; the two flags of the library's reports
     * are taken in and not read, since this stand-in has one plain report.
     *
     * @param file file to write
     */
    public static void dump(String file, boolean option1, boolean option2) {
	try (PrintWriter out = new PrintWriter(new FileWriter(file))) {
	    for (Sensor sensor : Sensor.sensors)
		out.println(sensor.name + ": " + sensor);
	} catch (IOException e) {
	    System.err.println("Spy: cannot write " + file + ": " + e);
	}
    }
}
