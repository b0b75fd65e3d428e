/*
 * Marks the classes that write to the channels of JServ's log ("debug", "jservException").
 */
package org.apache.jserv;

/**
 * Channels of JServ's log.
 *
 */
public interface JServLogChannels {
}
