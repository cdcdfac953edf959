/*
 * Mutable record of one stored counter: id keys it in ListManager, date holds epoch milliseconds,
 * and callers reduce value modulo COUNTER_LIMIT.
 */
package com.ixrobex.counter;

class CounterV2 {
    public static final int COUNTER_LIMIT = 10000;
    int id;
    int value = 0;
    int increment = 1;
    String name = "Counter";
    long date;

    @Override
    public String toString() {
        return "CounterV2{" +
                "id=" + id +
                ", value=" + value +
                ", increment=" + increment +
                ", name='" + name + '\'' +
                ", date=" + date +
                '}';
    }
}
