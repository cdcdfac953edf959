/*
 * Hosts the counter screen and the counter list in one container and switches between them. The
 * main fragment is added at first start; showing the list replaces it and pushes a back stack
 * entry, and popping that entry, from the menu or Back, brings the main screen back. showingList
 * follows the back stack depth and decides which menu items updateActionBar shows. The activity
 * also owns the tick sound and the vibrator that MainScreenFragment calls, and sets Theme.COLOR at
 * start, either at random or from preferences.
 */
package com.ixrobex.counter;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

public class Main extends Activity implements MainScreenFragment.OnFragmentInteractionListener, ListFragment.OnFragmentInteractionListener, FragmentManager.OnBackStackChangedListener {

    private MainScreenFragment msf;
    private ListFragment lf;
    /**
     * True while the list transaction is on the back stack; set by flipFragments,
     * onBackStackChanged and restoration in onCreate.
     */
    private boolean showingList = false;
    /**
     * Set in onCreateOptionsMenu; updateActionBar reads it, so it must not run before the menu
     * exists.
     */
    private Menu menu;
    private SoundPool soundPool;
    private int tick_sound_id;
    /**
     * Created on the main thread with the activity, so posted tasks run on the UI thread.
     */
    private Handler uiHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.abc_action_bar_up_container);

        // At most one stream plays at a time; load works in the background and its id is what
        // playSound plays. Released in onDestroy.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        tick_sound_id = soundPool.load(this, R.raw.beep1, 1);

        // A true boolean, which is the default, picks a random color; otherwise the stored int
        // color is used, falling back to default_color.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getResources().getString(
                R.style.Base_V11_Theme_AppCompat_Light_Dialog), true)) {
            Theme.COLOR = getRandomColor();
        } else {
            Theme.COLOR = PreferenceManager.getDefaultSharedPreferences(this).getInt(
                    getResources().getString(R.style.Base_Theme_AppCompat_Light_Dialog), getResources().getColor(R.color.default_color));
        }

        Theme.COLOR_BACKGROUND = getResources().getColor(R.array.VibrationDurationOptions);

        msf = new MainScreenFragment();
        lf = new ListFragment();

        // After recreation the FragmentManager restores the fragments itself, and adding msf again
        // would stack a second copy. The fields are reset by recreation, so showingList is rebuilt
        // from the back stack, and msf and lf point at the restored fragments (lf only once shown).
        if (savedInstanceState == null) {
            // Tagged "main" so findFragmentByTag can find it again after recreation.
            getFragmentManager().beginTransaction().add(R.id.action_menu_divider, msf, "main").commit();
        } else {
            showingList = (getFragmentManager().getBackStackEntryCount() > 0);
            msf = (MainScreenFragment) getFragmentManager().findFragmentByTag("main");
            if (getFragmentManager().findFragmentByTag("list") != null)
                lf = (ListFragment) getFragmentManager().findFragmentByTag("list");
        }

        // Registered so that any pop, including the Back key, updates showingList and the menu.
        getFragmentManager().addOnBackStackChangedListener(this);
    }

    @Override
    protected void onDestroy() {
        soundPool.release();
        super.onDestroy();
    }

    /**
     * From the list, pops the back stack and leaves showingList to onBackStackChanged; from the
     * main screen, swaps in lf tagged "list" on the back stack and sets showingList at once so the
     * menu can switch now.
     */
    public void flipFragments() {

        if (showingList) getFragmentManager().popBackStack();
        else {
            showingList = true;

            // The four animations are enter, exit, pop enter and pop exit in that order.
            getFragmentManager().beginTransaction().
                    setCustomAnimations(R.anim.abc_grow_fade_in_from_bottom,
                            R.anim.abc_popup_enter, R.anim.abc_fade_in, R.anim.abc_fade_out)
                    .replace(R.id.action_menu_divider, lf, "list")
                    .addToBackStack(null)
                    .commit();

            // commit runs the transaction later, so the menu rebuild is posted as a later UI
            // message, while updateActionBar switches the current menu at once.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    invalidateOptionsMenu();
                }
            });
            updateActionBar();
        }
    }

    @Override
    public void onBackStackChanged() {

        // A count above zero means the list entry is still on the stack; after a pop it is 0 and
        // the main screen shows.
        showingList = (getFragmentManager().getBackStackEntryCount() > 0);

        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Runs after inflation so the new menu's items match the current screen.
        updateActionBar();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled ids return true below; any other id goes to the superclass.
        int id = item.getItemId();

        if (id == R.id.screen) {
            Intent settings = new Intent(this, SettingsActivity.class);
            startActivity(settings);

        } else if (id == R.id.src_atop) {

            // Create a new counter in the list
            ListManager listManager = new ListManager(this);
            CounterV2 counter = listManager.createNewCounter("New Counter");
            // The row is written either way; only a visible list is handed the new object
            // directly.
            if (showingList) lf.addToList(counter);

        } else if (id == R.id.src_in) {

            // Flip between the two Fragments
            flipFragments();

        } else if (id == R.id.beginning) {

            // The increment dialog is opened without a fragment reference; the value dialog below
            // also receives msf.
            SetValueDialog svd = new SetValueDialog();
            // The dialog gets the live CounterV2 object held by msf, not a copy from the database.
            svd.setCounter(msf.getCurrentCounter());
            svd.setType(SetValueDialog.TYPE_COUNTER_INCREMENT);
            svd.show(getFragmentManager(), "dialog");

        } else if (id == R.id.src_over) {

            SetValueDialog svd = new SetValueDialog();
            svd.setMsf(msf);
            svd.setCounter(msf.getCurrentCounter());
            svd.setType(SetValueDialog.TYPE_COUNTER_VALUE);
            svd.show(getFragmentManager(), "dialog");

        } else if (id == R.id.end) {

            // updateActionBar shows end and middle only in list mode, where lf is the displayed
            // fragment.
            lf.clearList();

        } else if (id == R.id.middle) {

            lf.resetList();

        } else return super.onOptionsItemSelected(item);

        return true;
    }

    /**
     * In list mode shows src_atop, end and middle and hides beginning, src_over and screen; on the
     * main screen it does the opposite. src_in is never hidden; only its icon changes.
     */
    public void updateActionBar() {

        if (showingList) {
            menu.findItem(R.id.src_atop).setVisible(true);
            menu.findItem(R.id.beginning).setVisible(false);
            menu.findItem(R.id.src_over).setVisible(false);
            menu.findItem(R.id.end).setVisible(true);
            menu.findItem(R.id.middle).setVisible(true);
            menu.findItem(R.id.screen).setVisible(false);

            menu.findItem(R.id.src_in).setIcon(R.drawable.abc_btn_checkbox_unchecked_mtrl);
        } else {
            menu.findItem(R.id.src_atop).setVisible(false);
            menu.findItem(R.id.beginning).setVisible(true);
            menu.findItem(R.id.src_over).setVisible(true);
            menu.findItem(R.id.end).setVisible(false);
            menu.findItem(R.id.middle).setVisible(false);
            menu.findItem(R.id.screen).setVisible(true);

            menu.findItem(R.id.src_in).setIcon(R.drawable.abc_btn_check_material);
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    @Override
    public void onMainCounterChange(int id) {

        // Picking a counter while the list shows flips back to the main screen; the id is not used
        // here.
        if (showingList) flipFragments();
    }

    public void vibrate() {

        // Vibration is on unless the preference says false. The duration is stored as a string,
        // default "30", and a value that isn't an integer makes parseInt throw
        // NumberFormatException.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getResources().getString(R.style.Platform_AppCompat), true)) {

            String dur = PreferenceManager.getDefaultSharedPreferences(this).getString(
                    getResources().getString(R.style.Platform_AppCompat_Light), "30");

            int duration = Integer.parseInt(dur);

            Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);

            // Vibrate for the configured duration in milliseconds
            if (v.hasVibrator()) v.vibrate(duration);
        }
    }

    public void playSound() {

        // Sound is off unless enabled; plays at full left and right volume, priority 0, no loop,
        // normal rate.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getResources().getString(R.style.Base_Widget_AppCompat_ProgressBar), false)) {
            soundPool.play(tick_sound_id, 1, 1, 0, 0, 1);
        }
    }

    /**
     * Math.random() lies in [0, 1), so times 20 and truncated it gives 0 to 19, each equally
     * likely. Values 1 to 19 pick the listed colors and 0 falls to default, e.g. 0.37 gives 7.4,
     * then 7 and yellow.
     */
    private int getRandomColor() {

        int random = (int) (Math.random() * 20);

        int color;

        switch (random) {
            case 1:
                color = getResources().getColor(R.color.orange);
                break;
            case 2:
                color = getResources().getColor(R.color.white);
                break;
            case 3:
                color = getResources().getColor(R.color.green);
                break;
            case 4:
                color = getResources().getColor(R.color.red);
                break;
            case 5:
                color = getResources().getColor(R.color.teal);
                break;
            case 6:
                color = getResources().getColor(R.color.violet);
                break;
            case 7:
                color = getResources().getColor(R.color.yellow);
                break;
            case 8:
                color = getResources().getColor(R.color.amberflame);
                break;
            case 9:
                color = getResources().getColor(R.color.booyahblue);
                break;
            case 10:
                color = getResources().getColor(R.color.red_bright);
                break;
            case 11:
                color = getResources().getColor(R.color.green_bright);
                break;
            case 12:
                color = getResources().getColor(R.color.amber_bright);
                break;
            case 13:
                color = getResources().getColor(R.color.orange_bright);
                break;
            case 14:
                color = getResources().getColor(R.color.teal_bright);
                break;
            case 15:
                color = getResources().getColor(R.color.default_color);
                break;
            case 16:
                color = getResources().getColor(R.color.blue_bright);
                break;
            case 17:
                color = getResources().getColor(R.color.cyan_bright);
                break;
            case 18:
                color = getResources().getColor(R.color.purple_bright);
                break;
            case 19:
                color = getResources().getColor(R.color.grey_bright);
                break;
            default:
                color = getResources().getColor(R.color.magenta_bright);
        }

        return color;
    }
}
