/*
 * Serializable name-and-count record, starting at zero under a default name.
 */
package com.ixrobex.counter;

import java.io.Serializable;

public class Counter implements Serializable {
    String name;
    int counter;
    public Counter () {
        name = "New Counter";
        counter = 0;
    }
}
