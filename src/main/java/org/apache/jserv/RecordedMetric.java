/*
 * A servlet's total service time and count as seen at the previous monitor loop.
 */
package org.apache.jserv;

/**
 * Recorded time and count of a servlet.
 *
 */
public class RecordedMetric {

    /**
     * Total service time, in milliseconds.
     */
    public long metricTime;

    /**
     * Number of requests serviced.
     */
    public int  metricCount;

    public RecordedMetric(long time, int count) {
	metricTime  = time;
	metricCount = count;
    }
}
