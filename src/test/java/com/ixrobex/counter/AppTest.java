package com.ixrobex.counter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.ixrobex.counter.activities.HomeScreen;
import com.ixrobex.counter.controller.ListManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as a user does: touches go through the window at a view's place on screen, so
 * whatever lies on top there gets them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected final Context context = RuntimeEnvironment.getApplication();
    /** The activity the helpers below look views up in. */
    protected Activity shown;

    protected final ListManager db = new ListManager(context);
    protected ActivityController<HomeScreen> controller;
    protected HomeScreen home;

    @Before
    public void showValueWithoutAnimation() {
        // Robolectric's ViewAnimator shadow keeps its own displayed child, so the animated
        // TextSwitcher.setText writes to the hidden child there; the unanimated path shows it.
        pref("animate_value", false);
    }

    protected void start() {
        controller = Robolectric.buildActivity(HomeScreen.class).setup();
        home = controller.get();
        shown = home;
        idle(1000);
    }

    protected String shownValue() {
        return ((TextView) ((TextSwitcher) view(R.id.ts_counter_value)).getCurrentView()).getText().toString();
    }

    protected void pref(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
    }

    protected View view(int id) {
        return shown.findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected void tap(int id) {
        tap(view(id));
    }

    protected void back() {
        shown.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shown.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(1000);
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Touches the view at a fraction of its width and height, held for holdMillis. */
    protected static void touch(View view, float fx, float fy, long holdMillis) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() * fx;
        float y = at[1] + view.getHeight() * fy;
        View window = view.getRootView();
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(holdMillis);
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle(1000);
    }

    protected static void tap(View view) {
        touch(view, 0.5f, 0.5f, 50);
    }

    protected static void longPress(View view) {
        touch(view, 0.5f, 0.5f, 1500);
    }

    /** Types into the latest dialog's et_dialog and confirms it. */
    protected static void confirmDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (text != null)
            ((EditText) dialog.findViewById(R.id.et_dialog)).setText(text);
        confirm(dialog);
    }

    protected static void confirm(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1000);
    }

    /** Picks an entry of the popup menu that was shown last. */
    protected static void pick(int itemId) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        popup.getMenu().performIdentifierAction(itemId, 0);
        idle(1000);
    }
}
