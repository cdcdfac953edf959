/*
 * Builds and drives one row of the counter list. getView must be called first: it keeps the
 * counter, parent fragment and context, inflates the row, fills the name, value and date, and
 * wires the three buttons to onClick. The plus and minus buttons change the value in place, store
 * it, and ask the host Main activity to vibrate and play a sound. The options button opens an
 * OptionsDialog holding this item.
 */
package com.ixrobex.counter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ListItemView implements View.OnClickListener {

    private Context context;
    public View view;
    private LayoutInflater layoutInflater;
    private ListManager listManager;
    private TextView tv_counter_name, tv_counter_value, tv_counter_date;
    private CounterV2 counter;
    private ListActionButton button_reduce, button_increase;
    private LinearLayout list_divider;
    private ImageButton button_options;
    private ListFragment parent;

    public View getView(Context context, ListFragment parent, CounterV2 counter, boolean animateIn) {
        this.counter = counter;
        this.parent = parent;
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        // Each row creates its own ListManager for its store writes.
        this.listManager = new ListManager(context);
        view = layoutInflater.inflate(R.layout.abc_action_menu_item_layout, null);
        tv_counter_name = (TextView) view.findViewById(R.id.home);
        tv_counter_date = (TextView) view.findViewById(R.id.iv_background_mask);
        tv_counter_value = (TextView) view.findViewById(R.id.split_action_bar);
        button_reduce = (ListActionButton) view.findViewById(R.id.progress_horizontal);
        button_increase = (ListActionButton) view.findViewById(R.id.up);
        button_options = (ImageButton) view.findViewById(R.id.listMode);
        list_divider = (LinearLayout) view.findViewById(R.id.normal);

        tv_counter_name.setText(counter.name);
        tv_counter_value.setText(""+counter.value);

        Date d = new Date(counter.date);
        // date is taken as milliseconds since the epoch and shown as day/month/year with 24-hour
        // time in the default time zone.
        tv_counter_date.setText(new SimpleDateFormat("dd/MM/yyyy HH:mm").format(d));
        // The font asset is loaded again for every row that is built.
        Typeface typeface = Typeface.createFromAsset(context.getAssets(),"Roboto-Thin.ttf");

        tv_counter_value.setTypeface(typeface);
        tv_counter_name.setTypeface(typeface);
        tv_counter_date.setTypeface(typeface);

        button_increase.setOnClickListener(this);
        button_reduce.setOnClickListener(this);
        button_options.setOnClickListener(this);

        if(animateIn) {
            view.startAnimation(AnimationUtils.loadAnimation(context,R.anim.abc_shrink_fade_out_from_bottom));
        }

        list_divider.setBackgroundColor(Theme.COLOR);

        // The name of the main counter, the one whose id is stored under "counter_id", is drawn in
        // the theme colour.
        int activeCounter =  PreferenceManager.getDefaultSharedPreferences(parent.getActivity()).getInt("counter_id",-1);
        if(counter.id == activeCounter) {
            tv_counter_name.setTextColor(Theme.COLOR);
        }


        // Weights are set before setImage because setImage places the icon square from
        // floatWeight. The row is not laid out yet, so onSizeChanged fixes the square later.
        button_reduce.setFloatWeight(ListActionButton.FLOAT_RIGHT);
        button_increase.setFloatWeight(ListActionButton.FLOAT_LEFT);

        button_reduce.setImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.abc_btn_borderless_material));
        button_increase.setImage(BitmapFactory.decodeResource(context.getResources(),R.drawable.abc_btn_radio_material));

        return view;
    }
    @Override
    public void onClick(View view) {
        // Buttons are told apart by equals on the view. Each press changes, stores and shows the
        // value, and the host activity must be Main, since it is cast to reach vibrate and
        // playSound.
        if(view.equals(button_reduce)) {
            // Java's remainder keeps the sign, so after each step the value's magnitude stays
            // below 10000: 9998 plus 5 becomes 3, and 3 minus 5 stays -2.
            counter.value-=counter.increment;
            counter.value%=CounterV2.COUNTER_LIMIT;
            tv_counter_value.setText(""+counter.value);
            listManager.setCounterValue(counter.id,counter.value);
            ((Main)parent.getActivity()).vibrate();
            ((Main)parent.getActivity()).playSound();
        }

        if(view.equals(button_increase)) {
            counter.value+=counter.increment;
            counter.value%=CounterV2.COUNTER_LIMIT;
            tv_counter_value.setText(""+counter.value);
            listManager.setCounterValue(counter.id,counter.value);
            ((Main)parent.getActivity()).vibrate();
            ((Main)parent.getActivity()).playSound();
        }

        if(view.equals(button_options)) {
            OptionsDialog od = new OptionsDialog();
            od.setListItemView(this);
            // The dialog is flagged with setUnique only for the main counter's row.
            if(counter.id == PreferenceManager.getDefaultSharedPreferences(context).getInt("counter_id",-1))
                    od.setUnique(true);
            od.show(parent.getFragmentManager(),"Options");
        }

    }

    public CounterV2 getCounter() {
        return this.counter;
    }

    public void removeMe() {
        // The exit animation starts before parent.remove, which removes the view on a later UI
        // pass.
        view.startAnimation(AnimationUtils.loadAnimation(this.context,R.anim.abc_slide_in_bottom));
        parent.remove(this, counter);
    }

    public void moveToMainScreen(int id) {
        parent.changeMainCounter(id);
    }

    public void resetCounter() {
        // Sets zero directly, without the remainder step that the buttons use.
        counter.value = 0;
        listManager.setCounterValue(counter.id,0);
        tv_counter_value.setText("0");
    }

    /**
     * The counter's value and name are read again from the store into the same object, which the
     * list also holds, and shown again.
     */
    public void refreshCounter() {
        CounterV2 stored = listManager.getCounter(counter.id);
        counter.value = stored.value;
        counter.name = stored.name;
        tv_counter_value.setText(""+counter.value);
        tv_counter_name.setText(""+counter.name);
    }
}
