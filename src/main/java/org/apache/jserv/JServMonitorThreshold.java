/*
 * Holds one monitor threshold: its name, type constant, limit value, DMS state and the next node
 * in the list.
 */
package org.apache.jserv;

import oracle.dms.instrument.State;

/** 
 * JServ Monitor's threshold definition.
 *
 */
public class JServMonitorThreshold {

    public String thresholdName;

    public int    thresholdType;

    public long   thresholdValue;

    public State thresholdState;

    public JServMonitorThreshold   thresholdNext;
}
