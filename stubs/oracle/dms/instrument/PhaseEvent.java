/*
 * STAND-IN for the DMS library's PhaseEvent, which no registry serves: counts the completed phases
 * and adds up their times.
 */
package oracle.dms.instrument;

/**
 * A timed phase, started and stopped around the work it measures.
 *
 */
public class PhaseEvent extends Sensor {

    /**
     * Total time of the completed phases, in milliseconds.
     */
    private long time;

    /**
     * Number of completed phases.
     */
    private int  count;

    /**
     * Longest completed phase, in milliseconds.
     */
    private long maximum;

    private PhaseEvent(String name) {
	super(name);
    }

    /**
     * Creates a phase event.
     *
     * @param name event name
     * @param description what it measures
     * @param metrics which metrics to keep; all of them are kept here
     */
    public static PhaseEvent create(String name, String description, int metrics) {
	return new PhaseEvent(name);
    }

    /**
     * @return the stamp to hand to stop()
     */
    public long start() {
	return System.currentTimeMillis();
    }

    /**
     * Records one completed phase.
     *
     * @param start the stamp that start() returned
     */
    public synchronized void stop(long start) {
	long elapsed = System.currentTimeMillis() - start;

	time += elapsed;
	count++;
	if (elapsed > maximum)
	    maximum = elapsed;
    }

    public synchronized Object getValue(int metric) {
	switch (metric) {
	  case 1:
	    return Long.valueOf(time);
	  case 2:
	    return Integer.valueOf(count);
	  case 8:
	    return Long.valueOf(maximum);
	  default:
	    return null;
	}
    }

    public String toString() {
	return "time = " + getValue(1) + " msecs, count = " + getValue(2) +
	    ", maximum = " + getValue(8) + " msecs";
    }
}
