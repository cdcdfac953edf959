package com.ixrobex.counter.model;

/**
 * A class that represents a counter limit
 */
public class CounterLimit {
    /* the trigger value for a limit */
    public int value;

    /* whether the limit repeats */
    public boolean repeats;
}
