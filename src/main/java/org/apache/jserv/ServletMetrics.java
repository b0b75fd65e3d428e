/*
 * DMS sensors of one servlet, by phase; the service phase is the one that the monitor reads.
 */
package org.apache.jserv;

import oracle.dms.instrument.PhaseEvent;

/**
 * Metrics of one servlet.
 *
 */
public class ServletMetrics {

    /**
     * Index of the service phase.
     */
    public static final int SERVICE = 2;

    /**
     * Phase events by index; only the service phase is measured.
     */
    private PhaseEvent[] phases = new PhaseEvent[SERVICE + 1];

    /**
     * @param zone zone name
     * @param servlet servlet name
     */
    public ServletMetrics(String zone, String servlet) {
	phases[SERVICE] = PhaseEvent.create("/jserv/" + zone + "/" + servlet + "/service",
					    "Time to service a request.", 127);
    }

    /**
     * @param phase phase index
     * @return the servlet's sensor for that phase
     */
    public PhaseEvent get(int phase) {
	return phases[phase];
    }
}
