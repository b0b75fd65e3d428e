/*
 * The server's semaphore: each request holds a permit while it is served.
 */
package org.apache.java.lang;

/**
 * Semaphore that tells how many permits are held.
 *
 */
public class Semaphore extends java.util.concurrent.Semaphore {

    /**
     * Number of permits at creation.
     */
    private int permits;

    /**
     * @param permits number of requests that may hold it at once
     */
    public Semaphore(int permits) {
	super(permits);
	this.permits = permits;
    }

    /**
     * @return the number of requests holding it now
     */
    public int getActive() {
	return permits - availablePermits();
    }
}
