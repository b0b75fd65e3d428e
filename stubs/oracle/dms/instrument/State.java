/*
 * STAND-IN for the DMS library's State, which no registry serves: a named value with its unit.
 */
package oracle.dms.instrument;

/**
 * A DMS state.
 *
 */
public class State extends Sensor {

    /**
     * Unit of the value, e.g. "secs".
     */
    private String unit;

    /**
     * Current value.
     */
    private volatile Object value;

    private State(String name, String unit, Object value) {
	super(name);
	this.unit  = unit;
	this.value = value;
    }

    /**
     * Creates a state.
     *
     * @param name state name
     * @param unit unit of its value
     * @param description what it measures
     * @param value first value
     */
    public static State create(String name, String unit, String description, long value) {
	return new State(name, unit, Long.valueOf(value));
    }

    /**
     * @param value new value
     */
    public void update(long value) {
	this.value = Long.valueOf(value);
    }

    /**
     * Sets the value of the state of that name, creating it when there is none.
     *
     * @param name state name
     * @param value new value
     */
    public static synchronized void update(String name, String value) {
	// Update the state that has this name
	for (Sensor sensor : sensors) {
	    if (sensor instanceof State && sensor.name.equals(name)) {
		((State) sensor).value = value;
		return;
	    }
	}

	// Else create it
	new State(name, "", value);
    }

    public String toString() {
	return value + " " + unit;
    }
}
