/*
 * Drives the counter list and the group list reached from the home screen: row buttons, row and
 * group popup menus, the toolbar menu and their confirm dialogs, checking the rows shown, the db
 * contents and, for group cleanup, raw row counts of database tables. Rows are found by adapter
 * position through helpers that map it to a ListView child, and menus are worked through the popup
 * Robolectric recorded last.
 */
package com.ixrobex.counter;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrobex.counter.activities.SettingsActivity;
import com.ixrobex.counter.model.CounterGroup;
import com.ixrobex.counter.model.CounterLimit;
import com.ixrobex.counter.model.CounterV2;
import com.ixrobex.counter.widget.WidgetProvider;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ListsTest extends AppTest {

    /**
     * A ListView holds children only for visible rows, so the adapter position is shifted by the
     * first visible one; a row scrolled out of view gives null.
     */
    private View row(int listId, int position) {
        ListView list = (ListView) view(listId);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private String rowText(int listId, int position, int textId) {
        return ((TextView) row(listId, position).findViewById(textId)).getText().toString();
    }

    private void tapInRow(int listId, int position, int id) {
        tap(row(listId, position).findViewById(id));
    }

    /**
     * The overflow button shows the row's popup menu and pick acts on the latest popup shown, so
     * these two steps must run in this order.
     */
    private void counterMenu(int position, int itemId) {
        tapInRow(R.id.list_counters, position, R.id.btn_list_opt);
        pick(itemId);
    }

    private void groupMenu(int position, int itemId) {
        tapInRow(R.id.list_groups, position, R.id.btn_list_group_overflow);
        pick(itemId);
    }

    private void toolbarMenu(int itemId) {
        tap(R.id.btn_toolbar_overflow);
        pick(itemId);
    }

    /**
     * Group id 0 is the default group a fresh database holds.
     */
    private ArrayList<CounterV2> group0() {
        return db.getGroupCounters(0);
    }

    @Test
    public void counterListCountsSelectsAndAdds() {
        start();
        tap(R.id.btn_main_list);
        assertEquals(View.VISIBLE, view(R.id.cont_list_counters).getVisibility());
        assertEquals("New Group", text(R.id.tv_title));

        tap(R.id.btn_list_add);
        // The added counter is named New Counter 1, numbered because New Counter already exists in
        // the group.
        assertEquals(2, ((ListView) view(R.id.list_counters)).getCount());
        assertEquals("New Counter 1", rowText(R.id.list_counters, 1, R.id.tv_counter_name));

        tapInRow(R.id.list_counters, 1, R.id.btn_list_inc);
        tapInRow(R.id.list_counters, 1, R.id.btn_list_inc);
        // Two increments and one decrement leave 1, both in the row and in the database.
        tapInRow(R.id.list_counters, 1, R.id.btn_list_dec);
        assertEquals("1", rowText(R.id.list_counters, 1, R.id.tv_counter_value));
        assertEquals(1, group0().get(1).value);

        tap(row(R.id.list_counters, 0));
        // Tapping a row moves the focus mark to it; tapping row 1 and going back makes it the home
        // counter.
        assertEquals(View.VISIBLE, row(R.id.list_counters, 0).findViewById(R.id.iv_focus).getVisibility());
        assertEquals(View.INVISIBLE, row(R.id.list_counters, 1).findViewById(R.id.iv_focus).getVisibility());
        tap(row(R.id.list_counters, 1));
        back();

        assertEquals(View.GONE, view(R.id.cont_list_counters).getVisibility());
        assertEquals("New Counter 1", text(R.id.tv_counter_name));
        assertEquals("1", shownValue());
    }

    @Test
    public void counterRowMenuDoesEveryEntry() {
        db.createNewCounter("Laps", 0, false);
        start();
        tap(R.id.btn_main_list);

        tapInRow(R.id.list_counters, 1, R.id.btn_list_inc);
        tap(row(R.id.list_counters, 0));
        // Reset brings row 1 from 1 back to 0.
        counterMenu(1, R.id.action_counter_reset);
        assertEquals(0, group0().get(1).value);
        counterMenu(1, R.id.action_counter_set_value);
        confirmDialog("12");
        counterMenu(1, R.id.action_counter_set_inc);
        confirmDialog("3");
        counterMenu(1, R.id.action_counter_rename);
        confirmDialog("Rounds");
        assertEquals("12", rowText(R.id.list_counters, 1, R.id.tv_counter_value));
        assertEquals("Rounds", rowText(R.id.list_counters, 1, R.id.tv_counter_name));

        counterMenu(1, R.id.action_counter_set_limit);
        confirmDialog("20");
        assertEquals(20, group0().get(1).limit.value);
        tapInRow(R.id.list_counters, 1, R.id.btn_list_opt);
        // While a limit exists the set-limit entry is hidden, and remove-limit clears the limit.
        assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.action_counter_set_limit).isVisible());
        pick(R.id.action_counter_remove_limit);
        assertNull(group0().get(1).limit);

        counterMenu(1, R.id.action_counter_convert_to_tracker);
        // A fresh tracker row shows its percentage, 0% with no tallies, in place of the value.
        assertEquals("0%", rowText(R.id.list_counters, 1, R.id.tv_counter_value));
        assertEquals(1, group0().get(1).mode);
        counterMenu(1, R.id.action_counter_convert_to_counter);
        assertEquals(0, group0().get(1).mode);

        counterMenu(1, R.id.action_counter_share);
        assertEquals("Rounds: 12", shadowOf(home).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        tap(R.id.btn_list_add);
        // The third counter is added and deleted again, leaving 2.
        counterMenu(2, R.id.action_counter_delete);
        assertEquals(2, group0().size());

        counterMenu(1, R.id.action_counter_set_focus);
        // Set-focus closes the list and shows Rounds with 12 on the home screen.
        assertEquals(View.GONE, view(R.id.cont_list_counters).getVisibility());
        assertEquals("Rounds", text(R.id.tv_counter_name));
        assertEquals("12", shownValue());
    }

    @Test
    public void aRowKeepsTheLimitItWasGiven() {
        start();
        tap(R.id.btn_main_list);
        tapInRow(R.id.list_counters, 0, R.id.btn_list_inc);
        counterMenu(0, R.id.action_counter_set_limit);
        confirmDialog("50");
        counterMenu(0, R.id.action_counter_rename);
        confirmDialog("Laps");

        assertEquals("Laps", group0().get(0).name);
        // The value 1 stays under the limit 50, so no alarm shows after the rename.
        assertEquals(View.GONE, view(R.id.root_alarm).getVisibility());
        counterMenu(0, R.id.action_counter_set_limit);
        // Confirming an empty limit leaves the counter without one, so the set-limit entry is
        // visible again.
        confirmDialog("");
        tapInRow(R.id.list_counters, 0, R.id.btn_list_opt);
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.action_counter_set_limit).isVisible());
    }

    @Test
    public void toolbarMenuResetsClearsAndSharesTheGroupAfterConfirming() {
        db.setCounterValue(0, 7);
        db.createNewCounter("Laps", 0, false);
        start();
        tap(R.id.btn_main_list);

        toolbarMenu(R.id.action_group_share);
        // The group share text is the group name, a blank line, then one name: value line per
        // counter.
        assertEquals("New Group\n\nNew Counter: 7\nLaps: 0\n", shadowOf(home).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        toolbarMenu(R.id.action_group_reset);
        // Reset acts only once its dialog is confirmed: the value stays 7 until then.
        assertEquals(7, group0().get(0).value);
        confirm(ShadowDialog.getLatestDialog());
        assertEquals(0, group0().get(0).value);

        toolbarMenu(R.id.action_group_clear);
        confirm(ShadowDialog.getLatestDialog());
        // Clearing leaves one fresh counter named New Counter, in the list and on the home screen.
        assertEquals(1, group0().size());
        assertEquals(1, ((ListView) view(R.id.list_counters)).getCount());
        assertEquals("New Counter", text(R.id.tv_counter_name));

        toolbarMenu(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void groupListSelectsAndAddsGroups() {
        CounterGroup other = db.createGroup("Other");
        db.createNewCounter("Second", other.id, false);
        start();
        tap(R.id.btn_main_list);
        // Tapping the toolbar title swaps to the group list.
        tap(R.id.btn_toolbar_title);

        assertEquals(View.VISIBLE, view(R.id.cont_list_groups).getVisibility());
        assertEquals("My lists", text(R.id.tv_title));
        assertEquals("1 Counter", rowText(R.id.list_groups, 0, R.id.tv_list_group_amount));
        // The default group has 1 counter; Other has the counter a new group gets plus Second, and
        // the label turns plural.
        assertEquals("2 Counters", rowText(R.id.list_groups, 1, R.id.tv_list_group_amount));

        tap(R.id.btn_list_add);
        assertEquals(3, db.getGroups().size());
        // A new group is named New Group without a number, unlike new counters.
        assertEquals("New Group", rowText(R.id.list_groups, 2, R.id.tv_list_group_name));

        // Choosing a group returns to the counter list of that group, and back makes it the home
        // group.
        tap(row(R.id.list_groups, 1));
        assertEquals(View.GONE, view(R.id.cont_list_groups).getVisibility());
        assertEquals("Other", text(R.id.tv_title));
        assertEquals("New Counter", rowText(R.id.list_counters, 0, R.id.tv_counter_name));
        back();
        assertEquals("Other", text(R.id.tv_home_group_name));
    }

    @Test
    public void groupMenuDoesEveryEntry() {
        CounterGroup other = db.createGroup("Other");
        db.setCounterValue(db.getGroupFocusCounter(other.id).id, 4);
        start();
        tap(R.id.btn_main_list);
        tap(R.id.btn_toolbar_title);

        // The entries act on row 1, Other, which holds one counter with value 4.
        groupMenu(1, R.id.action_group_rename);
        confirmDialog("Sets");
        assertEquals("Sets", rowText(R.id.list_groups, 1, R.id.tv_list_group_name));
        groupMenu(1, R.id.action_group_share);
        assertEquals("Sets\n\nNew Counter: 4\n", shadowOf(home).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        groupMenu(1, R.id.action_group_reset);
        confirm(ShadowDialog.getLatestDialog());
        assertEquals(0, db.getGroupCounters(other.id).get(0).value);

        groupMenu(1, R.id.action_group_set_limit);
        confirmDialog("9");
        assertEquals(9, db.getGroupCounters(other.id).get(0).limit.value);
        groupMenu(1, R.id.action_group_remove_limit);
        assertNull(db.getGroupCounters(other.id).get(0).limit);
        groupMenu(1, R.id.action_group_convert_to_trackers);
        assertEquals(1, db.getGroupCounters(other.id).get(0).mode);
        groupMenu(1, R.id.action_group_convert_to_counters);
        assertEquals(0, db.getGroupCounters(other.id).get(0).mode);

        // Extra is added through db only; clearing the group then leaves a single counter again.
        db.createNewCounter("Extra", other.id, false);
        groupMenu(1, R.id.action_group_clear);
        confirm(ShadowDialog.getLatestDialog());
        assertEquals(1, db.getGroupCounters(other.id).size());

        // Deleting Other, which is not the current group, leaves only the default group.
        groupMenu(1, R.id.action_group_delete);
        confirm(ShadowDialog.getLatestDialog());
        assertEquals(1, db.getGroups().size());
        assertEquals(1, ((ListView) view(R.id.list_groups)).getCount());
    }

    @Test
    public void leavingSavesTheCounterAndUpdatesTheWidgets() {
        db.createNewCounter("Laps", 0, false);
        start();
        tap(R.id.btn_main_next_counter);
        tap(R.id.btn_main_indicator);
        controller.pause();

        // Pausing stores the focus counter id, 1 for Laps, created after counter 0, and the
        // direction -1 in preferences, and broadcasts a widget update to WidgetProvider.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(context).getInt("counter_id", 0));
        assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(context).getInt("tickDirection", 0));
        Intent update = shadowOf(home.getApplication()).getBroadcastIntents().get(0);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
        assertEquals(WidgetProvider.class.getName(), update.getComponent().getClassName());
    }

    @Test
    public void theCurrentGroupCannotBeDeletedFromItsMenu() {
        db.createGroup("Other");
        start();
        tap(R.id.btn_main_list);
        tap(R.id.btn_toolbar_title);

        tapInRow(R.id.list_groups, 0, R.id.btn_list_group_overflow);
        // The menu of the current group, row 0, hides delete, while that of row 1 shows it.
        assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.action_group_delete).isVisible());
        tapInRow(R.id.list_groups, 1, R.id.btn_list_group_overflow);
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.action_group_delete).isVisible());
    }

    @Test
    public void duplicateNamesAreNumberedWithinTheirGroupOnly() {
        CounterGroup other = db.createGroup("Other");
        // With true, a name already in the same group gets a number, 1 then 2; Laps is unique in
        // Other and stays plain, while New Counter clashes there with the group's own first
        // counter and becomes New Counter 1.
        assertEquals("New Counter 1", db.createNewCounter("New Counter", 0, true).name);
        assertEquals("New Counter 2", db.createNewCounter("New Counter", 0, true).name);
        assertEquals("Laps", db.createNewCounter("Laps", other.id, true).name);
        assertEquals("New Counter 1", db.createNewCounter("New Counter", other.id, true).name);
    }

    /**
     * Counts the rows of one table in the COUNTER_LIST database file, opened read-only and closed
     * again, for tables no ListManager call counts.
     */
    private long rows(String table) {
        SQLiteDatabase raw = SQLiteDatabase.openDatabase(context.getDatabasePath("COUNTER_LIST").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        long count = DatabaseUtils.queryNumEntries(raw, table);
        raw.close();
        return count;
    }

    @Test
    public void clearingOrDeletingAGroupRemovesWhatItsCountersHeld() {
        CounterGroup other = db.createGroup("Other");
        db.createNewCounter("Extra", other.id, false);
        CounterLimit limit = new CounterLimit();
        limit.value = 5;
        // The group limit and the tracker give the limits and trackers tables rows tied to Other's
        // counters before the clear.
        db.setLimitForGroup(other.id, limit);
        db.setCounterMode(db.getGroupFocusCounter(other.id).id, 1);

        db.clearGroup(other, "Fresh");
        ArrayList<CounterV2> left = db.getGroupCounters(other.id);
        assertEquals(1, left.size());
        assertEquals("Fresh", left.get(0).name);
        assertEquals(left.get(0).id, db.getGroupFocusCounter(other.id).id);
        // Clearing drops the old counters' limit and tracker rows; the two timestamp rows left
        // belong to counter 0 and Fresh.
        assertEquals(0, rows("COUNTER_LIMITS"));
        assertEquals(0, rows("TRACKERS"));
        assertEquals(2, rows("TIMESTAMPS"));

        db.setLimitForGroup(other.id, limit);
        db.setCounterMode(left.get(0).id, 1);
        // Deleting the group removes its counter together with its limit, tracker and timestamp
        // rows, leaving only counter 0 and its timestamps.
        db.deleteGroup(other);
        assertEquals(1, db.getGroups().size());
        assertEquals(0, rows("COUNTER_LIMITS"));
        assertEquals(0, rows("TRACKERS"));
        assertEquals(1, rows("TIMESTAMPS"));
        assertEquals(1, rows("COUNTERS"));
    }
}
