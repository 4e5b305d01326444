package com.commonsware.cwac.bus;

/**
 * Stand-in for the event bus library, which no registry serves: the app only constructs it.
 */
public class SimpleBus {
}
