/*
 * Hosts a preference screen built from R.xml.preferences inside the activity's layout. One
 * preference, looked up by a key read from resources, opens the ColorPicker activity without a
 * transition animation.
 */
package com.ixrobex.counter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

public class SettingsActivity extends Activity {
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.abc_action_bar_view_list_nav_layout);
        // After re-creation the FragmentManager restores the fragment itself.
        if (savedInstanceState == null)
            getFragmentManager().beginTransaction()
                    .add(R.id.action_menu_presenter, new SettingsFragment())
                    .commit();
    }

    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);

			// If no preference with this key exists in the XML, findPreference returns null and
			// this call throws.
			findPreference(getResources().getString(R.style.Base_Theme_AppCompat_Dialog)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference){
					Intent colorPicker = new Intent(getActivity(), ColorPicker.class);
					colorPicker.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(colorPicker);
					// Returning false leaves the preference's own click handling in place after
					// the picker is launched.
					return false;
				}
			});

        }
    }
}
