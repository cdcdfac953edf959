/*
 * Checks the storage layer directly, without opening a screen: what a fresh database holds, how
 * the older ListManager of this package upgrades into the controller ListManager and moves its
 * list file into a table, and how limits, focus lookup and per-counter timestamps behave. Here the
 * unqualified ListManager and the qualified com.ixrobex.counter.CounterV2 are the older classes,
 * while the inherited db field is the controller one.
 */
package com.ixrobex.counter;

import android.graphics.Color;
import android.preference.PreferenceManager;

import com.ixrobex.counter.model.CounterGroup;
import com.ixrobex.counter.model.CounterV2;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DatabaseTest extends AppTest {

    @Test
    public void aNewDatabaseHoldsTheDefaultGroupAndCounter() {
        ArrayList<CounterGroup> groups = db.getGroups();
        assertEquals(1, groups.size());
        assertEquals("New Group", groups.get(0).name);
        CounterV2 counter = db.getGroupFocusCounter(0);
        assertEquals("New Counter", counter.name);
        assertEquals(0, counter.value);
        assertEquals(1, counter.increment);
        // Index 0 of the timestamps array is the creation time, as the upgrade check compares it
        // with the old counter's date; index 1 moves on a reset to zero and index 2 on other value
        // changes.
        assertTrue(db.getCounterTimestamps(counter.id)[0] > 0);
    }

    @Test
    public void aVersionOneDatabaseIsUpgradedKeepingItsCounters() {
        ListManager old = new ListManager(context);
        com.ixrobex.counter.CounterV2 first = old.createNewCounter("Push-ups");
        old.setCounterValue(first.id, 40);
        com.ixrobex.counter.CounterV2 second = old.createNewCounter("Sit-ups");
        old.setCounterValue(second.id, -3);
        old.close();
        // The focus id goes into the counter_id preference after the old manager closes and before
        // the controller manager opens, and the upgraded group 0 then reports second as its focus.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("counter_id", second.id).commit();

        com.ixrobex.counter.controller.ListManager upgraded = new com.ixrobex.counter.controller.ListManager(context);
        ArrayList<CounterV2> counters = upgraded.getGroupCounters(0);
        assertEquals(2, counters.size());
        assertEquals("Push-ups", counters.get(0).name);
        assertEquals(40, counters.get(0).value);
        assertEquals(-3, counters.get(1).value);
        assertEquals(0, counters.get(1).mode);
        assertEquals(second.id, upgraded.getGroupFocusCounter(0).id);
        assertEquals(first.date, upgraded.getCounterTimestamps(first.id)[0]);

        // A third argument of 1 gives a repeating limit.
        upgraded.setLimitForCounter(first.id, 50, 1);
        upgraded.setCounterMode(second.id, 1);
        upgraded.setTrackerValue1(second.id, 2);
        // Widget id 9 is found again through getCounterForWidget, together with its background
        // color.
        upgraded.createWidget(first.id, 9, Color.RED);
        assertTrue(upgraded.getCounter(first.id).limit.repeats);
        assertEquals(2, upgraded.getCounter(second.id).trackerValue1);
        assertEquals(Color.RED, upgraded.getCounterForWidget(9).widgetBackgroundColor);
    }

    @Test
    public void theOldListFileIsMovedIntoTheTable() {
        ListManager old = new ListManager(context);
        old.generateListForMigrateTesting();
        File list = new File(context.getFilesDir(), "counters.list");
        assertTrue(list.exists());

        // The first migration returns true and deletes counters.list; with the file gone, a second
        // call returns false.
        assertTrue(old.migrate_1_2());
        ArrayList<com.ixrobex.counter.CounterV2> counters = old.getAllCounters();
        assertEquals(3, counters.size());
        assertEquals("Test 2", counters.get(1).name);
        assertEquals(137, counters.get(1).value);
        assertFalse(list.exists());
        assertFalse(old.migrate_1_2());
    }

    @Test
    public void aLimitOfZeroClearsTheLimit() {
        // A limit value of 0 removes the limit, even with the repeat flag set to 1.
        db.setLimitForCounter(0, 8, 0);
        assertEquals(8, db.getCounter(0).limit.value);
        db.setLimitForCounter(0, 0, 1);
        assertNull(db.getCounter(0).limit);
    }

    @Test
    public void aMissingGroupFallsBackToCounterZero() {
        // Group 42 does not exist, so the lookup falls back to counter 0, and to null once counter
        // 0 is removed.
        assertEquals(0, db.getGroupFocusCounter(42).id);
        db.removeCounter(0);
        assertNull(db.getGroupFocusCounter(42));
    }

    @Test
    public void eachCounterKeepsItsOwnResetAndInteractionTimes() {
        // The false argument keeps the name unnumbered; this counter only shows that timestamps
        // are not shared between counters.
        CounterV2 other = db.createNewCounter("Other", 0, false);
        db.setCounterValue(0, 3);
        long[] times = db.getCounterTimestamps(0);
        assertTrue(times[2] > 0);
        assertEquals(0, times[1]);

        db.setCounterValue(0, 0);
        assertTrue(db.getCounterTimestamps(0)[1] > 0);
        assertEquals(0, db.getCounterTimestamps(other.id)[1]);
        assertEquals(0, db.getCounterTimestamps(other.id)[2]);
    }
}
