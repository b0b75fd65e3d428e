/*
 * STAND-IN for the DMS library's Sensor, which no registry serves: the base of every metric, kept
 * in one list so that Spy.dump can write them all.
 */
package oracle.dms.instrument;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A named DMS metric.
 *
 */
public class Sensor {

    /**
     * Every sensor created, in order of creation.
     */
    public static final List<Sensor> sensors = new CopyOnWriteArrayList<Sensor>();

    /**
     * Sensor name, e.g. "/jserv/OPM/elapsedTime".
     */
    public final String name;

    protected Sensor(String name) {
	this.name = name;
	sensors.add(this);
    }

    /**
     * @param metric 1 = total time in ms (Long), 2 = completed count (Integer),
     *        8 = maximum time in ms (Long)
     * @return the metric's value, or null when this sensor has none
     */
    public Object getValue(int metric) {
	return null;
    }
}
