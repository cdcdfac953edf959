/*
 * Drives the counter app's main screen. It shows one counter at a time, either as a plain number
 * changed by touches, volume keys or buttons, or as a tracker that tallies right and wrong answers
 * and draws their ratio on an arc. All counter and group data is read and written through the
 * ListManager. The activity itself keeps the displayed counter, the tick direction and flags for
 * which overlay is open; the counter id and direction are saved to shared preferences and restored
 * in onResume through load and setCounter. The counter list, group list, options dialog, info
 * panel and limit alarm are views in this one layout that are shown and hidden in place, and
 * onBackPressed uses the flags to close them one at a time. Adapters, dialogs and menus report
 * user actions through onAction, and a reached limit arrives through onLimitReached, which blocks
 * input until the alarm is dismissed or runs out.
 */
package com.ixrobex.counter.activities;

import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.ixrobex.counter.R;
import com.ixrobex.counter.controller.ListManager;
import com.ixrobex.counter.controller.Listener;
import com.ixrobex.counter.dialogs.SetLimitDialog;
import com.ixrobex.counter.dialogs.SetValueDialog;
import com.ixrobex.counter.model.CounterGroup;
import com.ixrobex.counter.model.CounterLimit;
import com.ixrobex.counter.model.CounterListAdapter;
import com.ixrobex.counter.model.CounterV2;
import com.ixrobex.counter.model.GroupListAdapter;
import com.ixrobex.counter.model.MetroTheme;
import com.ixrobex.counter.util.Device;
import com.ixrobex.counter.views.ArcedProgress;
import com.ixrobex.counter.views.Sprite;
import com.ixrobex.counter.views.SpriteView;
import com.ixrobex.counter.widget.WidgetProvider;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 *
 * Main screen of the counter app, which can store and manage multiple counters.
 *
 * Features:
 *
 * - Customizable (Colors, Sounds, Vibration, Values, Increment)
 * - Keep track of elapsed time (e.g time since reset)
 * - Set limits
 * - Group counters
 * - Multiple themes
 */

public class HomeScreen extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener, PopupMenu.OnMenuItemClickListener, Listener, Themes, ListManager.CounterLimitListener {

    private TextView tvCounterName;
    private TextView tvGroupName;
    private ListView listView;
    /**
     * Adapter for the counters of the displayed counter's group. It is built with this activity
     * and the ListManager, and refreshList hands it fresh data and sets it on the list view again
     * on every call.
     */
    private CounterListAdapter counterListadapter;
    private GroupListAdapter groupListAdapter;
    /**
     * Shown only while the counter list or the group list is open, and hidden again when the
     * counter list closes.
     */
    private View toolbar;

    //Root container/Animation view hierarchy for list
    private ViewGroup listContainer;

    //Controller
    private ListManager listManager;

    //Current displayed counter
    private CounterV2 counter;

    //Used to toggle list between groups and counters
    private boolean showingCounterList = false;
    /**
     * True while the group list is open. The add button, the overflow menu and onBackPressed check
     * it first, so it takes priority over the counter list.
     */
    private boolean showingGroupList = false;

    //Animated text view for counter value.
    private TextSwitcher tsCounterValue;
    //Text view for increment
    private TextView tvCounterInc;

    /**
     * Holds the one feedback sound. It is created with a single stream, its effect is loaded in
     * onResume, and it is released in onDestroy.
     */
    private SoundPool soundPool;

    /**
     * Plays the looping alarm ringtone. It is null whenever no alarm is active, because stopAlarm
     * releases and clears it and onLimitReached releases any earlier player first.
     */
    private MediaPlayer mediaPlayer;

    //Currently displayed counter
    private int counterID;

    //If the indicator button is used. Otherwise touches on the left quarter decrease, elsewhere increase.
    private boolean showIndicators = true;

    //Current counter tick direction when using indicators
    private int tickDirection;

    //Current theme
    private MetroTheme theme;

    //SoundPool id of the loaded sound effect
    private int sound_effect_id;

    //Blocks input while the limit alarm is shown
    private boolean pauseInput;

    //CountDownTimers/Counters/Alarms
    //---------------------------------------------------------
    private CountDownTimer limitAlarm;
    /**
     * Repeating 250 ms clock that rewrites the alarm's elapsed-time text. It restarts itself in
     * onFinish, so it runs until stopAlarm or onPause cancels it.
     */
    private CountDownTimer limitAlarmUIUpdater;
    /**
     * Same repeating pattern for the info panel's three elapsed times. It is created the first
     * time showCounterInfo opens the panel and reused after that.
     */
    private CountDownTimer dialogUIUpdater;

    //Timestamps of the counter used in dialogUIUpdater
    private long[] counterTimestamps;
    //Time since last reset for alarm text view
    private long timeSinceLastReset;
    /**
     * Whether the options dialog for the displayed counter is open. It is written at the end of
     * showCounterOptionsDialog and read by onBackPressed.
     */
    private boolean showingCounterOptionsDialog = false;
    /**
     * Whether the info panel is open. onResume restarts dialogUIUpdater when this is set, which
     * relies on showCounterInfo having already created that timer.
     */
    private boolean showingDialogMore = false;


    /**
     * Creates the ListManager before setupUI because the adapters built there take it, and
     * registers this activity for limit events. An intent extra counter_id selects the counter to
     * show, and -1 means none was given. Otherwise the displayed counter is chosen later by load
     * in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_screen);

        listManager = new ListManager(this);
        listManager.setLimitListener(this);

        loadTheme();
        setupUI();

        // With random themes on, a fresh random theme replaces the one loadTheme just made, and
        // its accent index is kept in the static MetroTheme.randomAccentIndex. onResume skips
        // loadTheme while this preference is on, so this theme stays in use for as long as the
        // activity lives.
        boolean randomTheme = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("theme_random", false);

        if (randomTheme) {
            theme = new MetroTheme();
            MetroTheme.randomAccentIndex = theme.getAccentColorIndex();
        }

        int showCounterId = getIntent().getIntExtra("counter_id", -1);

        // Only a real id is looked up. A null result from the manager is handled by setCounter,
        // which keeps the current counter or creates one.
        if (showCounterId != -1) {
            setCounter(listManager.getCounter(showCounterId));
        }

        listManager.DEBUG_dumpData();
    }

    /**
     * Called on activity creation.
     * Sets listeners, find view etc.
     * The views for the text switcher are created in makeTextSwitcherViews.
     */
    public void setupUI() {

        // Every overlay starts hidden and only the home container is visible. Both mode containers
        // are hidden too, so the first setCounter call finds its mode's container not visible and
        // runs the one-time layout setup for that mode.
        findViewById(R.id.cont_home).setVisibility(View.VISIBLE);
        findViewById(R.id.cont_dialog_counter_root).setVisibility(View.GONE);
        findViewById(R.id.cont_dialog_tracker_root).setVisibility(View.GONE);
        findViewById(R.id.cont_list_counters).setVisibility(View.GONE);
        findViewById(R.id.cont_list_groups).setVisibility(View.GONE);
        findViewById(R.id.toolbar).setVisibility(View.GONE);
        findViewById(R.id.root_alarm).setVisibility(View.GONE);
        findViewById(R.id.cont_dialog_counter_info).setVisibility(View.GONE);
        findViewById(R.id.cont_home_default).setVisibility(View.GONE);
        findViewById(R.id.cont_home_tracker).setVisibility(View.GONE);


        //Used to intercept touches
        View touchOverlay = findViewById(R.id.cont_touch_overlay);

        tvCounterName = (TextView) findViewById(R.id.tv_counter_name);
        tsCounterValue = (TextSwitcher) findViewById(R.id.ts_counter_value);
        tvCounterInc = (TextView)findViewById(R.id.tv_counter_inc);
        tvGroupName = (TextView)findViewById(R.id.tv_home_group_name);

        listContainer = (RelativeLayout) findViewById(R.id.cont_list_counters);
        listView = (ListView) findViewById(R.id.list_counters);

        toolbar = findViewById(R.id.toolbar);

        // A long press on the value resets the counter when hold_to_reset is on. Touches on the
        // overlay go to onTouch, which does the counting.
        tsCounterValue.setOnLongClickListener(this);
        touchOverlay.setOnTouchListener(this);


        //Dialog edit counter
        findViewById(R.id.cont_dialog_tracker_root).setOnClickListener(this);
        // Taps on the dim backdrop of either options dialog close it in onClick. Giving the
        // interceptor a click listener makes it clickable, so taps on the dialog body stop there.
        // onClick has no case for its id, so those taps do nothing instead of closing the dialog.
        findViewById(R.id.cont_dialog_counter_root).setOnClickListener(this);
        findViewById(R.id.cont_dialog_counter_root_interaction_interceptor).setOnClickListener(this);

        //Buttons on main screen
        findViewById(R.id.btn_main_previous_counter).setOnClickListener(this);
        findViewById(R.id.btn_main_next_counter).setOnClickListener(this);
        findViewById(R.id.btn_main_list).setOnClickListener(this);
        findViewById(R.id.btn_main_settings).setOnClickListener(this);
        findViewById(R.id.btn_main_indicator).setOnClickListener(this);
        findViewById(R.id.btn_main_reset).setOnClickListener(this);
        findViewById(R.id.btn_counter_option_rename).setOnClickListener(this);
        findViewById(R.id.btn_counter_option_value).setOnClickListener(this);
        findViewById(R.id.btn_counter_option_inc).setOnClickListener(this);
        findViewById(R.id.btn_counter_option_limit).setOnClickListener(this);
        findViewById(R.id.btn_counter_option_tracker).setOnClickListener(this);
        findViewById(R.id.btn_counter_option_share).setOnClickListener(this);
        findViewById(R.id.btn_counter_customize).setOnClickListener(this);
        findViewById(R.id.btn_tracker_option_counter).setOnClickListener(this);
        findViewById(R.id.btn_tracker_option_share).setOnClickListener(this);
        findViewById(R.id.btn_tracker_option_rename).setOnClickListener(this);
        findViewById(R.id.btn_tracker_right).setOnClickListener(this);
        findViewById(R.id.btn_tracker_wrong).setOnClickListener(this);


        //Add button in counter list
        findViewById(R.id.btn_list_add).setOnClickListener(this);
        //Buttons in toolbar
        findViewById(R.id.btn_toolbar_up).setOnClickListener(this);
        findViewById(R.id.btn_toolbar_overflow).setOnClickListener(this);
        findViewById(R.id.btn_toolbar_title).setOnClickListener(this);

        //Buttons on alarm screen
        findViewById(R.id.btn_target_dismiss).setOnClickListener(this);
        findViewById(R.id.btn_target_reset).setOnClickListener(this);

        findViewById(R.id.btn_dialog_more).setOnClickListener(this);

        //Divider fix
        ((ListView) findViewById(R.id.list_counters)).setDividerHeight(1);
        ((ListView) findViewById(R.id.list_groups)).setDividerHeight(1);

        //Adapter for counter list
        counterListadapter = new CounterListAdapter(this, listManager, getFragmentManager(), this);
        // The group list starts on group 0. showGroupList replaces this with the displayed
        // counter's group each time the list is opened or closed.
        groupListAdapter = new GroupListAdapter(this, listManager, getFragmentManager(), this);
        groupListAdapter.setCurrentGroupID(0);
        ((ListView)findViewById(R.id.list_groups)).setAdapter(groupListAdapter);

        // One stream on the music stream, so a new click can cut off a sound that is still
        // playing.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);

        // The thin Roboto face is loaded once from assets and shared by both adapters, the labels
        // and the two switcher views made below.
        Typeface ttf = Typeface.createFromAsset(getAssets(), "Roboto-Thin.ttf");
        counterListadapter.setFont(ttf);
        groupListAdapter.setFont(ttf);

        tvGroupName.setTypeface(ttf);
        tvCounterInc.setTypeface(ttf);

        ((TextView)findViewById(R.id.tv_home_tracker_percent)).setTypeface(ttf);
        ((TextView)findViewById(R.id.tv_tracker_percent_constant)).setTypeface(ttf);
        ((TextView)findViewById(R.id.tv_home_tracker_wrong)).setTypeface(ttf);
        ((TextView)findViewById(R.id.tv_home_tracker_right)).setTypeface(ttf);

        //Switchers for counter value (e.g +/-)
        makeTextSwitcherViews(ttf);

        //Tips
        Animation tipAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out_tips);
        // The tips only run a fade-out animation; their visibility is not changed here.
        findViewById(R.id.cont_tips).startAnimation(tipAnimation);

        // The add button stays hidden until showCounterList(true) reveals it.
        findViewById(R.id.btn_list_add).setVisibility(View.GONE);

        ((SpriteView)findViewById(R.id.sprite_view)).setSprite(Sprite.load(this, "drop_down_icon.png"));
        ((SpriteView)findViewById(R.id.spr_dialog_info)).setSprite(Sprite.load(this, "spr_drop_down_dark.png"));
    }

    /**
     * Picks the theme object without touching any views: a new random MetroTheme when random
     * themes are on, otherwise the saved one from MetroTheme.loadFromFile. onCreate calls it, and
     * onResume calls it only when random themes are off. setTheme applies the result.
     */
    @Override
    public void loadTheme() {

        boolean randomTheme = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("theme_random", false);

        if(randomTheme)
            theme = new MetroTheme();
        else
            theme = MetroTheme.loadFromFile(this);
    }

    /**
     * Applies a theme to every themed view. Each of the four background types sets its own list
     * panes, toolbar, mask, dialog backdrops, add icon, root background, progress arc and name
     * colour. A final branch picks light or dark icons and text. The two TextViews inside
     * tsCounterValue exist only after makeTextSwitcherViews, so this must run after setupUI.
     * onResume calls it every time, because the settings screen may have changed the theme.
     */
    @Override
    public void setTheme(MetroTheme theme) {
        this.theme = theme;

        int colorTextLight = ContextCompat.getColor(this, R.color.theme_light);
        int colorTextDark = ContextCompat.getColor(this, R.color.text_dark);
        int colorTextDarkSub = ContextCompat.getColor(this, R.color.subtext_dark);

        int colorTextLightTheme = ContextCompat.getColor(this, R.color.theme_text_light);
        int colorTextLightSubTheme = ContextCompat.getColor(this, R.color.theme_subtext_light);

        // Vibrant, dark and image backgrounds get light controls and text, and light gets dark
        // ones.
        counterListadapter.setMetroTheme(theme);
        groupListAdapter.setMetroTheme(theme);

        //Dark theme
        if (theme.getBackgroundType() == MetroTheme.BACKGROUND_DARK) {
            // Dark: black list panes and toolbar background, no mask, the root filled with the
            // theme's background colour, a black arc mask, accent-coloured progress and
            // accent-coloured counter name.
            findViewById(R.id.cont_list_counters).setBackgroundColor(Color.BLACK);
            findViewById(R.id.cont_list_groups).setBackgroundColor(Color.BLACK);
            findViewById(R.id.toolbar_background).setBackgroundColor(Color.BLACK);
            findViewById(R.id.iv_background_mask).setVisibility(View.GONE);
            findViewById(R.id.cont_dialog_counter_root).setBackgroundColor(ContextCompat.getColor(this, R.color.dark_trans));
            findViewById(R.id.cont_dialog_tracker_root).setBackgroundColor(ContextCompat.getColor(this, R.color.dark_trans));
            ((ImageView)findViewById(R.id.btn_list_add)).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_list_add_material_light));
            ((ImageView)findViewById(R.id.btn_list_add)).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_list_add_material_light));

            findViewById(R.id.root).setBackgroundColor(theme.getBackgroundColor());
            ((ArcedProgress)findViewById(R.id.arced_progress)).setMaskColor(Color.BLACK);
            ((ArcedProgress)findViewById(R.id.arced_progress)).setProgressColor(theme.getAccentColor());
            ((ArcedProgress)findViewById(R.id.arced_progress)).setProgressBackgroundColor(Color.parseColor("#30ffffff"));
            tvCounterName.setTextColor(theme.getAccentColor());
        }

        //Accent theme
        if (theme.getBackgroundType() == MetroTheme.BACKGROUND_LIGHT) {
            // Light: the root takes the accent colour and the mask view is shown, filled with the
            // light colour. The list panes also use the light colour, the arc's mask uses it, and
            // the name text is dark.
            findViewById(R.id.cont_list_counters).setBackgroundColor(colorTextLight);
            findViewById(R.id.cont_list_groups).setBackgroundColor(colorTextLight);
            findViewById(R.id.toolbar_background).setBackgroundColor(theme.getAccentColor());
            findViewById(R.id.iv_background_mask).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.iv_background_mask)).setImageDrawable(new ColorDrawable(colorTextLight));
            findViewById(R.id.cont_dialog_counter_root).setBackgroundColor(ContextCompat.getColor(this, R.color.dark_trans));
            findViewById(R.id.cont_dialog_tracker_root).setBackgroundColor(ContextCompat.getColor(this, R.color.dark_trans));
            ((ImageView)findViewById(R.id.btn_list_add)).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_list_add_material_dark));
            ((ImageView)findViewById(R.id.btn_list_add)).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_list_add_material_dark));

            findViewById(R.id.root).setBackgroundColor(theme.getAccentColor());
            ((ArcedProgress)findViewById(R.id.arced_progress)).setMaskColor(colorTextLight);
            ((ArcedProgress)findViewById(R.id.arced_progress)).setProgressColor(theme.getAccentColor());
            ((ArcedProgress)findViewById(R.id.arced_progress)).setProgressBackgroundColor(Color.parseColor("#30000000"));
            tvCounterName.setTextColor(colorTextDark);
        }

        //Background color theme
        if (theme.getBackgroundType() == MetroTheme.BACKGROUND_VIBRANT) {
            // Vibrant: the root uses the background colour, and the arc swaps roles, drawing white
            // progress over an accent-coloured mask.
            findViewById(R.id.cont_list_counters).setBackgroundColor(Color.WHITE);
            findViewById(R.id.cont_list_groups).setBackgroundColor(Color.WHITE);
            findViewById(R.id.toolbar_background).setBackgroundColor(theme.getAccentColor());
            findViewById(R.id.iv_background_mask).setVisibility(View.GONE);
            findViewById(R.id.cont_dialog_counter_root).setBackgroundColor(ContextCompat.getColor(this, R.color.dark_trans));
            findViewById(R.id.cont_dialog_tracker_root).setBackgroundColor(ContextCompat.getColor(this, R.color.dark_trans));
            ((ImageView)findViewById(R.id.btn_list_add)).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_list_add_material_dark));
            ((ImageView)findViewById(R.id.btn_list_add)).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_list_add_material_dark));
            findViewById(R.id.root).setBackgroundColor(theme.getBackgroundColor());
            ((ArcedProgress)findViewById(R.id.arced_progress)).setMaskColor(theme.getAccentColor());
            ((ArcedProgress)findViewById(R.id.arced_progress)).setProgressColor(Color.WHITE);
            ((ArcedProgress)findViewById(R.id.arced_progress)).setProgressBackgroundColor(Color.parseColor("#30000000"));
            tvCounterName.setTextColor(Color.WHITE);
        }

        //Image theme
        if (theme.getBackgroundType() == MetroTheme.BACKGROUND_IMAGE) {
            // Image: the dialog backdrops are transparent and the mask view is shown. setCounter
            // later fills that mask per mode, dark for a counter and white for a tracker.
            findViewById(R.id.cont_list_counters).setBackgroundColor(Color.WHITE);
            findViewById(R.id.cont_list_groups).setBackgroundColor(Color.WHITE);
            findViewById(R.id.toolbar_background).setBackgroundColor(theme.getAccentColor());
            findViewById(R.id.iv_background_mask).setVisibility(View.VISIBLE);
            findViewById(R.id.cont_dialog_counter_root).setBackgroundColor(Color.TRANSPARENT);
            findViewById(R.id.cont_dialog_tracker_root).setBackgroundColor(Color.TRANSPARENT);
            ((ArcedProgress)findViewById(R.id.arced_progress)).setMaskColor(Color.WHITE);
            ((ArcedProgress)findViewById(R.id.arced_progress)).setProgressColor(theme.getAccentColor());
            tvCounterName.setTextColor(Color.WHITE);

            ((ImageView)findViewById(R.id.btn_list_add)).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_list_add_material_dark));
            ((ImageView)findViewById(R.id.btn_list_add)).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_list_add_material_dark));

            // The root shows the static MetroTheme.backgroundImage only when one is loaded; if
            // there is none, the root keeps its previous background.
            if(MetroTheme.backgroundImage != null) {
                // setBackground exists only from API 16 on, so older devices use
                // setBackgroundDrawable instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    findViewById(R.id.root).setBackground(new BitmapDrawable(getResources(), MetroTheme.backgroundImage));
                else
                    findViewById(R.id.root).setBackgroundDrawable(new BitmapDrawable(getResources(), MetroTheme.backgroundImage));
            }
        }

        //Light buttons/text for vibrant, dark and image backgrounds, dark ones otherwise
        if (theme.getBackgroundType() == MetroTheme.BACKGROUND_VIBRANT
                || theme.getBackgroundType() == MetroTheme.BACKGROUND_DARK
                || theme.getBackgroundType() == MetroTheme.BACKGROUND_IMAGE) {

            ((ImageView) findViewById(R.id.btn_main_previous_counter)).setImageResource(R.drawable.ic_arrow_left_light);
            ((ImageView) findViewById(R.id.btn_main_next_counter)).setImageResource(R.drawable.ic_arrow_right_light);
            ((ImageView) findViewById(R.id.btn_main_reset)).setImageResource(R.drawable.ic_reset);
            ((ImageView) findViewById(R.id.btn_main_list)).setImageResource(R.drawable.ic_list_light);
            ((ImageView) findViewById(R.id.btn_main_settings)).setImageResource(R.drawable.ic_settings);

            ((ImageView) findViewById(R.id.iv_tracker_xmark)).setImageResource(R.drawable.ic_xmark_light);
            ((ImageView) findViewById(R.id.iv_tracker_checkmark)).setImageResource(R.drawable.ic_checkmark_light);

            ((TextView) findViewById(R.id.tv_home_tracker_wrong)).setTextColor(colorTextLightTheme);
            ((TextView) findViewById(R.id.tv_home_tracker_right)).setTextColor(colorTextLightTheme);
            ((TextView) findViewById(R.id.tv_home_tracker_percent)).setTextColor(colorTextLightTheme);
            ((TextView) findViewById(R.id.tv_tracker_percent_constant)).setTextColor(colorTextLightTheme);

            ((TextView) findViewById(R.id.tv_home_group_name)).setTextColor(colorTextLightSubTheme);
            ((TextView) findViewById(R.id.tv_counter_inc)).setTextColor(colorTextLightSubTheme);

            ((TextView)tsCounterValue.getChildAt(0)).setTextColor(Color.WHITE);
            ((TextView)tsCounterValue.getChildAt(1)).setTextColor(Color.WHITE);
        }
        else
        {
            ((ImageView) findViewById(R.id.btn_main_previous_counter)).setImageResource(R.drawable.ic_arrow_left_dark);
            ((ImageView) findViewById(R.id.btn_main_next_counter)).setImageResource(R.drawable.ic_arrow_right_dark);
            ((ImageView) findViewById(R.id.btn_main_reset)).setImageResource(R.drawable.ic_reset_dark);
            ((ImageView) findViewById(R.id.btn_main_list)).setImageResource(R.drawable.ic_list_dark);
            ((ImageView) findViewById(R.id.btn_main_settings)).setImageResource(R.drawable.ic_settings_dark);
            ((ImageView) findViewById(R.id.iv_tracker_xmark)).setImageResource(R.drawable.ic_xmark_dark);
            ((ImageView) findViewById(R.id.iv_tracker_checkmark)).setImageResource(R.drawable.ic_checkmark_dark);

            ((TextView)findViewById(R.id.tv_home_tracker_wrong)).setTextColor(colorTextDark);
            ((TextView)findViewById(R.id.tv_home_tracker_right)).setTextColor(colorTextDark);
            ((TextView)findViewById(R.id.tv_home_tracker_percent)).setTextColor(theme.getAccentColor());
            ((TextView)findViewById(R.id.tv_tracker_percent_constant)).setTextColor(theme.getAccentColor());

            ((TextView)findViewById(R.id.tv_home_group_name)).setTextColor(colorTextDarkSub);
            ((TextView)findViewById(R.id.tv_counter_inc)).setTextColor(colorTextDarkSub);

            ((TextView)tsCounterValue.getChildAt(0)).setTextColor(theme.getAccentColor());
            ((TextView)tsCounterValue.getChildAt(1)).setTextColor(theme.getAccentColor());
        }
    }

    /**
     * Returns the theme last assigned by loadTheme, onCreate or setTheme, which may be a random
     * one.
     */
    @Override
    public MetroTheme getMetroTheme() {
        return theme;
    }

    /**
     * Creates the views and in/out animations of the counter value text switcher.
     * @param ttf Typeface
     */
    private void makeTextSwitcherViews(final Typeface ttf) {
        //Switcher
        tsCounterValue.setFactory(new ViewSwitcher.ViewFactory() {
            // The switcher calls this once for each of its two children. Both start white,
            // centred, single-line and 200 sp; setTheme changes their colour and
            // setCounterValueText their size.
            @Override
            public View makeView() {
                TextView tv = new TextView(HomeScreen.this);
                tv.setTypeface(ttf);
                tv.setTextColor(Color.WHITE);
                tv.setGravity(Gravity.CENTER);
                tv.setSingleLine(true);
                tv.setTextSize(200);

                return tv;
            }
        });
        // These let an animated setText move the old value out while the new one comes in;
        // setCurrentText bypasses them.
        Animation inAnim = AnimationUtils.loadAnimation(this, R.anim.counter_value_in);
        Animation outAnim = AnimationUtils.loadAnimation(this, R.anim.counter_value_out);
        tsCounterValue.setInAnimation(inAnim);
        tsCounterValue.setOutAnimation(outAnim);
    }

    /**
     * Method called when user hit next or previous button on main screen.
     * Displays the next or previous counter based on the param prevOrNext.
     *
     * @param prevOrNext +1 or -1, meaning next, or previous.
     */
    private void showPreviousOrNextCounter(int prevOrNext) {
        // Cycles through the displayed counter's group and wraps at both ends. With three
        // counters, previous from index 0 gives -1 and so the last counter, and next from index 2
        // gives 3, equal to the size, and so the first. The loop matches by id and stops after the
        // first match; if the id is not in the group, nothing changes.
        ArrayList<CounterV2> counters = listManager.getGroupCounters(counter.groupID);

        for (int i = 0; i < counters.size(); i++) {
            if (counters.get(i).id == counter.id) {
                try {

                    int index = i + prevOrNext;

                    if (index == -1)
                        setCounter(counters.get(counters.size() - 1));
                    else if (index == counters.size())
                        setCounter(counters.get(0));
                    else
                        setCounter(counters.get(i + prevOrNext));

                    // setCounter has already replaced the field, so these checks use the new
                    // counter's mode. Blanking both switcher children before the unanimated write
                    // means the new value appears on its own, with no trace of the previous
                    // number.
                    if (counter.mode == CounterV2.MODE_DEFAULT) {
                        //Remove current text on switcher to simulate real counter ^^
                        ((TextView)tsCounterValue.getChildAt(0)).setText("");
                        ((TextView)tsCounterValue.getChildAt(1)).setText("");

                        setCounterValueText(false);
                    }

                    if (counter.mode == CounterV2.MODE_TRACKER) {
                        setTrackerText();
                    }

                } catch (IndexOutOfBoundsException e) {

                }
                break;
            }
        }
    }

    /**
     * Makes the given counter the displayed one and lays out the screen for its mode. A null
     * argument keeps the current counter if one is displayed. Only when nothing is displayed yet
     * does it create a new group and a counter in it, and then call itself with that counter.
     */
    public void setCounter(CounterV2 counter) {

        if (counter == null) {
            if (this.counter == null) {
                CounterGroup cg = listManager.createGroup();
                setCounter(listManager.createNewCounter(getResources().getString(R.string.new_counter), cg.id, false));
            }
            return;
        } else {

            this.counter = counter;
            this.counterID = counter.id;

            // The layout setup for a mode runs only when that mode's container is not visible yet,
            // so repeated calls for counters of the same mode just refresh the text. The
            // preferences read here decide whether the direction button, the reset button and the
            // increment label appear.
            if (counter.mode == CounterV2.MODE_DEFAULT) {

                if (findViewById(R.id.cont_home_default).getVisibility() != View.VISIBLE) {
                    //Update visibility of UI elements
                    findViewById(R.id.cont_home_default).setVisibility(View.VISIBLE);
                    findViewById(R.id.cont_home_tracker).setVisibility(View.GONE);

                    //Background mask for image theme
                    if(theme.getBackgroundType() == MetroTheme.BACKGROUND_IMAGE)
                        ((ImageView) findViewById(R.id.iv_background_mask)).setImageDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.dark_trans)));

                    // Without indicators, onTouch picks the direction from the touch position, so
                    // the direction button is hidden.
                    showIndicators = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getResources().getString(R.string.pref_key_use_indicators), true);

                    if (!showIndicators)
                        findViewById(R.id.btn_main_indicator).setVisibility(View.GONE);
                    else
                        findViewById(R.id.btn_main_indicator).setVisibility(View.VISIBLE);

                    // When holding the value resets the counter, the separate reset button is
                    // hidden. With the preference off, that button becomes the way to reset.
                    if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("hold_to_reset", true))
                        findViewById(R.id.btn_main_reset).setVisibility(View.GONE);
                    else
                        findViewById(R.id.btn_main_reset).setVisibility(View.VISIBLE);

                    if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("hide_counter_inc",true))
                        tvCounterInc.setVisibility(View.GONE);
                    else
                        tvCounterInc.setVisibility(View.VISIBLE);
                }

                setCounterText(false);
            }

            // Tracker mode always shows the reset and direction buttons and hides the increment
            // label. The direction decides whether the right and wrong buttons add or remove
            // answers; see track.
            if (counter.mode == CounterV2.MODE_TRACKER)
            {
                if(findViewById(R.id.cont_home_tracker).getVisibility() != View.VISIBLE)
                {
                    findViewById(R.id.cont_home_tracker).setVisibility(View.VISIBLE);
                    findViewById(R.id.cont_home_default).setVisibility(View.GONE);
                    findViewById(R.id.btn_main_reset).setVisibility(View.VISIBLE);
                    findViewById(R.id.btn_main_indicator).setVisibility(View.VISIBLE);
                    tvCounterInc.setVisibility(View.GONE);

                    //Background mask for image theme
                    if(theme.getBackgroundType() == MetroTheme.BACKGROUND_IMAGE)
                        ((ImageView) findViewById(R.id.iv_background_mask)).setImageDrawable(new ColorDrawable(Color.WHITE));
                }

                setTrackerText();
            }

            // Runs for both modes, so the name, group name and increment are refreshed even when
            // the layout was not rebuilt.
            updateCounterInformationText();

            // From Lollipop on, the recent-apps entry shows the counter's name in the accent
            // colour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                //Update stuff in multi tasker
                ActivityManager.TaskDescription desc = new ActivityManager.TaskDescription(counter.name, null, theme.getAccentColor());
                setTaskDescription(desc);
            }

            // The manager records this counter as its group's focus, which GROUP_SELECT and
            // GROUP_CLEAR later use to return to it. The list highlight and the saved counter_id
            // are then updated to match.
            listManager.setGroupFocus(counter.id, counter.groupID);
            counterListadapter.setFocus(counter.id);
            save();
        }
    }

    /**
     * Updates the text views which show information (counter name, group name etc) for the currently selected counter.
     */
    private void updateCounterInformationText() {
        // Reads this.counter, so it must run after that field is set. The increment always gets a
        // leading plus, so an increment of -2 shows as "+ -2".
        tvCounterName.setText(counter.name);
        tvGroupName.setText(listManager.getGroupName(counter.groupID));
        tvCounterInc.setText("+ " + counter.increment);
    }

    /**
     * Sets the current counter value
     * @param animated boolean whether to use animation or not (e.g on launch)
     */
    public void setCounterText(final boolean animated) {
        // Posts the update to the UI thread so it can be called from other threads; runOnUiThread
        // runs it at once when already on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setCounterValueText(animated);
            }
        });
    }

    /**
     * Writes the value, then sizes both switcher children. Animation is used only when it is
     * requested and the animate_value preference is on (default true). A landscape screen, wider
     * than it is tall, always uses 135 whatever the value.
     */
    private void setCounterValueText(boolean animated) {

        if (animated && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("animate_value", true))
            tsCounterValue.setText("" + counter.value);
        else
            tsCounterValue.setCurrentText("" + counter.value);

        //Adjust text size based on value length
        Point size = Device.getScreenDimensions(this);

        //Changed font size when in landscape mode
        if(size.x > size.y) {

            ((TextView)tsCounterValue.getChildAt(0)).setTextSize(135);
            ((TextView)tsCounterValue.getChildAt(1)).setTextSize(135);
        }
        else
        {
            // Portrait sizes scale with the text_size preference, turned linearly into a
            // multiplier of 0.75 at 0.0 and 1.25 at 1.0. At the default 0.0 the six sizes are 150,
            // 123, 108, 82, 63 and 56. Values with a magnitude of a million or more match no band
            // and keep the size already set.
            float textSizeProgress = PreferenceManager.getDefaultSharedPreferences(this).getFloat("text_size", 0.0f);

            float textSizeMultiplier = 0.75f + (textSizeProgress * 0.5f);

            int size1 = (int) (200.0f * textSizeMultiplier);
            int size2 = (int) (165.0f * textSizeMultiplier);
            int size3 = (int) (145.0f * textSizeMultiplier);
            int size4 = (int) (110.0f * textSizeMultiplier);
            int size5 = (int) (85.0f * textSizeMultiplier);
            int size6 = (int) (75.0f * textSizeMultiplier);

            // Each band takes values strictly between minus and plus a power of ten, so the digit
            // count picks the size: 7 and -9 use size1, 42 uses size2, and 1000 fails the first
            // three bands and uses size4.
            if (counter.value < 10 && counter.value > -10) {
                ((TextView)tsCounterValue.getChildAt(0)).setTextSize(size1);
                ((TextView)tsCounterValue.getChildAt(1)).setTextSize(size1);
                return;
            }
            if (counter.value < 100 && counter.value > -100) {
                ((TextView)tsCounterValue.getChildAt(0)).setTextSize(size2);
                ((TextView)tsCounterValue.getChildAt(1)).setTextSize(size2);
                return;
            }
            if (counter.value < 1000 && counter.value > -1000) {
                ((TextView)tsCounterValue.getChildAt(0)).setTextSize(size3);
                ((TextView)tsCounterValue.getChildAt(1)).setTextSize(size3);
                return;
            }
            if (counter.value < 10000 && counter.value > -10000) {
                ((TextView)tsCounterValue.getChildAt(0)).setTextSize(size4);
                ((TextView)tsCounterValue.getChildAt(1)).setTextSize(size4);
                return;
            }
            if (counter.value < 100000 && counter.value > -100000) {
                ((TextView)tsCounterValue.getChildAt(0)).setTextSize(size5);
                ((TextView)tsCounterValue.getChildAt(1)).setTextSize(size5);
                return;
            }
            if (counter.value < 1000000 && counter.value > -1000000) {
                ((TextView)tsCounterValue.getChildAt(0)).setTextSize(size6);
                ((TextView)tsCounterValue.getChildAt(1)).setTextSize(size6);
                return;
            }
        }
    }

    /**
     * Shows the counter's tracker text, the wrong count, the right count and the arc. The arc is
     * the share of right answers: 1 right and 3 wrong give 1 / (3 + 1.0) = 0.25. The 1.0f makes it
     * a float division, and when both tallies are zero the division is skipped and the arc is
     * empty.
     */
    private void setTrackerText()
    {
        ((TextView)findViewById(R.id.tv_home_tracker_percent)).setText(counter.getTrackerText());
        ((TextView)findViewById(R.id.tv_home_tracker_wrong)).setText(""+counter.trackerValue0);
        ((TextView)findViewById(R.id.tv_home_tracker_right)).setText(""+counter.trackerValue1);

        if((counter.trackerValue0 + counter.trackerValue1) > 0)
            ((ArcedProgress)findViewById(R.id.arced_progress)).setProgress(counter.trackerValue1 / (counter.trackerValue0 + counter.trackerValue1 * 1.0f), true);
        else
            ((ArcedProgress)findViewById(R.id.arced_progress)).setProgress(0, true);
    }

    /**
     * Handles clicks on all registered views.
     * @param view View which was clicked.
     */
    @Override
    public void onClick(final View view) {

        // While the alarm blocks input, only its dismiss and reset buttons work. Reset clears the
        // displayed counter before the alarm stops, and every other click is ignored.
        if (pauseInput) {
            if(view.getId() == R.id.btn_target_dismiss)
                stopAlarm();
            if(view.getId() == R.id.btn_target_reset) {
                onAction(Action.COUNTER_RESET, counter, 0);
                stopAlarm();
            }
            return;
        }

        switch (view.getId()) {

            // The toolbar title opens or closes the group list.
            case R.id.btn_toolbar_title:
                showGroupList(!showingGroupList);
                break;

            case R.id.btn_list_add: {

                // Adds to whichever list is open, with the group list taking priority. Otherwise a
                // new counter goes into the displayed counter's group, and the list is rebuilt and
                // jumps to its last item (position -1) without smooth scrolling.
                if (showingGroupList) {
                    listManager.createGroup(getResources().getString(R.string.new_group));
                    refreshGroupList();
                }else if(showingCounterList) {
                    listManager.createNewCounter(getResources().getString(R.string.new_counter), counter.groupID, true);
                    refreshList(false, -1, false);
                }
                break;
            }

            case R.id.btn_toolbar_up: {
                onBackPressed();
                break;
            }

            case R.id.btn_dialog_more:
                showCounterInfo(!showingDialogMore);
                break;

            //Counter direction button
            case R.id.btn_main_indicator: {

                // Flips the direction between 1 and -1 and saves it at once. load turns a stored 0
                // into 1, so after a load this flip always gives 1 or -1.
                tickDirection *= -1;
                save();

                setTickDirectionIcon();

                break;
            }

            //Reset button
            case R.id.btn_main_reset: {

                onAction(Action.COUNTER_RESET, counter, 0);

                break;
            }

            //Counter list button
            case R.id.btn_main_list: {

                showCounterList(true);
                break;
            }

            //Settings button
            case R.id.btn_main_settings: {

                //Restart/Setup UI in onResume
                startActivity(new Intent(this, SettingsActivity.class).putExtra("metro_theme", theme));

                break;
            }

            //Previous counter (left)
            case R.id.btn_main_previous_counter: {
                // Previous and next stay within the group and wrap around; see
                // showPreviousOrNextCounter.
                showPreviousOrNextCounter(-1);
                break;
            }

            //Next counter (right)
            case R.id.btn_main_next_counter: {
                showPreviousOrNextCounter(+1);
                break;
            }

            case R.id.btn_tracker_wrong:
            {
                // Wrong is -1 and right is 1 for track; whether an answer is added or removed
                // depends on tickDirection.
                track(counter, -1);
                break;
            }

            case R.id.btn_tracker_right: {
                track(counter, 1);
                break;
            }

            case R.id.btn_counter_customize:
            {
                // Opens the options dialog for the displayed counter's mode. A tap on its backdrop
                // closes it in the case below.
                showCounterOptionsDialog(true);
                break;
            }

            case R.id.cont_dialog_counter_root:
            case R.id.cont_dialog_tracker_root:
                showCounterOptionsDialog(false);
                break;

            case R.id.btn_toolbar_overflow: {
                showListActionsMenu(view);
                break;
            }

            case R.id.btn_counter_option_rename:
            case R.id.btn_tracker_option_rename:
            {
                // Each option opens its editor with this activity as listener and then closes the
                // options dialog behind it.
                new SetValueDialog()
                        .setCounter(counter, 0)
                        .setListener(this)
                        .setType(SetValueDialog.TYPE_NAME)
                        .show(getSupportFragmentManager(), "");
                showCounterOptionsDialog(false);
                break;
            }

            case R.id.btn_counter_option_value: {
                new SetValueDialog()
                        .setCounter(counter, 0)
                        .setListener(this)
                        .setType(SetValueDialog.TYPE_VALUE)
                        .show(getSupportFragmentManager(), "");
                showCounterOptionsDialog(false);
            }
            break;

            case R.id.btn_counter_option_inc: {
                new SetValueDialog()
                        .setCounter(counter, 0)
                        .setListener(this)
                        .setType(SetValueDialog.TYPE_INC)
                        .show(getSupportFragmentManager(), "");
                showCounterOptionsDialog(false);
            }
            break;

            case R.id.btn_counter_option_limit:
                // The limit dialog gets the root view as its container and this activity as a
                // listener.
                new SetLimitDialog()
                        .setContainer((ViewGroup)findViewById(R.id.root))
                        .setCounter(counter)
                        .addListener(this)
                        .show(getSupportFragmentManager(), "");

                showCounterOptionsDialog(false);
                break;

            case R.id.btn_counter_option_share:
            case R.id.btn_tracker_option_share:
            {
                // Closes the dialog first, then sends the counter's share text through a
                // plain-text ACTION_SEND intent.
                showCounterOptionsDialog(false);
                startActivity(new Intent(android.content.Intent.ACTION_SEND).putExtra(android.content.Intent.EXTRA_TEXT, counter.getShareText()).setType("text/plain"));
            }
            break;

            case R.id.btn_counter_option_tracker: {
                showCounterOptionsDialog(false);
                // Changes the mode on the object in memory and in the manager. setCounter then
                // swaps the visible container, because the new mode's container is still hidden.
                counter.mode = CounterV2.MODE_TRACKER;
                listManager.setCounterMode(counter.id, CounterV2.MODE_TRACKER);
                setCounter(counter);
            }
            break;

            case R.id.btn_tracker_option_counter: {
                showCounterOptionsDialog(false);
                counter.mode = CounterV2.MODE_DEFAULT;
                listManager.setCounterMode(counter.id, CounterV2.MODE_DEFAULT);
                setCounter(counter);
            }
            break;
        }
    }

    /**
     * Builds the overflow popup from the group menu or the counter menu, depending on which list
     * is open. With neither open the popup has no items. Item taps arrive in onMenuItemClick.
     */
    public void showListActionsMenu(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        MenuInflater inflater = popup.getMenuInflater();

        if (showingGroupList)
            inflater.inflate(R.menu.menu_list_groups, popup.getMenu());
        else if (showingCounterList)
            inflater.inflate(R.menu.menu_list_counters, popup.getMenu());

        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    /**
     * Returns true for the items handled here and false for the rest, so others can still handle
     * them. Reset and clear act on the displayed counter's group and ask for confirmation first;
     * share runs at once.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean stopEvent = true;

        switch (item.getItemId()) {

            case R.id.action_group_reset: {
                showConfirmationDialog(Action.GROUP_RESET, listManager.getGroup(counter.groupID), 0, this);
                break;
            }

            case R.id.action_group_share:
                onAction(Action.GROUP_SHARE, listManager.getGroup(counter.groupID), 0);
                break;

            case R.id.action_group_clear: {
                showConfirmationDialog(Action.GROUP_CLEAR, listManager.getGroup(counter.groupID), 0, this);
                break;
            }

            case R.id.action_settings: {
                //Restart/Setup UI in onResume
                startActivity(new Intent(this, SettingsActivity.class).putExtra("metro_theme", theme));
                break;
            }

            default: {
                stopEvent = false;
            }
        }

        return stopEvent;
    }

    /**
     * Opens or closes the group list. Before either, the adapter is told the current group and
     * given fresh groups, so the highlight matches the displayed counter. Closing sets the toolbar
     * title back to the group name and rebuilds the counter list beneath, which has an effect only
     * while that list is open.
     */
    public void showGroupList(boolean showingList)
    {
        this.showingGroupList = showingList;

        ArrayList<CounterGroup> groups = listManager.getGroups();

        groupListAdapter.setCurrentGroupID(counter.groupID);
        groupListAdapter.setData(groups);
        groupListAdapter.notifyDataSetChanged();

        ViewGroup container = (ViewGroup) findViewById(R.id.cont_list_groups);

        if(showingList)
        {
            ((SpriteView)findViewById(R.id.sprite_view)).playAnimation(16, false);
            toolbar.setVisibility(View.VISIBLE);
            container.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_list_from_top);
            container.startAnimation(animation);
            ((TextView) findViewById(R.id.tv_title)).setText(getResources().getString(R.string.my_lists));
        }else{
            ((SpriteView)findViewById(R.id.sprite_view)).reverseAnimation(16, false);
            container.setVisibility(View.GONE);
            container.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_list));
            ((TextView) findViewById(R.id.tv_title)).setText(listManager.getGroupName(counter.groupID));

            refreshList(true);
        }
    }

    /**
     * Switches between the home view and the counter list. The flag is set first because
     * refreshList fills the list only while it is true. Closing calls load, which reads counter_id
     * back from preferences and shows that counter, so a counter picked in the list must be saved
     * before this; setCounter and COUNTER_SET_HARD_FOCUS both do that.
     */
    public void showCounterList(boolean showingList) {
        this.showingCounterList = showingList;

        if (showingList) {
            refreshList(true);
            toolbar.setVisibility(View.VISIBLE);
            listContainer.setVisibility(View.VISIBLE);
            findViewById(R.id.cont_home).setVisibility(View.GONE);
            listContainer.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_list));
            findViewById(R.id.toolbar).startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
            findViewById(R.id.toolbar).setVisibility(View.VISIBLE);

            ((TextView) findViewById(R.id.tv_title)).setText(listManager.getGroupName(counter.groupID));

            //Show add counter button (+)
            findViewById(R.id.btn_list_add).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_list_add).startAnimation(AnimationUtils.loadAnimation(this, R.anim.bubble_pop));

        } else {
            load();

            toolbar.setVisibility(View.GONE);
            listContainer.setVisibility(View.GONE);
            listContainer.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_list));


            //Hide add counter button (+)
            findViewById(R.id.btn_list_add).setVisibility(View.GONE);

            //Show main view again
            findViewById(R.id.cont_home).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reloads the groups after a group change. Unlike showGroupList, it leaves the current-group
     * highlight as it is.
     */
    private void refreshGroupList()
    {
        ArrayList<CounterGroup> groups = listManager.getGroups();
        groupListAdapter.setData(groups);
        groupListAdapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds the list without scrolling. -2 is neither the -1 "last item" marker nor a valid
     * index, so the scroll position stays where it is.
     */
    public void refreshList(boolean resetAnimationStatus)
    {
        refreshList(false, -2, resetAnimationStatus);
    }

    //Can be used to scroll to a certain item (-1 scrolls to the last one)
    public void refreshList(boolean smoothScroll, int position, boolean resetAnimationStatus) {

        // Does nothing unless the counter list is open. If no counter is displayed yet, it is
        // looked up from counterID. A position of -1 becomes the last index, so 5 counters give 4.
        // Only positions from 1 to size-1 scroll, so 0 and out-of-range values leave the scroll
        // alone.
        if (this.showingCounterList) {
            if (counter == null) {
                counter = listManager.getCounter(counterID);
            }

            ArrayList<CounterV2> counters = listManager.getGroupCounters(counter.groupID);
            counterListadapter.setData(counters, resetAnimationStatus, counter.id);
            listView.setAdapter(counterListadapter);

            if(position == -1) {
                position = counters.size() - 1;
            }

            if(position > 0 && position < counters.size()) {

                if(smoothScroll)
                    listView.smoothScrollToPosition(position);
                else
                    listView.setSelection(position);
            }
        }
    }

    /**
     * Vibrates only when the vibrate preference is on (default true). A duration of 0 means the
     * user's chosen length, stored as a string and parsed, with 30 ms as default; the alarm passes
     * 250 explicitly. Devices without a vibrator are skipped.
     */
    public void vibrate(int duration) {

        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getResources().getString(R.string.pref_key_vibrate), true)) {

            if (duration == 0)
                duration = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString(getResources().getString(R.string.pref_key_vibrate_duration), "30"));

            Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);

            if (v.hasVibrator())
                v.vibrate(duration);
        }
    }

    /**
     * Plays the loaded effect at full volume on both channels, with no loop and normal rate, only
     * when the sound preference is on (default off). It relies on onResume having loaded
     * sound_effect_id.
     */
    public void playSound() {
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getResources().getString(R.string.pref_key_sound), false))
            soundPool.play(sound_effect_id, 1.0f, 1.0f, 0, 0, 1.0f);
    }

    /**
     * Picks the icon pair by theme, with dark icons for the light background, and then by
     * direction. Only 1 and -1 change the image; any other value leaves the current icon.
     */
    private void setTickDirectionIcon()
    {
        int img_res_dec = R.drawable.ic_indicator_decrease;
        int img_res_inc = R.drawable.ic_indicator_increase;

        // The light background uses the dark icons.
        if (theme.getBackgroundType() == MetroTheme.BACKGROUND_LIGHT) {
            img_res_dec = R.drawable.ic_indicator_decrease_dark;
            img_res_inc = R.drawable.ic_indicator_increase_dark;
        }

        if (tickDirection == 1)
            ((ImageView) findViewById(R.id.btn_main_indicator)).setImageResource(img_res_inc);

        if (tickDirection == -1)
            ((ImageView) findViewById(R.id.btn_main_indicator)).setImageResource(img_res_dec);

    }

    /**
     * Saves state, stops the timers and asks the home-screen widgets to refresh so they show
     * values changed here. pauseInput is set only at the end of onLimitReached, after both alarm
     * timers exist, so they are not null when it is true.
     */
    @Override
    protected void onPause() {
        save();
        // The alarm countdown and the self-restarting clocks of the alarm and the info panel are
        // cancelled while paused and restarted in onResume.
        if(pauseInput) {
            limitAlarm.cancel();
            limitAlarmUIUpdater.cancel();
        }
        if(dialogUIUpdater != null)
            dialogUIUpdater.cancel();

        updateWidgets();

        super.onPause();
    }

    /**
     * Frees the sound pool's native resources; nothing uses it after this.
     */
    @Override
    protected void onDestroy() {
        soundPool.release();
        super.onDestroy();
    }

    /**
     * Sends the standard widget-update broadcast to WidgetProvider with the ids of all its placed
     * widgets, so it redraws each one.
     */
    private void updateWidgets()
    {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        ComponentName widget = new ComponentName(this, WidgetProvider.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(widget);

        Intent intent = new Intent(this, WidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

        sendBroadcast(intent);
    }

    /**
     * Stores the tick direction and the displayed counter id. commit writes synchronously, so both
     * values are stored before the caller continues, for example before onPause returns.
     */
    private void save() {
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .putInt("tickDirection", tickDirection)
                .putInt("counter_id", counterID)
                .commit();
    }

    /**
     * Restores the displayed counter from counter_id (default 0) and the direction (default 1). A
     * stored 0 can occur because setCounter saves while tickDirection still has its field default,
     * for example when onCreate opens a counter from the intent before the first load; it is
     * mapped to 1 so the direction button works with 1 and -1.
     */
    private void load() {
        counterID = PreferenceManager.getDefaultSharedPreferences(this).getInt("counter_id", 0);

        tickDirection = PreferenceManager.getDefaultSharedPreferences(this).getInt("tickDirection", 1);

        if(tickDirection == 0)
            tickDirection = 1;

        setTickDirectionIcon();
        // A null lookup is handled by setCounter, which keeps the current counter or creates one.
        setCounter(listManager.getCounter(counterID));

        counterListadapter.setFocus(counterID);
    }

    /**
     * Re-applies everything the settings screen may have changed. It resumes the alarm timers,
     * loads the saved counter, reapplies the theme, reloads the sound and rereads button and label
     * visibility from preferences. load must run before the checks below, which read counter.mode.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // start begins a CountDownTimer again from its full length, so the alarm gets a new 30 s
        // rather than the time it had left.
        if(pauseInput) {
            limitAlarm.start();
            limitAlarmUIUpdater.start();
        }
        if(showingDialogMore)
            dialogUIUpdater.start();

        load();

        //Update theme settings with shared preferences
        boolean randomTheme = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("theme_random", false);

        if(!randomTheme) {
            loadTheme();
        }

        setTheme(theme);

        try {
            // Unloads the previous effect before loading the chosen one. Any failure here is
            // ignored.
            soundPool.unload(sound_effect_id);
        } catch (Exception e) {

        }

        //Update sound id
        String sound_effect_name = PreferenceManager.getDefaultSharedPreferences(this).getString("sound_effect", "");

        // The sound_effect preference holds a file name. Each known name maps to its raw resource;
        // any other value, including the empty default, falls back to click1. SoundPool.load
        // returns the id that playSound uses.
        switch (sound_effect_name) {
            case "click1.ogg":
                sound_effect_id = soundPool.load(this, R.raw.click1, 1);
                break;

            case "click2.ogg":
                sound_effect_id = soundPool.load(this, R.raw.click2, 1);
                break;

            case "click3.ogg":
                sound_effect_id = soundPool.load(this, R.raw.click3, 1);
                break;

            case "click4.ogg":
                sound_effect_id = soundPool.load(this, R.raw.click4, 1);
                break;

            case "beep1.ogg":
                sound_effect_id = soundPool.load(this, R.raw.beep1, 1);
                break;

            case "beep2.ogg":
                sound_effect_id = soundPool.load(this, R.raw.beep2, 1);
                break;

            default:
                sound_effect_id = soundPool.load(this, R.raw.click1, 1);
                break;
        }

        // Unlike in setCounter, these checks run on every resume. Tracker mode keeps the direction
        // and reset buttons visible whatever the preferences say.
        showIndicators = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getResources().getString(R.string.pref_key_use_indicators), true);

        if (!showIndicators && counter.mode == CounterV2.MODE_DEFAULT)
            findViewById(R.id.btn_main_indicator).setVisibility(View.GONE);
        else {
            findViewById(R.id.btn_main_indicator).setVisibility(View.VISIBLE);
            setTickDirectionIcon();
        }

        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("hold_to_reset", true) && counter.mode == CounterV2.MODE_DEFAULT)
            findViewById(R.id.btn_main_reset).setVisibility(View.GONE);
        else
            findViewById(R.id.btn_main_reset).setVisibility(View.VISIBLE);

        // Keep-screen-on is a window flag, so it is added or cleared on each resume to follow the
        // setting.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getResources().getString(R.string.pref_key_keep_screen_on), false))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if(showingCounterList)
            refreshList(false);

        //Group name
        if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("hide_group_name",false))
            tvGroupName.setVisibility(View.GONE);
        else
            tvGroupName.setVisibility(View.VISIBLE);

        // The increment label shows only when hide_counter_inc is off (default on) and the counter
        // is not a tracker.
        if(!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("hide_counter_inc",true) && counter.mode != CounterV2.MODE_TRACKER)
            tvCounterInc.setVisibility(View.VISIBLE);
        else
            tvCounterInc.setVisibility(View.GONE);


    }

    /**
     * On a long press of the value, resets the displayed counter and gives vibration and sound.
     * This happens only when hold_to_reset is on (default true) and no alarm is blocking input. It
     * returns true to consume the press; for other views, or when disabled, it returns false.
     */
    @Override
    public boolean onLongClick(View view) {

        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("hold_to_reset", true) || pauseInput)
            return false;

        boolean eventResolved = true;

        if (view.equals(tsCounterValue)) {

            onAction(Action.COUNTER_RESET, counter, 0);
            onAction(Action.REQUEST_FEEDBACK, null, 0);
        } else
            eventResolved = false;

        return eventResolved;
    }

    /**
     * Counts the displayed counter from touches on the overlay while neither the counter list nor
     * the alarm is up. Without indicators, only ACTION_DOWN counts, and the left quarter of the
     * view decrements: on a view 1000 px wide, a touch at x 200 gives -1 and one at x 250 gives
     * +1. Returning false leaves the event unconsumed.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        if(!showingCounterList && !pauseInput) {

            if (showIndicators)
                count(counter,tickDirection);
            else {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

                    if (motionEvent.getX() >= view.getWidth() * 0.25f)
                        count(counter, 1);
                    else
                        count(counter, -1);
                }
            }
        }

        return false;
    }

    /**
     * Counts the given counter by the factor (inc * factor)
     *
     * @param factor -1, 0 or 1
     */
    private int count(CounterV2 counter, int factor) {

        // Adds increment times factor, then takes the Java remainder by CounterV2.COUNTER_LIMIT,
        // so a value that reaches the limit wraps to 0 and the sum keeps its sign. With increment
        // 5 and value 3, factor -1 gives -2. The value is then shown with animation, stored,
        // mirrored in the list and followed by feedback, and the new value is returned.
        counter.value += counter.increment * factor;
        counter.value %= CounterV2.COUNTER_LIMIT;

        setCounterValueText(true);

        listManager.setCounterValue(counter.id, counter.value);
        counterListadapter.updateCounter(counter);

        onAction(Action.REQUEST_FEEDBACK, null, 0);

        return counter.value;
    }

    /**
     * Adds tickDirection to the right tally (value 1) or the wrong tally (value -1) of the given
     * counter, so with the direction at -1 the buttons take answers away. A tally is clamped at 0,
     * so 0 plus -1 stays 0. It stores the result under counterID, the displayed counter's id, then
     * gives feedback and redraws the tracker.
     */
    private void track(CounterV2 counter, int value)
    {
        //Right
        if(value == 1) {

            if(counter.trackerValue1 >= 0) {
                counter.trackerValue1 += tickDirection;

                if (counter.trackerValue1 < 0)
                    counter.trackerValue1 = 0;

                listManager.setTrackerValue1(counterID, counter.trackerValue1);
                onAction(Action.REQUEST_FEEDBACK, null, 0);

                setTrackerText();
            }
        }
        //Wrong
        if(value == -1)
        {
            if(counter.trackerValue0 >= 0) {

                counter.trackerValue0 += tickDirection;

                if (counter.trackerValue0 < 0)
                    counter.trackerValue0 = 0;

                listManager.setTrackerValue0(counterID, counter.trackerValue0);
                onAction(Action.REQUEST_FEEDBACK, null, 0);

                setTrackerText();
            }
        }
    }

    /**
     * Opens or closes the options dialog for the displayed counter's mode; counters and trackers
     * have separate dialog roots. Opening fades in the backdrop, scales in its first child and
     * pops each option in with a 50 ms stagger. Closing also closes the info panel if it is open,
     * which stops its timer.
     */
    private void showCounterOptionsDialog(boolean show) {

        ViewGroup dialogRoot;

        if(counter.mode == CounterV2.MODE_DEFAULT) {
            dialogRoot = (ViewGroup)findViewById(R.id.cont_dialog_counter_root);
        }else {
            dialogRoot = (ViewGroup)findViewById(R.id.cont_dialog_tracker_root);
        }

        if (show) {
            dialogRoot.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
            dialogRoot.getChildAt(0).startAnimation(AnimationUtils.loadAnimation(this, R.anim.scale_in_dialog));
            dialogRoot.setVisibility(View.VISIBLE);

            if(counter.mode == CounterV2.MODE_DEFAULT) {
                animateInDialogItem(R.id.btn_counter_option_rename, 0);
                animateInDialogItem(R.id.btn_counter_option_value, 50);
                animateInDialogItem(R.id.btn_counter_option_inc, 100);
                animateInDialogItem(R.id.btn_counter_option_limit, 150);
                animateInDialogItem(R.id.btn_counter_option_tracker, 200);
                animateInDialogItem(R.id.btn_counter_option_share, 250);
            }else{
                animateInDialogItem(R.id.btn_tracker_option_rename, 0);
                animateInDialogItem(R.id.btn_tracker_option_counter, 50);
                animateInDialogItem(R.id.btn_tracker_option_share, 100);
            }

        } else {
            dialogRoot.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
            dialogRoot.setVisibility(View.GONE);

            if(showingDialogMore)
                showCounterInfo(false);
        }

        showingCounterOptionsDialog = show;
    }

    /**
     * Loads a new animation instance per call so each item gets its own start offset; delay is in
     * milliseconds.
     */
    private void animateInDialogItem(int itemID, int delay) {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.bubble_pop);
        animation.setStartOffset(delay);
        findViewById(itemID).startAnimation(animation);
    }

    /**
     * Shows or hides the panel of elapsed times for the displayed counter. The timestamps are
     * fetched again on every call, so reopening the panel picks up newly stored times. Index 0 is
     * shown as time since creation, 1 as time since reset and 2 as time since the last
     * interaction. The repeating timer is created on first show and reused after that; hiding
     * cancels it.
     */
    private void showCounterInfo(boolean show)
    {
        counterTimestamps = listManager.getCounterTimestamps(counter.id);

        if(show)
        {
            findViewById(R.id.cont_dialog_counter_info).setVisibility(View.VISIBLE);
            findViewById(R.id.cont_dialog_counter_info).startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_list_from_top));
            ((SpriteView)findViewById(R.id.spr_dialog_info)).playAnimation(16, true);

            if(dialogUIUpdater == null) {

                //Refreshes the elapsed times every 250 ms
                dialogUIUpdater = new CountDownTimer(250, 250) {
                    // Each tick formats all three times from the timestamps fetched when the panel
                    // was opened.
                    @Override
                    public void onTick(long millisUntilFinished) {
                        ((TextView)findViewById(R.id.tv_info_time_elapsed_created)).setText(getElapsedTime(counterTimestamps[0]));
                        ((TextView)findViewById(R.id.tv_info_time_elapsed_reset)).setText(getElapsedTime(counterTimestamps[1]));
                        ((TextView)findViewById(R.id.tv_info_time_elapsed_interaction)).setText(getElapsedTime(counterTimestamps[2]));
                    }

                    @Override
                    public void onFinish() {
                        start();
                    }
                };

                dialogUIUpdater.start();
            }else{
                dialogUIUpdater.start();
            }
        }else{
            findViewById(R.id.cont_dialog_counter_info).setVisibility(View.GONE);
            findViewById(R.id.cont_dialog_counter_info).startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_list));
            ((SpriteView)findViewById(R.id.spr_dialog_info)).reverseAnimation(16, true);

            if(dialogUIUpdater != null)
                dialogUIUpdater.cancel();
        }

        showingDialogMore = show;
    }

    /**
     * Closes the topmost layer, one per press, in this order: alarm, group list, counter list,
     * info panel, options dialog. Only when none is open does the default back behaviour finish
     * the activity. The alarm is dismissed through onClick, whose blocked-input branch calls
     * stopAlarm.
     */
    @Override
    public void onBackPressed() {
        if(pauseInput) {
            onClick(findViewById(R.id.btn_target_dismiss));
        }else if(showingGroupList) {
            showGroupList(false);
        }
        else if(showingCounterList) {
            showCounterList(false);
        }else if(showingDialogMore) {
            showCounterInfo(false);
        }else if(showingCounterOptionsDialog) {
            showCounterOptionsDialog(false);
        }else{
            super.onBackPressed();
        }
    }

    /* LISTENER */

    @Override
    public void onAction(Action action, Object object, int index) {

        // Handles actions from adapters, dialogs, menus and this activity. The object becomes a
        // counter or a group depending on its type, and the other stays null, so each action must
        // be sent with the type its case reads. The local counter is the one passed in, which may
        // not be the displayed this.counter.
        CounterV2 counter = null;
        CounterGroup group = null;

        if(object instanceof CounterV2)
            counter = (CounterV2)object;
        if(object instanceof CounterGroup)
            group = (CounterGroup)object;

        switch (action) {

            case COUNTER_CONVERT_TO_COUNTER:{

                listManager.setCounterMode(counter.id, CounterV2.MODE_DEFAULT);
                counter.mode = CounterV2.MODE_DEFAULT;
                counterListadapter.updateCounter(counter);

                break;
            }
            case COUNTER_CONVERT_TO_TRACKER:{

                listManager.setCounterMode(counter.id, CounterV2.MODE_TRACKER);
                counter.mode = CounterV2.MODE_TRACKER;
                counterListadapter.updateCounter(counter);

                break;
            }

            // Converting a group changes the stored mode of each counter in it, then asks the list
            // to redraw.
            case GROUP_CONVERT_TO_COUNTER: {

                ArrayList<CounterV2> counters = listManager.getGroupCounters(group.id);

                for(CounterV2 c : counters)
                    listManager.setCounterMode(c.id, CounterV2.MODE_DEFAULT);

                counterListadapter.notifyDataSetChanged();

                break;
            }
            case GROUP_CONVERT_TO_TRACKER: {

                ArrayList<CounterV2> counters = listManager.getGroupCounters(group.id);

                for(CounterV2 c : counters)
                    listManager.setCounterMode(c.id, CounterV2.MODE_TRACKER);

                counterListadapter.notifyDataSetChanged();

                break;
            }
            //Reset counter or tracker
            case COUNTER_RESET: {

                // Clears the value or both tallies, depending on the counter's mode, then updates
                // the list row. The alarm's reset button, the reset button and the long press all
                // use this case.
                if(counter.mode == CounterV2.MODE_DEFAULT) {
                    listManager.setCounterValue(counter.id, 0);
                    counter.value = 0;
                    setCounterValueText(true);
                }

                if(counter.mode == CounterV2.MODE_TRACKER) {
                    listManager.setTrackerValue0(counter.id, 0);
                    listManager.setTrackerValue1(counter.id, 0);
                    counter.trackerValue0 = 0;
                    counter.trackerValue1 = 0;

                    setTrackerText();
                }

                counterListadapter.updateCounter(counter);
                break;
            }

            case COUNTER_LIMIT_REMOVE: {
                listManager.removeLimitForCounter(counter);
                break;
            }

            // For limit changes the object is the CounterLimit itself, so counter and group are
            // null here, and index is passed to the manager as the first argument.
            case COUNTER_LIMIT_SET:
                listManager.setLimitForCounter(index, (CounterLimit) object);
                break;

            case GROUP_LIMIT_REMOVE: {
                listManager.removeLimitForGroup(group.id);
                break;
            }

            case GROUP_LIMIT_SET:
                listManager.setLimitForGroup(index, (CounterLimit) object);
                break;

            //Update counters/groups
            case COUNTER_SET_VALUE: {

                // Stores the edited counter and updates its list row. The large value is redrawn
                // only when the edited counter is the displayed one, compared with equals; the
                // labels are refreshed from the displayed counter.
                listManager.updateCounter(counter);
                counterListadapter.updateCounter(counter);

                if (this.counter.equals(counter))
                    setCounterText(true);

                updateCounterInformationText();
                break;
            }

            case COUNTER_SHARE: {
                startActivity(new Intent(android.content.Intent.ACTION_SEND).putExtra(android.content.Intent.EXTRA_TEXT, counter.getShareText()).setType("text/plain"));
                break;
            }


            case COUNTER_DELETE: {
                // Removes the counter from the manager, then rebuilds the open list.
                listManager.removeCounter(counter.id);
                refreshList(false);
                break;
            }

            case GROUP_SHARE: {

                // The share text is the group name, a blank line, and then each counter's share
                // text on its own line.
                String shareString = group.name + "\n\n";

                for(CounterV2 c : listManager.getGroupCounters(group.id)) {
                    shareString += c.getShareText() + "\n";
                }

                startActivity(new Intent(android.content.Intent.ACTION_SEND).putExtra(android.content.Intent.EXTRA_TEXT, shareString).setType("text/plain"));
                break;
            }


            case GROUP_CLEAR: {

                // Clearing passes the default name for a new counter. If the displayed counter was
                // in the cleared group, the screen moves to that group's focus counter, and a null
                // result is handled by setCounter.
                listManager.clearGroup(group, getResources().getString(R.string.new_counter));

                refreshGroupList();

                if (this.counter.groupID == group.id)
                    setCounter(listManager.getGroupFocusCounter(group.id));

                break;
            }

            case GROUP_RESET: {
                listManager.resetGroup(group);
                refreshGroupList();
                break;
            }

            case GROUP_DELETE: {
                listManager.deleteGroup(group);
                refreshGroupList();
                break;
            }

            case GROUP_RENAME: {
                listManager.setGroupName(group);
                refreshGroupList();
                break;
            }

            case GROUP_SELECT:
            {
                // Loads the chosen group into the list with its focus counter highlighted, shows
                // that counter, then closes the group list, which also rebuilds the counter list.
                counterListadapter.setData(listManager.getGroupCounters(group.id),  true, group.focusID);
                setCounter(listManager.getGroupFocusCounter(group.id));
                showGroupList(false);
                break;
            }

            //Select counter
            case COUNTER_SET_SOFT_FOCUS: {
                // Soft focus shows a counter while the list stays open. Hard focus below also
                // writes counter_id before closing the list, because showCounterList(false)
                // reloads the displayed counter from that preference.
                setCounter(counter);
                counterListadapter.setFocus(counter.id);
                break;
            }

            case COUNTER_SET_HARD_FOCUS: {
                PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("counter_id", counter.id).commit();
                setCounter(counter);
                showCounterList(false);
                break;
            }

            case REQUEST_FEEDBACK: {
                // Feedback is a vibration of the user's length plus the click sound, each
                // controlled by its own preference.
                vibrate(0);
                playSound();
                break;
            }
        }
    }

    /**
     * Asks for confirmation before a destructive group action. The message is chosen by action,
     * and #GROUP_NAME# is replaced with the group's name; for any other action the message stays
     * empty. Confirming passes the action to the given listener and then rebuilds the counter
     * list. Cancelling only dismisses the dialog.
     */
    private void showConfirmationDialog(final Action action, final CounterGroup group, final int groupIndex, final Listener listener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getResources().getString(R.string.dialog_title_confirm));

        String msg = "";

        switch (action) {

            case GROUP_RESET:
                msg = getResources().getString(R.string.dialog_msg_reset);
                break;

            case GROUP_DELETE:
                msg = getResources().getString(R.string.dialog_msg_delete);
                break;

            case GROUP_CLEAR:
                msg = getResources().getString(R.string.dialog_msg_clear);
                break;
        }

        msg = msg.replace("#GROUP_NAME#", group.name);

        builder.setMessage(msg);

        builder.setPositiveButton(getResources().getString(R.string.dialog_confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                listener.onAction(action, group, groupIndex);

                refreshList(true);
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /*------------------------------------- Listeners ---------------------------------------------*/

    @Override
    public void onLimitReached(CounterV2 counter) {

        //Setup media player
        String ringtone = PreferenceManager.getDefaultSharedPreferences(this).getString("alarm_ringtone", "");

        // Called by the ListManager when a counter reaches its limit. It sets up a looping player
        // for the alarm_ringtone preference, shows the alarm panel, and starts a 30 s countdown
        // that vibrates for 250 ms every 1.5 s and a 250 ms clock for the elapsed time. It blocks
        // input last. Any old player is released first, and a failure while setting up the player
        // is printed without stopping the alarm from showing.
        try {

            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(getApplicationContext(), Uri.parse(ringtone));
            mediaPlayer.prepare();
            mediaPlayer.setLooping(true);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // The ringtone plays only when the alarm-ringtone preference is on (default
                    // off).
                    if(PreferenceManager.getDefaultSharedPreferences(HomeScreen.this).getBoolean(getResources().getString(R.string.pref_key_enable_alarm_ringtone), false))
                        mediaPlayer.start();
                }
            });
        } catch (Exception e) {
            System.out.println("[ERR] Could not create media player for alarm ringtone (" + e.getMessage() + ")");
        }

        final View alarmRoot = findViewById(R.id.root_alarm);
        alarmRoot.setVisibility(View.VISIBLE);
        alarmRoot.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_from_bottom));


        // Elapsed time is counted from the last reset of the displayed counter, read once here;
        // index 1 of the timestamps is the reset time, as in the info panel.
        timeSinceLastReset = listManager.getCounterTimestamps(counterID)[1];

        //Create or restart timer
        if (limitAlarm == null) {
            // After about twenty vibrations 1.5 s apart, the countdown ends and closes the alarm
            // itself.
            limitAlarm = new CountDownTimer(30000, 1500) {
                @Override
                public void onTick(long millisUntilFinished) {
                    vibrate(250);
                }

                @Override
                public void onFinish() {
                    stopAlarm();
                }
            };

            limitAlarm.start();
        } else {
            limitAlarm.start();
        }

        if(limitAlarmUIUpdater == null) {

            limitAlarmUIUpdater = new CountDownTimer(250, 250) {
                @Override
                public void onTick(long millisUntilFinished) {
                    ((TextView)alarmRoot.findViewById(R.id.tv_alarm_time_elapsed)).setText(getElapsedTime(timeSinceLastReset));
                }

                @Override
                public void onFinish() {
                    start();
                }
            };

            limitAlarmUIUpdater.start();
        }else{
            limitAlarmUIUpdater.start();
        }

        // Set last, after both timers exist, because onPause and onResume use this flag to cancel
        // and restart them.
        pauseInput = true;
    }

    /**
     * Formats the time since a millisecond timestamp as days, hours, minutes and seconds. Each
     * whole part is subtracted before the next one is taken, so 90,061,000 ms gives "1d 1h 1m 1s".
     * A timestamp of 0 or less shows "-".
     */
    private String getElapsedTime(long timestamp) {

        String elapsedTime;

        if(timestamp <= 0) {
            elapsedTime = "-";
        }else{
            long time = System.currentTimeMillis() - timestamp;

            long days = TimeUnit.MILLISECONDS.toDays(time);
            time -= TimeUnit.DAYS.toMillis(days);
            long hours = TimeUnit.MILLISECONDS.toHours(time);
            time -= TimeUnit.HOURS.toMillis(hours);
            long minutes = TimeUnit.MILLISECONDS.toMinutes(time);
            time -= TimeUnit.MINUTES.toMillis(minutes);
            long seconds = TimeUnit.MILLISECONDS.toSeconds(time);

            StringBuilder sb = new StringBuilder(64);
            sb.append(days);
            sb.append("d ");
            sb.append(hours);
            sb.append("h ");
            sb.append(minutes);
            sb.append("m ");
            sb.append(seconds);
            sb.append("s");

            elapsedTime = sb.toString();
        }

        return elapsedTime;
    }

    /**
     * Lets other components check whether the alarm is blocking input.
     */
    public boolean allowInput() {
        return !pauseInput;
    }

    /**
     * With use_hard_keys on (default off), volume down and volume up count the displayed counter
     * by -1 and +1, or mark wrong and right on a tracker. They return true so the key is consumed
     * and the volume stays the same. Other keys, or the setting off, fall through to the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("use_hard_keys",false))
        {
            if (counter.mode == CounterV2.MODE_DEFAULT) {

                if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    count(counter, -1);
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    count(counter, 1);
                    return true;
                }
            }

            if (counter.mode == CounterV2.MODE_TRACKER) {

                if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    track(counter, -1);
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    track(counter, 1);
                    return true;
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Ends the alarm and unblocks input. Every step checks for null, so calling this with no alarm
     * active only clears the flag and hides the panel.
     */
    private void stopAlarm() {
        pauseInput = false;

        findViewById(R.id.root_alarm).setVisibility(View.GONE);

        if(limitAlarm != null)
            limitAlarm.cancel();

        if(limitAlarmUIUpdater != null)
            limitAlarmUIUpdater.cancel();

        // The player is stopped, reset and released, with any exception ignored. It is then
        // cleared so the next alarm builds a fresh one.
        try {
            if (mediaPlayer != null) {

                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
        }
    }
}
