/*
 * Servlet manager of one zone: the metrics of its servlets and its count of active sessions.
 */
package org.apache.jserv;

import java.util.Hashtable;

/**
 * Manager of the servlets of one zone.
 *
 */
public class JServServletManager {

    /**
     * Zone name.
     */
    public String name;

    /**
     * ServletMetrics by servlet name.
     */
    public Hashtable metrics = new Hashtable();

    /**
     * Number of active sessions.
     */
    public volatile int active;

    /**
     * @param name zone name
     */
    public JServServletManager(String name) {
	this.name = name;
    }

    /**
     * Gets a servlet's metrics.
     *
     * @param servlet servlet name
     * @param create 1 to create the metrics when the servlet has none yet
     * @return the servlet's metrics, or null
     */
    public synchronized ServletMetrics getMetrics(String servlet, int create) {
	ServletMetrics servletMetrics = (ServletMetrics) metrics.get(servlet);

	// Create them on first use when asked to
	if (servletMetrics == null && create == 1) {
	    servletMetrics = new ServletMetrics(name, servlet);
	    metrics.put(servlet, servletMetrics);
	}
	return servletMetrics;
    }
}
