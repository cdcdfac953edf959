/*
 * Drives HomeScreen through AppTest's touch and dialog helpers and checks both what is shown and
 * what db then holds: counting by taps and volume keys with vibration or sound, the direction
 * indicator, resets, moving between counters, the options and tracker panels, the limit alarm,
 * wrapping of large values and re-creation of the activity. Preferences and database rows are
 * written before start, since the activity reads them while it is built.
 */
package com.ixrobex.counter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrobex.counter.model.CounterV2;
import com.ixrobex.counter.model.MetroTheme;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeScreenTest extends AppTest {

    /**
     * recreate replaces the activity instance, so home and shown are pointed at the new one;
     * otherwise view lookups would search the destroyed activity.
     */
    private void recreate() {
        controller.recreate();
        home = controller.get();
        shown = home;
        idle(1000);
    }

    /**
     * The option buttons sit in the panel that btn_counter_customize opens, so the panel must be
     * opened first for the touch to land on them.
     */
    private void option(int optionId) {
        tap(R.id.btn_counter_customize);
        tap(optionId);
    }

    /**
     * Compares drawables by the resource id they were created from, such as ic_indicator_decrease.
     */
    private int imageOf(int id) {
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Duration in milliseconds of the last vibration the shadow vibrator recorded; 0 means none
     * happened.
     */
    private long vibrated() {
        return shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    @Test
    public void startShowsTheSavedCounterInTheSavedTheme() {
        // The theme is saved before start so the activity applies it while building: the dark
        // background gives a black root, and the name text takes MetroTheme.getColor of the same
        // number.
        MetroTheme.saveToFile(context, new MetroTheme(MetroTheme.BACKGROUND_DARK, 4));
        start();

        assertEquals("New Counter", text(R.id.tv_counter_name));
        assertEquals("0", shownValue());
        assertEquals("New Group", text(R.id.tv_home_group_name));
        assertEquals(Color.BLACK, ((ColorDrawable) view(R.id.root).getBackground()).getColor());
        assertEquals(MetroTheme.getColor(4), ((TextView) view(R.id.tv_counter_name)).getCurrentTextColor());
    }

    @Test
    public void tapsAndVolumeKeysCountWithFeedback() {
        // Volume keys count only with use_hard_keys on; two taps give 2 with a 30 ms vibration,
        // then volume down takes one step back to 1.
        pref("use_hard_keys", true);
        start();
        tap(R.id.cont_touch_overlay);
        tap(R.id.cont_touch_overlay);

        assertEquals("2", shownValue());
        assertEquals(2, db.getCounter(0).value);
        assertTrue(db.getCounterTimestamps(0)[2] > 0);
        assertEquals(30, vibrated());

        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(1, db.getCounter(0).value);
    }

    @Test
    public void feedbackFollowsTheSettings() {
        pref(context.getString(R.string.pref_key_vibrate), false);
        pref(context.getString(R.string.pref_key_sound), true);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("sound_effect", "beep2.ogg").commit();
        start();
        tap(R.id.cont_touch_overlay);

        assertEquals(0, vibrated());
        // soundPool is a private field of HomeScreen, read by reflection; the chosen beep2.ogg
        // plays as R.raw.beep2 while click1 is not played.
        ShadowSoundPool sounds = shadowOf((android.media.SoundPool) ReflectionHelpers.getField(home, "soundPool"));
        assertTrue(sounds.wasResourcePlayed(R.raw.beep2));
        assertFalse(sounds.wasResourcePlayed(R.raw.click1));
    }

    @Test
    public void indicatorTogglesTheDirection() {
        start();
        // From 0, one tap in the decreasing direction gives -1; toggling back and tapping returns
        // to 0.
        tap(R.id.btn_main_indicator);
        tap(R.id.cont_touch_overlay);

        assertEquals("-1", shownValue());
        assertEquals(R.drawable.ic_indicator_decrease, imageOf(R.id.btn_main_indicator));

        tap(R.id.btn_main_indicator);
        tap(R.id.cont_touch_overlay);
        assertEquals("0", shownValue());
    }

    @Test
    public void theDirectionStaysAfterTheListIsClosed() {
        start();
        tap(R.id.btn_main_indicator);
        // Opening the counter list and going back keeps the decreasing direction, so the next tap
        // gives -1.
        tap(R.id.btn_main_list);
        back();
        tap(R.id.cont_touch_overlay);

        assertEquals(R.drawable.ic_indicator_decrease, imageOf(R.id.btn_main_indicator));
        assertEquals("-1", shownValue());
    }

    @Test
    public void holdingTheValueResets() {
        start();
        tap(R.id.cont_touch_overlay);
        // The long press on the value resets 1 to 0 and stamps the reset time; with holding on,
        // the reset button stays hidden.
        longPress(view(R.id.ts_counter_value));

        assertEquals("0", shownValue());
        assertEquals(0, db.getCounter(0).value);
        assertTrue(db.getCounterTimestamps(0)[1] > 0);
        assertEquals(View.GONE, view(R.id.btn_main_reset).getVisibility());
    }

    @Test
    public void theResetButtonResetsWhenHoldingIsOff() {
        pref("hold_to_reset", false);
        start();
        tap(R.id.cont_touch_overlay);
        // With holding off, the held touch counts as another tap, giving 2, and only the reset
        // button brings the value back to 0.
        longPress(view(R.id.ts_counter_value));
        assertEquals(2, db.getCounter(0).value);

        tap(R.id.btn_main_reset);
        assertEquals("0", shownValue());
        assertTrue(db.getCounterTimestamps(0)[1] > 0);
    }

    @Test
    public void previousAndNextWrapWithinTheGroup() {
        db.createNewCounter("Second", 0, false);
        // Elsewhere belongs to another group, so next goes New Counter, Second, then wraps back to
        // New Counter, and previous wraps the other way.
        db.createNewCounter("Elsewhere", db.createGroup("Other").id, false);
        start();

        tap(R.id.btn_main_next_counter);
        assertEquals("Second", text(R.id.tv_counter_name));
        tap(R.id.btn_main_next_counter);
        assertEquals("New Counter", text(R.id.tv_counter_name));
        tap(R.id.btn_main_previous_counter);
        assertEquals("Second", text(R.id.tv_counter_name));
    }

    @Test
    public void optionsPanelEditsTheCounter() {
        start();
        option(R.id.btn_counter_option_rename);
        confirmDialog("Laps");
        option(R.id.btn_counter_option_value);
        confirmDialog("40");
        option(R.id.btn_counter_option_inc);
        confirmDialog("5");
        option(R.id.btn_counter_option_limit);
        confirmDialog("50");
        // The tap adds the new increment 5 to 40, giving 45, which stays under the limit 50; a
        // limit set from this panel does not repeat.
        tap(R.id.cont_touch_overlay);

        assertEquals("Laps", text(R.id.tv_counter_name));
        assertEquals("45", shownValue());
        CounterV2 stored = db.getCounter(0);
        assertEquals("Laps", stored.name);
        assertEquals(45, stored.value);
        assertEquals(5, stored.increment);
        assertEquals(50, stored.limit.value);
        assertFalse(stored.limit.repeats);
    }

    @Test
    public void optionsPanelSharesShowsInfoAndCloses() {
        start();
        option(R.id.btn_counter_option_share);
        Intent share = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is the name, a colon and the value; sharing also closes the panel.
        assertEquals("New Counter: 0", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(View.GONE, view(R.id.cont_dialog_counter_root).getVisibility());

        tap(R.id.btn_counter_customize);
        tap(R.id.btn_dialog_more);
        assertEquals(View.VISIBLE, view(R.id.cont_dialog_counter_info).getVisibility());
        // The created time reads like 0d 0h 0m 3s, and the reset time is a dash because the
        // counter was never reset.
        assertTrue(text(R.id.tv_info_time_elapsed_created).matches("0d 0h 0m \\d+s"));
        assertEquals("-", text(R.id.tv_info_time_elapsed_reset));
        // The first back closes only the info part, the second the whole panel.
        back();
        assertEquals(View.GONE, view(R.id.cont_dialog_counter_info).getVisibility());
        back();
        assertEquals(View.GONE, view(R.id.cont_dialog_counter_root).getVisibility());

        tap(R.id.btn_counter_customize);
        // A touch at 2% of the panel's height, near its top edge, closes the panel without
        // reaching the touch overlay, so the value stays 0.
        touch(view(R.id.cont_dialog_counter_root), 0.5f, 0.02f, 50);
        assertEquals(View.GONE, view(R.id.cont_dialog_counter_root).getVisibility());
        assertEquals(0, db.getCounter(0).value);
    }

    @Test
    public void theInfoPanelClockStopsWhileTheScreenIsPaused() {
        start();
        tap(R.id.btn_counter_customize);
        tap(R.id.btn_dialog_more);

        controller.pause();
        ((TextView) view(R.id.tv_info_time_elapsed_created)).setText("");
        idle(1000);
        assertEquals("", text(R.id.tv_info_time_elapsed_created));
        controller.resume();
        idle(1000);
        assertTrue(text(R.id.tv_info_time_elapsed_created).matches("0d 0h 0m \\d+s"));
    }

    @Test
    public void anOpenDialogClosesWhenTheScreenIsRecreated() {
        start();
        option(R.id.btn_counter_option_value);
        // After two re-creations, each with a dialog open, no fragment remains under an empty tag
        // and the latest dialog is not showing; a tap then reaches the overlay and counts to 1.
        recreate();
        option(R.id.btn_counter_option_limit);
        recreate();

        assertNull(home.getSupportFragmentManager().findFragmentByTag(""));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        tap(R.id.cont_touch_overlay);
        assertEquals("1", shownValue());
    }

    @Test
    public void trackerModeTalliesAndHasItsOwnOptions() {
        start();
        option(R.id.btn_counter_option_tracker);
        assertEquals(View.VISIBLE, view(R.id.cont_home_tracker).getVisibility());

        tap(R.id.btn_tracker_right);
        tap(R.id.btn_tracker_right);
        tap(R.id.btn_tracker_wrong);
        assertEquals("2", text(R.id.tv_home_tracker_right));
        assertEquals("1", text(R.id.tv_home_tracker_wrong));
        // Two right out of three is 66.7%, shown truncated as 66; trackerValue1 holds the right
        // tally and trackerValue0 the wrong one.
        assertEquals("66", text(R.id.tv_home_tracker_percent));
        CounterV2 stored = db.getCounter(0);
        assertEquals(1, stored.mode);
        assertEquals(1, stored.trackerValue0);
        assertEquals(2, stored.trackerValue1);

        tap(R.id.btn_counter_customize);
        assertEquals(View.VISIBLE, view(R.id.cont_dialog_tracker_root).getVisibility());
        tap(R.id.btn_tracker_option_share);
        // In tracker mode customize opens the tracker panel, whose share text gives the name,
        // trackerValue0, trackerValue1 and the percentage.
        assertEquals("New Counter: 1 - 2 (66%)", shadowOf(home).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        tap(R.id.btn_counter_customize);
        tap(R.id.btn_tracker_option_rename);
        confirmDialog("Quiz");
        tap(R.id.btn_counter_customize);
        tap(R.id.btn_tracker_option_counter);

        // Switching back to a plain counter keeps the name given in tracker mode.
        assertEquals(View.VISIBLE, view(R.id.cont_home_default).getVisibility());
        assertEquals("Quiz", text(R.id.tv_counter_name));
        assertEquals(0, db.getCounter(0).mode);
    }

    @Test
    public void trackerTalliesNeverGoBelowZero() {
        start();
        option(R.id.btn_counter_option_tracker);
        tap(R.id.btn_tracker_right);
        // With the indicator decreasing, right goes from 1 to 0 and then stays at 0, and wrong
        // stays at 0 as well.
        tap(R.id.btn_main_indicator);
        tap(R.id.btn_tracker_right);
        tap(R.id.btn_tracker_right);
        tap(R.id.btn_tracker_wrong);

        assertEquals("0", text(R.id.tv_home_tracker_right));
        assertEquals("0", text(R.id.tv_home_tracker_wrong));
        assertEquals(0, db.getCounter(0).trackerValue1);
    }

    @Test
    public void reachingTheLimitRaisesTheAlarm() throws Exception {
        Uri ringtone = Uri.parse("content://media/internal/audio/media/7");
        // The ringtone is registered with a 1000 ms duration so the shadow media player can
        // prepare it, and the create listener collects each player so its state can be read later.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, ringtone), new ShadowMediaPlayer.MediaInfo(1000, 0));
        final List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("alarm_ringtone", ringtone.toString()).commit();
        pref(context.getString(R.string.pref_key_enable_alarm_ringtone), true);
        start();
        option(R.id.btn_counter_option_limit);
        confirmDialog("3");
        tap(R.id.cont_touch_overlay);
        // The long press resets 1 to 0, so the three following taps are what reach the limit 3.
        longPress(view(R.id.ts_counter_value));
        tap(R.id.cont_touch_overlay);
        tap(R.id.cont_touch_overlay);
        tap(R.id.cont_touch_overlay);

        assertEquals(View.VISIBLE, view(R.id.root_alarm).getVisibility());
        assertTrue(text(R.id.tv_alarm_time_elapsed).matches("0d 0h 0m \\d+s"));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
        // Reaching the limit vibrates for 250 ms rather than the 30 ms of a tap.
        assertEquals(250, vibrated());
        // root_alarm lies on top, so these touches reach neither the indicator nor the customize
        // button: the panel stays closed, and after dismissing, the next tap still counts up to 4.
        tap(R.id.btn_main_indicator);
        tap(R.id.btn_counter_customize);
        assertEquals(View.GONE, view(R.id.cont_dialog_counter_root).getVisibility());
        // The volume key leaves the value at 3 while the alarm shows.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(3, db.getCounter(0).value);

        tap(R.id.btn_target_dismiss);
        assertEquals(View.GONE, view(R.id.root_alarm).getVisibility());
        tap(R.id.cont_touch_overlay);
        assertEquals("4", shownValue());
    }

    @Test
    public void theAlarmResetsOrGoesWithBack() {
        start();
        option(R.id.btn_counter_option_limit);
        confirmDialog("1");
        tap(R.id.cont_touch_overlay);
        // Reset on the alarm hides it and brings 1 back to 0.
        tap(R.id.btn_target_reset);
        assertEquals(View.GONE, view(R.id.root_alarm).getVisibility());
        assertEquals("0", shownValue());

        tap(R.id.cont_touch_overlay);
        // The tap reaches 1 again; back then leaves the alarm hidden without finishing the
        // activity and keeps the value 1.
        back();
        assertEquals(View.GONE, view(R.id.root_alarm).getVisibility());
        assertFalse(home.isFinishing());
        assertEquals(1, db.getCounter(0).value);
    }

    @Test
    public void valuesWrapAtOneMillionBothWays() {
        // 999998 plus 5 is 1000003, shown as 3; the second counter going down by 5 from -999998
        // ends at -3, and that wrapped value is also stored.
        db.setCounterValue(0, 999998);
        db.setCounterIncrement(0, 5);
        CounterV2 second = db.createNewCounter("Second", 0, false);
        db.setCounterValue(second.id, -999998);
        db.setCounterIncrement(second.id, 5);
        start();

        tap(R.id.cont_touch_overlay);
        assertEquals("3", shownValue());
        tap(R.id.btn_main_next_counter);
        tap(R.id.btn_main_indicator);
        tap(R.id.cont_touch_overlay);
        assertEquals("-3", shownValue());
        assertEquals(-3, db.getCounter(second.id).value);
    }

    @Test
    public void withoutIndicatorsTheLeftQuarterCountsDown() {
        pref(context.getString(R.string.pref_key_use_indicators), false);
        start();
        assertEquals(View.GONE, view(R.id.btn_main_indicator).getVisibility());

        // With indicators off, a touch at 20% of the overlay's width counts down to -1, and two
        // touches at 30% count up to 1.
        touch(view(R.id.cont_touch_overlay), 0.2f, 0.35f, 50);
        assertEquals("-1", shownValue());
        touch(view(R.id.cont_touch_overlay), 0.3f, 0.35f, 50);
        touch(view(R.id.cont_touch_overlay), 0.3f, 0.35f, 50);
        assertEquals("1", shownValue());
    }

    @Test
    public void aBadNumberOrEmptyNameIsNotStored() {
        start();
        option(R.id.btn_counter_option_value);
        // A lone minus sign is no number and an empty increment is not stored, so value and
        // increment stay 0 and 1; an empty name is stored as No name.
        confirmDialog("-");
        option(R.id.btn_counter_option_inc);
        confirmDialog("");
        option(R.id.btn_counter_option_rename);
        confirmDialog("");

        CounterV2 stored = db.getCounter(0);
        assertEquals(0, stored.value);
        assertEquals(1, stored.increment);
        assertEquals("No name", stored.name);
        assertEquals("No name", text(R.id.tv_counter_name));
    }

    @Test
    public void aLimitFiresOnceOrOnEachPositiveMultiple() {
        final List<Integer> reached = new ArrayList<>();
        // The listener records the value each time the limit fires.
        db.setLimitListener(c -> reached.add(c.value));
        db.setLimitForCounter(0, 5, 0);
        // A non-repeating limit of 5 fires on reaching 5 and not again at 10 or 0.
        for (int value : new int[] {5, 10, 0})
            db.setCounterValue(0, value);
        assertEquals(1, reached.size());

        reached.clear();
        db.setLimitForCounter(0, 5, 1);
        // A repeating limit fires at 5 and 10, not at 7, which is no multiple, nor at 0 or -5,
        // which are not positive.
        for (int value : new int[] {5, 7, 10, 0, -5})
            db.setCounterValue(0, value);
        assertEquals("[5, 10]", reached.toString());
    }
}
