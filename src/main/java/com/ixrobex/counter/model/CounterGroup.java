package com.ixrobex.counter.model;

/**
 * A class that represents a counter group and its associated data.
 */
public class CounterGroup {
    /* the group id */
    public int id;
    /* the focus id of the group */
    public int focusID;
    /**
     * Set to the no_name text when a rename is confirmed with empty input.
     */
    public String name;

    @Override
    public String toString() {
        return "Group {" +
                "id=" + id +
                ", focusID=" + focusID +
                ", name='" + name + '\'' +
                '}';
    }
}
