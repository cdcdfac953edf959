/*
 * Shows the app's preference screen under a custom toolbar and paints it with a MetroTheme. The
 * theme first comes from the intent or a random accent. On every resume it is reloaded from file
 * unless the theme_random preference is set, then applied to the backgrounds and the task
 * description. The fragment's color entry opens ThemeChooser, and its ringtone entry starts the
 * system ringtone picker through the activity. The activity's onActivityResult then stores the
 * chosen sound under alarm_ringtone.
 */
package com.ixrobex.counter.activities;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.ixrobex.counter.R;
import com.ixrobex.counter.model.MetroTheme;

public class SettingsActivity extends AppCompatActivity implements Themes {
    /**
     * Set from the intent in onCreate, possibly replaced from file in onResume, and exposed
     * through getMetroTheme.
     */
    private MetroTheme theme;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        //Set the toolbar
        setupUI();

        // The extra may be absent, in which case this is null and a random-accent theme is used
        // instead.
        theme = (MetroTheme)getIntent().getSerializableExtra("metro_theme");

        if(theme == null){
            //This will give a random accent color
            theme = new MetroTheme();
            theme.setAccentColor(MetroTheme.randomAccentIndex);
        }

        // After re-creation the FragmentManager restores the fragment itself.
        if (savedInstanceState == null)
            getFragmentManager().beginTransaction()
                    .add(R.id.cont_settings, new SettingsFragment())
                    .commit();
    }

    /**
     * Must run after setContentView, since it looks up toolbar views in the inflated layout.
     */
    private void setupUI(){
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(getResources().getString(R.string.title_settings));

        // Hide the overflow button and sprite view; the up button goes back
        findViewById(R.id.btn_toolbar_overflow).setVisibility(View.GONE);
        findViewById(R.id.sprite_view).setVisibility(View.GONE);
        findViewById(R.id.btn_toolbar_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toolbar's up button simply behaves like the back key.
                onBackPressed();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // When theme_random is unset or false, the saved theme replaces the intent or random one
        // on each resume, before it is painted below.
        if(!sharedPref.getBoolean("theme_random",false)){
            loadTheme();
        }

        setTheme(theme);

        //Update the task description
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            // TaskDescription needs API 21; it gives the recent-apps entry a fixed label, no icon
            // and the accent color.
            ActivityManager.TaskDescription td = new ActivityManager.TaskDescription("Counter - Settings",null,theme.getAccentColor());
            setTaskDescription(td);
        }
    }

    @Override
    public void setTheme(MetroTheme theme) {
        // Vibrant and light paint the accent colour, dark paints black, and image uses the shared
        // background image. Any other value leaves both backgrounds unchanged.
        if(theme.getBackgroundType() == MetroTheme.BACKGROUND_VIBRANT){
            findViewById(R.id.root).setBackgroundColor(theme.getAccentColor());
            findViewById(R.id.toolbar_background).setBackgroundColor(theme.getAccentColor());
        }
        if(theme.getBackgroundType() == MetroTheme.BACKGROUND_DARK){
            findViewById(R.id.root).setBackgroundColor(Color.BLACK);
            findViewById(R.id.toolbar_background).setBackgroundColor(Color.BLACK);
        }
        if(theme.getBackgroundType() == MetroTheme.BACKGROUND_LIGHT){
            findViewById(R.id.root).setBackgroundColor(theme.getAccentColor());
            findViewById(R.id.toolbar_background).setBackgroundColor(theme.getAccentColor());
        }
        // Image mode colors only the toolbar directly, and the root shows the shared static
        // bitmap.
        if(theme.getBackgroundType() == MetroTheme.BACKGROUND_IMAGE){
            findViewById(R.id.toolbar_background).setBackgroundColor(theme.getAccentColor());
            // With no image, root keeps whatever background it already had.
            if(MetroTheme.backgroundImage!=null){
                // setBackground exists from API 16; older versions use setBackgroundDrawable. Each
                // call wraps the same bitmap in a new BitmapDrawable.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
                    findViewById(R.id.root).setBackground(new BitmapDrawable(getResources(),MetroTheme.backgroundImage));
                }else{
                    findViewById(R.id.root).setBackgroundDrawable(new BitmapDrawable(getResources(),MetroTheme.backgroundImage));
                }
            }
        }
    }

    @Override
    public void loadTheme() {
        // Overwrites the current theme with the saved one; onResume calls this only when
        // theme_random is false.
        theme = MetroTheme.loadFromFile(this);
    }

    @Override
    public MetroTheme getMetroTheme() {
        return theme;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 123 is the request code the ringtone entry uses, so other results and cancelled picks
        // are ignored.
        if(resultCode==RESULT_OK && requestCode==123)
        {
            // The ringtone picker returns a null URI when silence is chosen, and then the stored
            // ringtone is left as it was.
            Uri uri = data.getParcelableExtra( RingtoneManager.EXTRA_RINGTONE_PICKED_URI );
            //Store the picked ringtone in the preferences
            if(uri!=null){
                // commit writes synchronously, so the new URI is on disk before this method
                // returns.
                PreferenceManager.getDefaultSharedPreferences(this).edit().putString("alarm_ringtone", uri.toString()).commit();
            }
        }
    }

    /**
     * Builds the same preferences XML and wires two entries to external pickers.
     */
    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);

            findPreference(getResources().getString(R.string.pref_key_choose_color)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference){
                    Intent colorPicker = new Intent(getActivity(), ThemeChooser.class);
                    colorPicker.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(colorPicker);
                    // Returning false keeps the preference's default click handling.
                    return false;
                }
            });

            findPreference(getResources().getString(R.string.pref_key_alarm_ringtone)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference){
                    Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    // Lists notification sounds, with nothing preselected because the existing URI
                    // is null.
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
                    // Started from the activity rather than the fragment, so the result reaches
                    // SettingsActivity.onActivityResult with request code 123.
                    getActivity().startActivityForResult(intent, 123);
                    return false;
                }
            });
        }
    }
}
