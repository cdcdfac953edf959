/*
 * Activity that shows a grid of colour buttons, one per child of the grid container, with
 * staggered entry animations. Tapping a button sets Theme.COLOR, saves it in the default shared
 * preferences and closes the screen. Views that read Theme.COLOR pick up the new colour when they
 * next draw.
 */
package com.ixrobex.counter;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.GridLayout;

public class ColorPicker extends Activity {

    private final int animOffset = 50; //Milliseconds
    private GridLayout layout_theme_container;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.abc_action_bar_title_item);
        layout_theme_container = (GridLayout) findViewById(R.id.action_bar_spinner);

        // Every child must be a Button, since each one is cast. Child i starts its animation i*50
        // ms late, so the 20th button starts 950 ms after the first.
        for (int i=0;i<layout_theme_container.getChildCount();i++) {
            // The colour is captured per iteration, so each listener applies its own button's
            // colour.
            final int color = getThemeColorFromIndex(i);
            Button b = (Button)layout_theme_container.getChildAt(i);
            b.setBackgroundColor(getThemeColorFromIndex(i));
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.abc_popup_exit);
            anim.setStartOffset(i*animOffset);
            b.startAnimation(anim);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // commit writes synchronously, so the preference is stored before
                    // onBackPressed closes the activity; the key is the string read through the
                    // given resource id.
                    Theme.COLOR = color;
                    PreferenceManager.getDefaultSharedPreferences(ColorPicker.this).edit().putInt(ColorPicker.this.getResources().getString(R.style.Base_Theme_AppCompat_Light_Dialog),color).commit();
                    ColorPicker.this.onBackPressed();
                }
            });

        }

    }

    /**
     * Maps child indices 0 to 19 to fixed colour resources; any other index keeps the colour
     * fetched before the switch, which is the same as for index 0.
     */
    private int getThemeColorFromIndex(int i) {
        int color = getResources().getColor(R.array.SoundEffectValues);
        switch (i) {
            case 0: color = getResources().getColor(R.array.SoundEffectValues); break;
            case 1: color = getResources().getColor(R.array.VibrationDurationValues); break;
            case 2: color = getResources().getColor(2131230734); break;
            case 3: color = getResources().getColor(2131230735); break;
            case 4: color = getResources().getColor(2131230736); break;
            case 5: color = getResources().getColor(2131230737); break;
            case 6: color = getResources().getColor(2131230738); break;
            case 7: color = getResources().getColor(2131230739); break;
            case 8: color = getResources().getColor(2131230740); break;
            case 9: color = getResources().getColor(2131230741); break;
            case 10: color = getResources().getColor(2131230724); break;
            case 11: color = getResources().getColor(2131230725); break;
            case 12: color = getResources().getColor(2131230726); break;
            case 13: color = getResources().getColor(2131230727); break;
            case 14: color = getResources().getColor(2131230728); break;
            case 15: color = getResources().getColor(2131230729); break;
            case 16: color = getResources().getColor(2131230730); break;
            case 17: color = getResources().getColor(2131230731); break;
            case 18: color = getResources().getColor(2131230732); break;
            case 19: color = getResources().getColor(2131230733); break;
        }
        return color;
    }


}
