/*
 * Tests the home screen widget through Robolectric's AppWidgetManager shadow, which stands in for
 * the launcher. placeWidget creates a widget, runs WidgetConfigure with that widget's id, picks a
 * group, a counter and a colour, and checks the result the launcher expects. The tests then click
 * views inside the launcher's copy of the widget and compare its texts, icon and colour with
 * counter values in the database. Other tests check that the widget survives being rebuilt and
 * follows changes made on the main screen.
 */
package com.ixrobex.counter;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrobex.counter.activities.HomeScreen;
import com.ixrobex.counter.activities.WidgetConfigure;
import com.ixrobex.counter.model.CounterV2;
import com.ixrobex.counter.model.MetroTheme;
import com.ixrobex.counter.widget.WidgetProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WidgetTest extends AppTest {

    /**
     * Initialised per test instance from the inherited context, so each test gets its own launcher
     * shadow.
     */
    private final ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(context));

    /** Places a widget and goes through WidgetConfigure, which the launcher opens with its id. */
    private int placeWidget(int groupPosition, int childPosition, int colour) {
        int widgetId = launcher.createWidget(WidgetProvider.class, R.layout.widget_default);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        WidgetConfigure activity = Robolectric.buildActivity(WidgetConfigure.class, configure).setup().get();
        shown = activity;
        idle(1000);
        ExpandableListView groups = (ExpandableListView) view(R.id.xlv_counters);
        // Tapping the group row expands it, so its children follow it in the list. Child c of
        // group g then sits at g + 1 + c, which holds only while no earlier group is expanded.
        tap(groups.getChildAt(groupPosition));
        tap(groups.getChildAt(groupPosition + 1 + childPosition));
        tap(((GridLayout) view(R.id.cont_colors)).getChildAt(colour));
        tap(R.id.btn_confirm);

        // Launchers keep a configured widget only when the configure activity finishes with
        // RESULT_OK and returns the same EXTRA_APPWIDGET_ID.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(widgetId, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        return widgetId;
    }

    private View widget(int widgetId, int id) {
        return launcher.getViewFor(widgetId).findViewById(id);
    }

    private String widgetText(int widgetId, int id) {
        return ((TextView) widget(widgetId, id)).getText().toString();
    }

    /**
     * Returns the resource id the direction button's drawable was created from, so icons can be
     * compared by resource.
     */
    private int directionIcon(int widgetId) {
        return shadowOf(((ImageView) widget(widgetId, R.id.btn_w_direction)).getDrawable()).getCreatedFromResId();
    }

    private void press(int widgetId, int id) {
        widget(widgetId, id).performClick();
        idle(1000);
    }

    @Test
    public void configuringAWidgetShowsThePickedCounterInThePickedColour() {
        db.setCounterValue(0, 6);
        int widgetId = placeWidget(0, 0, 3);

        assertEquals("New Counter", widgetText(widgetId, R.id.tv_w_counter_name));
        assertEquals("New Group", widgetText(widgetId, R.id.tv_w_group_name));
        assertEquals("6", widgetText(widgetId, R.id.btn_w_value));
        assertEquals(R.drawable.ic_indicator_increase, directionIcon(widgetId));
        assertEquals(MetroTheme.getWidgetColor(3), ((ColorDrawable) widget(widgetId, R.id.root_widget).getBackground()).getColor());
    }

    @Test
    public void aNewCounterCanBeMadeForTheWidget() {
        int widgetId = launcher.createWidget(WidgetProvider.class, R.layout.widget_default);
        // This intent has the widget id but no configure action.
        shown = Robolectric.buildActivity(WidgetConfigure.class, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();
        idle(1000);
        tap(R.id.btn_new);
        // The colour grid here is expected to hold 26 swatches, while the theme chooser shows 21.
        assertEquals(26, ((GridLayout) view(R.id.cont_colors)).getChildCount());
        tap(R.id.btn_confirm);

        // The new counter is named "New Counter 1", and group 0 then holds two counters.
        assertEquals("New Counter 1", widgetText(widgetId, R.id.tv_w_counter_name));
        assertEquals(2, db.getGroupCounters(0).size());
    }

    @Test
    public void theWidgetCountsResetsTogglesAndOpensTheCounter() {
        CounterV2 laps = db.createNewCounter("Laps", 0, false);
        db.setCounterIncrement(laps.id, 3);
        // The counter Laps is the second child of group 0, and it steps by 3. Two presses take it
        // from 0 to 6. After the direction flips, one press takes it to 3, which must also reach
        // the database.
        int widgetId = placeWidget(0, 1, 0);

        press(widgetId, R.id.btn_w_value);
        press(widgetId, R.id.btn_w_value);
        assertEquals("6", widgetText(widgetId, R.id.btn_w_value));
        press(widgetId, R.id.btn_w_direction);
        assertEquals(R.drawable.ic_indicator_decrease, directionIcon(widgetId));
        press(widgetId, R.id.btn_w_value);
        assertEquals("3", widgetText(widgetId, R.id.btn_w_value));
        assertEquals(3, db.getCounter(laps.id).value);
        press(widgetId, R.id.btn_w_reset);
        assertEquals("0", widgetText(widgetId, R.id.btn_w_value));
        // Reset shows 0 and must set the second entry of the counter's timestamps.
        assertTrue(db.getCounterTimestamps(laps.id)[1] > 0);

        press(widgetId, R.id.tv_w_counter_name);
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(HomeScreen.class.getName(), open.getComponent().getClassName());
        home = Robolectric.buildActivity(HomeScreen.class, open).setup().get();
        shown = home;
        assertEquals("Laps", text(R.id.tv_counter_name));
    }

    @Test
    public void aTappedWidgetKeepsItsFieldsAndButtonsWhenTheLauncherRebuildsIt() {
        int widgetId = placeWidget(0, 0, 3);
        press(widgetId, R.id.btn_w_value);
        // After the launcher rebuilds the view, the earlier press must not be lost, so the next
        // press shows 2, not 1.
        launcher.reconstructWidgetViewAsIfPhoneWasRotated(widgetId);

        assertEquals("New Counter", widgetText(widgetId, R.id.tv_w_counter_name));
        assertEquals("New Group", widgetText(widgetId, R.id.tv_w_group_name));
        assertEquals(MetroTheme.getWidgetColor(3), ((ColorDrawable) widget(widgetId, R.id.root_widget).getBackground()).getColor());
        press(widgetId, R.id.btn_w_value);
        assertEquals("2", widgetText(widgetId, R.id.btn_w_value));
    }

    @Test
    public void leavingTheMainScreenUpdatesTheWidget() {
        int widgetId = placeWidget(0, 0, 0);
        start();
        // A tap on the main screen raises counter 0 to 1; the widget must show it once the main
        // screen is paused.
        tap(R.id.cont_touch_overlay);
        controller.pause();
        idle(1000);

        assertEquals("1", widgetText(widgetId, R.id.btn_w_value));
    }

    @Test
    public void widgetCountsWrapAtOneMillion() {
        db.setCounterValue(0, 999999);
        int widgetId = placeWidget(0, 0, 0);
        // Counting up from 999999 wraps to 0. Counting down from −999999 also ends at 0 in the
        // database.
        press(widgetId, R.id.btn_w_value);
        assertEquals("0", widgetText(widgetId, R.id.btn_w_value));

        db.setCounterValue(0, -999999);
        press(widgetId, R.id.btn_w_direction);
        press(widgetId, R.id.btn_w_value);
        assertEquals(0, db.getCounter(0).value);
    }

    @Test
    public void aWidgetWithoutACounterChangesNothing() {
        int widgetId = placeWidget(0, 0, 0);
        // Once its counter is removed, the widget maps to no counter, and a press must show 0
        // without creating the counter again.
        db.removeCounter(0);
        assertNull(db.getCounterForWidget(widgetId));

        press(widgetId, R.id.btn_w_value);
        assertEquals("0", widgetText(widgetId, R.id.btn_w_value));
        assertNull(db.getCounter(0));
    }
}
