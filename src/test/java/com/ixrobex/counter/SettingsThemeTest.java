/*
 * Drives the settings screen and the theme chooser through Robolectric and checks what the main
 * screen shows afterwards. Some tests run a round trip. The main screen fires an intent, the test
 * builds the settings activity from that intent, taps preference rows, then resumes the main
 * screen and inspects its views. Others build the theme chooser alone and answer its picker
 * intents with canned results. Several tests read shared preferences, the static
 * MetroTheme.backgroundImage or the saved theme file to see what the screens stored.
 */
package com.ixrobex.counter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.ixrobex.counter.activities.SettingsActivity;
import com.ixrobex.counter.activities.ThemeChooser;
import com.ixrobex.counter.model.MetroTheme;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsThemeTest extends AppTest {

    /**
     * Taps the settings button on the main screen. It then builds SettingsActivity from the exact
     * intent that tap fired, so any extras the main screen put on it reach the settings screen.
     * The main screen is paused and stopped first, the same order as when a real activity covers
     * it.
     */
    private SettingsActivity openSettings() {
        start();
        tap(R.id.btn_main_settings);
        Intent intent = shadowOf(home).getNextStartedActivity();
        controller.pause().stop();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        shown = settings;
        idle(1000);
        return settings;
    }

    /** Taps the settings row with this key, as the preference list delivers a tap. */
    private void tapPreference(String key) {
        // Rows are found by preference key, not by list position. Adding or reordering rows
        // therefore does not break callers, but an unknown key fails with the AssertionError
        // below.
        ListView list = (ListView) view(android.R.id.list);
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // Adapter items that are not Preference objects are skipped by the instanceof check.
            if (rows.getItem(i) instanceof Preference && key.equals(((Preference) rows.getItem(i)).getKey())) {
                // Builds a fresh row view for position i and clicks it, which is the path a real
                // list tap takes to toggle the preference.
                list.performItemClick(rows.getView(i, null, list), i, rows.getItemId(i));
                idle(1000);
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /**
     * Finishes whichever screen is shown and moves the main screen through start and resume again,
     * so its startup code runs and picks up any changed preferences.
     */
    private void backHome() {
        shown.finish();
        controller.start().resume();
        shown = home;
        idle(1000);
    }

    private int background(int id) {
        return ((ColorDrawable) view(id).getBackground()).getColor();
    }

    private float valueTextSize() {
        return ((TextView) ((TextSwitcher) view(R.id.ts_counter_value)).getCurrentView()).getTextSize();
    }

    /**
     * Sends only a down at the bar's centre and an up at left + width × toFraction, with no move
     * events in between. A fraction above 1 or below 0 lands past an end, which pins the bar at
     * its maximum or minimum. For example, 1.5 on a 200 px bar ends 100 px beyond its right edge.
     */
    private void slide(View bar, float toFraction) {
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        float y = at[1] + bar.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        bar.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0] + bar.getWidth() / 2f, y, 0));
        bar.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, at[0] + bar.getWidth() * toFraction, y, 0));
        idle(1000);
    }

    @Test
    public void settingsChangeWhatTheMainScreenDoes() {
        SettingsActivity settings = openSettings();
        assertEquals("Settings", text(R.id.tv_title));
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.cont_settings);
        // Each listed key must exist in the fragment; the key is used as the failure message.
        for (String key : new String[] {"vibrate", "vibrate_duration", "sound", "sound_effect", "use_indicators", "keep_screen_on",
                "choose_color", "choose_alarm_ringtone", "enable_alarm_ringtone", "theme_random", "hold_to_reset",
                "hide_counter_inc", "hide_group_name", "use_hard_keys", "animate_value"})
            assertNotNull(key, fragment.findPreference(key));

        // Each tap flips one boolean preference. The assertions after backHome expect these
        // effects: group name hidden, reset button and increment shown, indicator hidden, and the
        // keep-screen-on window flag set.
        tapPreference("hide_group_name");
        tapPreference("hold_to_reset");
        tapPreference("hide_counter_inc");
        tapPreference("keep_screen_on");
        tapPreference("use_indicators");
        tap(R.id.btn_toolbar_up);
        assertTrue(settings.isFinishing());
        backHome();

        assertEquals(View.GONE, view(R.id.tv_home_group_name).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.btn_main_reset).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.tv_counter_inc).getVisibility());
        assertEquals(View.GONE, view(R.id.btn_main_indicator).getVisibility());
        assertTrue((home.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void theSettingsListShowsOnceAfterTheScreenIsRecreated() {
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Recreating the activity must not add the settings list a second time, so the container
        // must still hold exactly one child.
        settings.recreate();
        idle(1000);
        assertEquals(1, ((ViewGroup) settings.get().findViewById(R.id.cont_settings)).getChildCount());
    }

    @Test
    public void settingsOpenTheThemeChooserAndTheRingtonePicker() {
        SettingsActivity settings = openSettings();
        tapPreference("choose_color");
        assertEquals(ThemeChooser.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        tapPreference("choose_alarm_ringtone");
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        // The chosen ringtone URI comes back through the picker result and must be stored, as a
        // string, under the alarm_ringtone preference.
        Uri tone = Uri.parse("content://media/internal/audio/media/3");
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), PreferenceManager.getDefaultSharedPreferences(context).getString("alarm_ringtone", ""));
    }

    @Test
    public void themeChooserSetsColourBackgroundAndTextSizeForTheMainScreen() {
        ActivityController<ThemeChooser> chooser = Robolectric.buildActivity(ThemeChooser.class).setup();
        shown = chooser.get();
        idle(1000);
        GridLayout swatches = (GridLayout) view(R.id.cont_colors);
        assertEquals(21, swatches.getChildCount());

        tap(swatches.getChildAt(5));
        tap(R.id.btn_theme_bck_light);
        assertEquals(View.VISIBLE, view(R.id.iv_bck_light).getVisibility());
        assertEquals(View.GONE, view(R.id.iv_bck_vibrant).getVisibility());
        float smallest = ((TextView) view(R.id.tv_preview)).getTextSize();
        slide(view(R.id.sb_text_size), 1.5f);
        assertEquals("125%", text(R.id.tv_text_size));
        // The preview starts at the smallest size, 75 %, so the expected size is smallest / 0.75 ×
        // 1.25. A 30 px start becomes 40 px at 125 %.
        assertEquals(smallest / 0.75f * 1.25f, ((TextView) view(R.id.tv_preview)).getTextSize(), 0.5f);
        chooser.pause();

        start();
        assertEquals(MetroTheme.getColor(5), background(R.id.root));
        assertEquals(View.VISIBLE, view(R.id.iv_background_mask).getVisibility());
        assertEquals(250f, valueTextSize(), 0.5f);
    }

    /**
     * Encodes a blank ARGB bitmap of the given size as PNG bytes, so a test can feed a real image
     * file to the chooser.
     */
    private static byte[] picture(int width, int height) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /** Taps Image and answers the picker with a file holding these bytes. */
    private void pickFile(ThemeChooser chooser, String uri, byte[] bytes) {
        // The supplier hands back a new stream on every open, so the chooser may read the same URI
        // more than once.
        shadowOf(chooser.getContentResolver()).registerInputStreamSupplier(Uri.parse(uri), () -> new ByteArrayInputStream(bytes));
        tap(R.id.btn_theme_bck_img);
        ShadowActivity.IntentForResult pick = shadowOf(chooser).getNextStartedActivityForResult();
        shadowOf(chooser).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
    }

    @Test
    public void theImageBackgroundIsPickedOrFallsBackToDark() throws Exception {
        ThemeChooser chooser = Robolectric.buildActivity(ThemeChooser.class).setup().get();
        shown = chooser;
        idle(1000);

        tap(R.id.btn_theme_bck_img);
        ShadowActivity.IntentForResult pick = shadowOf(chooser).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // A cancelled pick with no data must leave the dark background selected.
        shadowOf(chooser).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, view(R.id.iv_bck_dark).getVisibility());

        pickFile(chooser, "content://images/1", picture(4, 4));

        assertEquals(View.VISIBLE, view(R.id.iv_bck_img).getVisibility());
        assertNotNull(MetroTheme.backgroundImage);
        // A successful pick sets the static MetroTheme.backgroundImage and also writes a non-empty
        // background_image file in app storage.
        assertTrue(chooser.getFileStreamPath("background_image").length() > 0);
    }

    /**
     * Native graphics mode makes bitmap decoding and drawing real, so sizes and recycling can be
     * checked.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPhotoIsReadAtScreenSizeAndKeptOverAFileThatIsNoImage() {
        ThemeChooser chooser = Robolectric.buildActivity(ThemeChooser.class).setup().get();
        shown = chooser;
        idle(1000);
        int screenWidth = chooser.getResources().getDisplayMetrics().widthPixels;
        // Feeds an image four screen widths wide, for example 1280 × 960 on a 320 px screen, and
        // expects it decoded exactly screen-wide, 320 px in that example.
        pickFile(chooser, "content://images/1", picture(screenWidth * 4, screenWidth * 3));
        Bitmap first = MetroTheme.backgroundImage;
        assertEquals(screenWidth, first.getWidth());
        // A file that does not decode must not replace or recycle the bitmap already in use.
        pickFile(chooser, "content://files/2", "not an image".getBytes());

        Bitmap shownImage = ((BitmapDrawable) view(R.id.root).getBackground()).getBitmap();
        assertSame(first, shownImage);
        assertFalse(shownImage.isRecycled());
        View window = chooser.getWindow().getDecorView();
        // Drawing the whole window would fail on a recycled bitmap, so this draw also checks that
        // the kept background is still usable.
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void theSmallestTextSizeIs75Percent() {
        // A stored text_size of 0.5 is expected to show as 100 %, and 0 as 75 %. That fits 75 + 50
        // × value, so 1.0 would give 125 %.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putFloat("text_size", 0.5f).commit();
        shown = Robolectric.buildActivity(ThemeChooser.class).setup().get();
        idle(1000);
        float normal = ((TextView) view(R.id.tv_preview)).getTextSize();
        assertEquals("100%", text(R.id.tv_text_size));

        slide(view(R.id.sb_text_size), -0.5f);
        assertEquals("75%", text(R.id.tv_text_size));
        assertEquals(normal * 0.75f, ((TextView) view(R.id.tv_preview)).getTextSize(), 0.5f);

        PreferenceManager.getDefaultSharedPreferences(context).edit().putFloat("text_size", 0f).commit();
        start();
        assertEquals(150f, valueTextSize(), 0.5f);
    }

    @Test
    public void anImageOrUnreadableThemeFileLoadsAsANewTheme() throws Exception {
        // A saved theme with an image background loads back as vibrant.
        MetroTheme.saveToFile(context, new MetroTheme(MetroTheme.BACKGROUND_IMAGE, 3));
        assertEquals(MetroTheme.BACKGROUND_VIBRANT, MetroTheme.loadFromFile(context).getBackgroundType());

        FileOutputStream out = context.openFileOutput("theme", 0);
        out.write("not a theme".getBytes());
        out.close();
        MetroTheme loaded = MetroTheme.loadFromFile(context);
        assertEquals(MetroTheme.BACKGROUND_VIBRANT, loaded.getBackgroundType());
        // Two loads of the same unreadable file must give the same accent index.
        assertEquals(loaded.getAccentColorIndex(), MetroTheme.loadFromFile(context).getAccentColorIndex());
    }

    @Test
    public void settingsUseTheThemeTheMainScreenPasses() {
        // Random theme is switched on, yet the settings screen must still take its colours from
        // the metro_theme extra it was started with.
        pref("theme_random", true);
        Intent intent = new Intent(context, SettingsActivity.class).putExtra("metro_theme", new MetroTheme(MetroTheme.BACKGROUND_DARK, 7));
        shown = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // A dark theme paints the root black, while a vibrant one puts accent colour 7 on the
        // toolbar background.
        assertEquals(Color.BLACK, background(R.id.root));

        intent.putExtra("metro_theme", new MetroTheme(MetroTheme.BACKGROUND_VIBRANT, 7));
        shown = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        assertEquals(MetroTheme.getColor(7), background(R.id.toolbar_background));
    }
}
